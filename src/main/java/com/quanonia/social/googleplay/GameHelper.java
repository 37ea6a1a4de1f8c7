package com.quanonia.social.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Runs the Play Games sign-in for GooglePlusWrapper: it holds the API client, connects it on start
 * and on the user's request, shows the resolution a failed connect offers (request code 9001,
 * answered in GooglePlusWrapper.onActivityResult) and tells the listener how sign-in ended.
 * GooglePlusWrapper builds the client itself and sets setupDone.
 */
class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  static final String TAG = "GameHelper";

  interface GameHelperListener {
    void onSignInSucceeded();

    void onSignInFailed();
  }

  /** Why sign-in ended without a player: the connection's error code and the resolution's result code. */
  static class SignInFailureReason {
    static final int NO_ACTIVITY_RESULT_CODE = -100;
    final int serviceErrorCode;
    final int activityResultCode;

    SignInFailureReason(int serviceErrorCode, int activityResultCode) {
      this.serviceErrorCode = serviceErrorCode;
      this.activityResultCode = activityResultCode;
    }

    @Override
    public String toString() {
      return "SignInFailureReason(serviceErrorCode=" + serviceErrorCode + ", activityResultCode="
          + GameHelperUtils.activityResponseCodeToString(activityResultCode) + ")";
    }
  }

  GoogleApiClient apiClient;
  GoogleApiClient.Builder apiClientBuilder;
  Activity activity;
  Context appContext;
  GameHelperListener listener;
  // Bit 1 asks for the games APIs, bit 2 for the plus APIs (see GooglePlusWrapper.InitGooglePlus).
  int requestedClients = 1;
  boolean setupDone = false;
  boolean connecting = false;
  boolean connectOnStart = true;
  boolean expectingResolution = false;
  boolean signInCancelled = false;
  boolean userInitiatedSignIn = false;
  SignInFailureReason signInFailureReason;
  // The failed connect's result, kept until a connect succeeds.
  ConnectionResult connectionResult;
  // Automatic sign-in shows the resolution only while the player has cancelled fewer times.
  int maxAutoSignInAttempts = 3;
  private boolean debugLogEnabled = false;

  GameHelper(Activity activity) {
    this.activity = activity;
    appContext = activity.getApplicationContext();
  }

  void enableDebugLog() {
    debugLogEnabled = true;
  }

  void debugLog(String message) {
    if (debugLogEnabled) {
      Log.d(TAG, message);
    }
  }

  static void logWarn(String message) {
    Log.w(TAG, message);
  }

  static void logError(String message) {
    Log.e(TAG, message);
  }

  void assertConfigured(String operation) {
    if (!setupDone) {
      String error = "GameHelper: " + operation + " called before setup (InitGooglePlus).";
      logError(error);
      throw new IllegalStateException(error);
    }
  }

  GoogleApiClient getApiClient() {
    return apiClient;
  }

  int getSignInCancellations() {
    return appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", Context.MODE_PRIVATE).getInt("KEY_SIGN_IN_CANCELLATIONS", 0);
  }

  /** Signs in on start unless the player signed out or cancelled; a pending resolution keeps waiting. */
  void onStart(Activity act) {
    activity = act;
    appContext = act.getApplicationContext();
    debugLog("onStart");
    assertConfigured("onStart");
    if (expectingResolution) {
      debugLog("onStart: waiting for the resolution's result.");
      connecting = true;
    } else if (connectOnStart && !apiClient.isConnected()) {
      connect();
    } else {
      debugLog("onStart: not connecting, connectOnStart=" + connectOnStart);
    }
  }

  void connect() {
    if (apiClient.isConnected()) {
      debugLog("connect: already connected.");
      return;
    }
    debugLog("connect: connecting the client.");
    connecting = true;
    apiClient.connect();
  }

  void signOut() {
    if (!apiClient.isConnected()) {
      debugLog("signOut: not connected, nothing to do.");
      return;
    }
    debugLog("signOut: disconnecting the client.");
    connectOnStart = false;
    connecting = false;
    apiClient.disconnect();
  }

  /** Shows the stored connection result's resolution, or gives up when it has none. */
  void resolveConnectionResult() {
    if (expectingResolution) {
      debugLog("resolveConnectionResult: a resolution is already showing.");
      return;
    }
    final ConnectionResult result = connectionResult;
    if (!result.hasResolution()) {
      giveUp(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
      return;
    }
    final Activity act = activity;
    if (act == null) {
      debugLog("resolveConnectionResult: stopped, onStart connects again and resolves then.");
      return;
    }
    debugLog("resolveConnectionResult: starting the resolution.");
    expectingResolution = true;
    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        result.startResolutionForResult(act, 9001);
      }
    });
  }

  void giveUp(SignInFailureReason reason) {
    debugLog("giveUp: " + reason);
    connectOnStart = false;
    connecting = false;
    signInFailureReason = reason;
    apiClient.disconnect();
    notifyListener(false);
  }

  void notifyListener(boolean success) {
    debugLog("notifyListener: sign-in " + (success ? "succeeded" : "failed, " + signInFailureReason));
    if (listener != null) {
      if (success) {
        listener.onSignInSucceeded();
      } else {
        listener.onSignInFailed();
      }
    }
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    debugLog("onConnected");
    connectionResult = null;
    signInFailureReason = null;
    connecting = false;
    userInitiatedSignIn = false;
    connectOnStart = true;
    notifyListener(true);
  }

  /** A user-initiated sign-in resolves the failure; an automatic one only while few cancels were counted. */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    debugLog("onConnectionFailed: error " + result.getErrorCode());
    connectionResult = result;
    int cancellations = getSignInCancellations();
    if (userInitiatedSignIn || cancellations < maxAutoSignInAttempts) {
      resolveConnectionResult();
    } else {
      debugLog("onConnectionFailed: not resolving after " + cancellations + " cancellations.");
      connecting = false;
      notifyListener(false);
    }
  }
}
