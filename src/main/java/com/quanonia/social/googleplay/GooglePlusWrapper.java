/*
 * Bridges native game code to Google Play Games sign-in, achievements and leaderboards through a
 * GameHelper. Native callers use the static entry points. Each entry point either moves its work
 * onto the activity's UI thread or sends an asynchronous Games request, and each request's result
 * goes back through a matching native method with the caller's callbackID. State is shared through
 * one lazily created instance, a static activity fetched from KrmListeners, and a static cache of
 * the player's own rankings. Most entry points use _instance without a null check, so
 * InitGooglePlus has to run first. Activity lifecycle events are forwarded into the helper's
 * fields once InitWrapper has registered the instance as a listener.
 */
package com.quanonia.social.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quanonia.application.IActivityListener;
import com.quanonia.application.KrmListeners;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the activity listener that feeds lifecycle events to GameHelper and as the
 * GameHelper listener that receives sign-in outcomes.
 */
class GooglePlusWrapper implements IActivityListener, GameHelper.GameHelperListener {

  /**
   * Created once by InitWrapper and then used by every static entry point and every asynchronous
   * callback.
   */
  private static GooglePlusWrapper _instance;
  GameHelper gameHelper;
  /**
   * Set by the sign-in callbacks and by logOut; isSignedIn() reads the live connection instead,
   * and LogIntoGooglePlus checks both.
   */
  boolean signedIn = false;
  String playerName = "";
  String playerId = "";
  /**
   * Stays true until LogIntoGooglePlus runs; while true, the sign-in callbacks report nothing to
   * native code.
   */
  boolean autoSignIn = true;
  /**
   * Fetched from KrmListeners on first need and kept; when it is still null, the entry points that
   * need the UI thread do nothing.
   */
  static Activity sActivity;

  /**
   * Set at the end of the InitGooglePlus UI task; onSignInSucceeded holds back its native report
   * until this is true.
   */
  boolean initialized = false;

  /**
   * One leaderboard row, filled in RequestList and passed as an array to
   * nativeRequestRankingListResult.
   */
  class CRankingUser {
    private String mID;
    private String mDisplayName;

    private int mScorePosition;
    private int mScoreValue;

    private CRankingUser() {
    }
  }

  /**
   * Cached result of one own-ranking lookup, keyed by board id plus the converted time and user
   * scopes, with timestamp in epoch milliseconds.
   */
  class CRankEntry {
    public int scorePosition = 0;
    public int scoreValue = 0;
    private String boardId;
    private int timeScope = 0;
    private int userScope = 0;

    public long timestamp;

    private CRankEntry() {
    }
  }

  /**
   * Holds only entries added by RequestOwnUserRanking; entries are dropped when found stale or
   * after a successful score submission to their board.
   */
  private static final ArrayList<CRankEntry> mOwnUserCache = new ArrayList<CRankEntry>();

  // Maps the native time scope to the leaderboard time span, -1 if unknown.
  private static int ConvertTimeScopeConstant(int timeScope) {
    switch (timeScope) {
      case 1:
        return 0;

      case 2:
        return 1;

      case 3:
        return 2;

      // A -1 result makes RequestList and RequestOwnUserRanking reject the request and report
      // failure right away.
      default:
        return -1;
    }
  }

  // Maps the native user scope to the leaderboard collection, -1 if unknown.
  private static int ConvertUserScopeConstant(int userScope) {
    switch (userScope) {
      case 1:
        return 0;

      case 2:
        return 1;

      // Any value other than 1 or 2 gives -1, which callers treat as an invalid request.
      default:
        return -1;
    }
  }

  /**
   * Compares by reference and removes only the first match, so it needs the exact object returned
   * by FindRankEntry.
   */
  private static void RemoveRankEntry(CRankEntry entry) {
    Iterator<CRankEntry> it = mOwnUserCache.iterator();
    while (it.hasNext()) {
      if (entry == it.next()) {
        it.remove();
        break;
      }
    }
  }

  /**
   * Returns the first entry whose board id and both converted scopes match, or null; the loop
   * stops as soon as e is set.
   */
  private static CRankEntry FindRankEntry(String boardId, int timeScope, int userScope) {
    CRankEntry e = null;
    Iterator<CRankEntry> it = mOwnUserCache.iterator();
    while (e == null && it.hasNext()) {
      CRankEntry current = it.next();
      if (current.boardId.equals(boardId) && (current.timeScope == timeScope) && (current.userScope == userScope)) {
        e = current;
      }
    }
    return e;
  }

  /**
   * Drops the entries for a board across all scopes, so the next RequestOwnUserRanking for that
   * board fetches fresh data.
   */
  private static void RemoveRankEntries(String boardId) {
    Iterator<CRankEntry> it = mOwnUserCache.iterator();
    while (it.hasNext()) {
      if (it.next().boardId.equals(boardId)) {
        it.remove();
      }
    }
  }


  /**
   * Repeats GameHelper's result handling by working on its fields directly; only results for the
   * sign-in resolution request change any state.
   */
  @Override
  public void onActivityResult(final int requestCode, final int responseCode) {
    GameHelper helper = gameHelper;
    helper.debugLog("onActivityResult: req=" + (requestCode == 9001 ? "RC_RESOLVE" : String.valueOf(requestCode))
        + ", resp=" + GameHelperUtils.activityResponseCodeToString(responseCode));
    // 9001 is the resolution request code; other codes, such as the 9002 used by ShowAchievements,
    // are ignored.
    if (requestCode != 9001) {
      helper.debugLog("onActivityResult: request code not meant for us. Ignoring.");
      return;
    }
    helper.expectingResolution = false;
    // Outside a connect flow, an OK result after an earlier cancellation still triggers a
    // reconnect.
    if (!helper.connecting) {
      if (responseCode == Activity.RESULT_OK && helper.signInCancelled) {
        helper.apiClient.reconnect();
      }
      helper.debugLog("onActivityResult: ignoring because we are not connecting. Is connected "
          + (helper.apiClient.isConnected() ? "true" : "false"));
      return;
    }
    if (responseCode == Activity.RESULT_OK) {
      helper.debugLog("onAR: Resolution was RESULT_OK, so connecting current client again.");
      helper.connect();
      return;
    }
    // Per the log text, this code means the resolution needs a reconnect, so it is handled like a
    // success.
    if (responseCode == 10001) {
      helper.debugLog("onAR: Resolution was RECONNECT_REQUIRED, so reconnecting.");
      helper.connect();
      return;
    }
    // A cancellation ends the flow: flags are cleared so nothing auto-connects on the next start,
    // and the persisted cancellation count is increased.
    if (responseCode == Activity.RESULT_CANCELED) {
      helper.debugLog("onAR: Got a cancellation result, so disconnecting. Is connecting "
          + (helper.apiClient.isConnecting() ? "true" : "false"));
      helper.signInCancelled = true;
      helper.connectOnStart = false;
      helper.userInitiatedSignIn = false;
      helper.signInFailureReason = null;
      helper.connecting = false;
      helper.apiClient.disconnect();
      int prevCancellations = helper.getSignInCancellations();
      int cancellations = helper.getSignInCancellations();
      // Uses the same preference file and key that LogIntoGooglePlus resets to zero at the start
      // of a user-initiated sign-in.
      SharedPreferences.Editor editor = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", Context.MODE_PRIVATE).edit();
      int newCancellations = cancellations + 1;
      editor.putInt("KEY_SIGN_IN_CANCELLATIONS", newCancellations);
      editor.commit();
      helper.debugLog("onAR: # of cancellations " + prevCancellations + " --> " + newCancellations + ", max " + helper.maxAutoSignInAttempts);
      helper.notifyListener(false);
      return;
    }
    helper.debugLog("onAR: responseCode=" + GameHelperUtils.activityResponseCodeToString(responseCode) + ", so giving up.");
    // Any other response ends the flow, using the error code of the connection result that started
    // the resolution.
    helper.giveUp(new GameHelper.SignInFailureReason(helper.connectionResult.getErrorCode(), responseCode));
  }

  /**
   * Disconnects and clears the helper's activity; onStart later hands the stored activity back
   * through gameHelper.onStart.
   */
  @Override
  public void onStop() {
    GameHelper helper = gameHelper;
    helper.debugLog("onStop");
    helper.assertConfigured("onStop");
    if (helper.apiClient.isConnected()) {
      helper.debugLog("Disconnecting client due to onStop");
      helper.apiClient.disconnect();
    } else {
      helper.debugLog("Client already disconnected when we got onStop.");
    }
    helper.connecting = false;
    helper.activity = null;
  }

  /**
   * Delivered only after InitWrapper registered this instance, and InitWrapper creates gameHelper
   * before registering whenever an activity was found.
   */
  @Override
  public void onStart() {
    if (sActivity == null) {
      sActivity = KrmListeners.GetActivity();
    }
    if (sActivity != null) {
      gameHelper.onStart(sActivity);
    }
  }


  public static native void nativeLogoutResult(boolean result);

  public static native void nativeLoginResult(boolean result, String loginName, String loginId);

  /**
   * Marks the sign-in as user-initiated so the callbacks report to native code. Connecting is done
   * on a new thread, and an existing connection is reported at once with the cached name and id.
   * With no activity available, nothing is reported.
   */
  public static void LogIntoGooglePlus() {
    if (sActivity == null) {
      sActivity = KrmListeners.GetActivity();
    }
    if (sActivity != null) {
      sActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          _instance.autoSignIn = false;
          // Signs in again when either the flag or the live connection says the player is not
          // signed in.
          if (_instance.signedIn == false || _instance.isSignedIn() == false) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                GameHelper helper = _instance.gameHelper;
                helper.debugLog("beginUserInitiatedSignIn: resetting attempt count.");
                SharedPreferences.Editor editor = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", Context.MODE_PRIVATE).edit();
                // Resetting the cancellation counter undoes the count that onActivityResult raises
                // on each cancelled resolution.
                editor.putInt("KEY_SIGN_IN_CANCELLATIONS", 0);
                editor.commit();
                helper.signInCancelled = false;
                helper.connectOnStart = true;
                if (helper.apiClient.isConnected()) {
                  GameHelper.logWarn("beginUserInitiatedSignIn() called when already connected. Calling listener directly to notify of success.");
                  helper.notifyListener(true);
                  return;
                }
                // A flow already in progress gives no second callback; its own outcome arrives
                // through onSignInSucceeded or onSignInFailed.
                if (helper.connecting) {
                  GameHelper.logWarn("beginUserInitiatedSignIn() called when already connecting. Be patient! You can only call this method after you get an onSignInSucceeded() or onSignInFailed() callback. Suggestion: disable the sign-in button on startup and also when it's clicked, and re-enable when you get the callback.");
                  return;
                }
                helper.debugLog("Starting USER-INITIATED sign-in flow.");
                helper.userInitiatedSignIn = true;
                // A stored connection result means an earlier attempt needs user resolution, so
                // that resolution is resumed rather than starting a new connect.
                if (helper.connectionResult != null) {
                  helper.debugLog("beginUserInitiatedSignIn: continuing pending sign-in flow.");
                  helper.connecting = true;
                  helper.resolveConnectionResult();
                  return;
                }
                helper.debugLog("beginUserInitiatedSignIn: starting new sign-in flow.");
                helper.connecting = true;
                helper.connect();
              }
            }).start();
          } else {
            // Uses the name and id stored by the last user-initiated onSignInSucceeded.
            if (_instance.isSignedIn()) {
              new Thread(new Runnable() {
                @Override

                public void run() {
                  nativeLoginResult(true, _instance.playerName, _instance.playerId);
                }
              }).start();
            }

          }
        }
      });
    }
  }

  /**
   * Sign-out is attempted when connected, automatic sign-in included. The reported result and the
   * flag both follow the actual connection state afterwards.
   */
  private void logOut() {
    if (isSignedIn()) {
      gameHelper.signOut();
    }
    if (isSignedIn() == false) {
      signedIn = false;
      nativeLogoutResult(true);
    } else {
      signedIn = true;
      nativeLogoutResult(false);
    }
    gameHelper.enableDebugLog();
  }

  /**
   * Runs logOut on the UI thread when an activity is known, otherwise on the calling thread.
   */
  static void LogOutFromGooglePlus() {
    if (sActivity == null) {
      sActivity = KrmListeners.GetActivity();
    }
    if (sActivity != null) {
      sActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          _instance.logOut();
        }
      });
    } else {
      _instance.logOut();
    }
  }


  /**
   * Runs the helper setup on the UI thread at most once, guarded by initialized, and then starts
   * connecting through onStart. initialized becomes true even when no activity was found, and then
   * the setup never runs.
   */
  public static void InitGooglePlus() {
    if (sActivity == null) {
      sActivity = KrmListeners.GetActivity();
    }
    if (sActivity != null) {
      sActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          InitWrapper();
          if (_instance.initialized == false) {
            if (sActivity == null) {
              sActivity = KrmListeners.GetActivity();
            }
            if (sActivity != null) {
              GameHelper helper = _instance.gameHelper;
              // A second setup throws; the initialized check above keeps repeated InitGooglePlus
              // calls from reaching this point.
              if (helper.setupDone) {
                GameHelper.logError("GameHelper: you cannot call GameHelper.setup() more than once!");
                throw new IllegalStateException("GameHelper: you cannot call GameHelper.setup() more than once!");
              }
              helper.listener = _instance;
              helper.debugLog("Setup: requested clients: " + helper.requestedClients);
              if (helper.apiClientBuilder == null) {
                if (helper.setupDone) {
                  GameHelper.logError("GameHelper: you called GameHelper.createApiClientBuilder() after calling setup. You can only get a client builder BEFORE performing setup.");
                  throw new IllegalStateException("GameHelper: you called GameHelper.createApiClientBuilder() after calling setup. You can only get a client builder BEFORE performing setup.");
                }
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(helper.activity, helper, helper);
                // requestedClients is a bit mask: bit 1 adds the Games API and scope, and bit 2
                // adds the Plus API and login scope.
                if ((helper.requestedClients & 1) != 0) {
                  helper.debugLog("Add requested clients api options");
                  builder.addApi(Games.API);
                  builder.addScope(Games.SCOPE_GAMES);
                }
                if ((helper.requestedClients & 2) != 0) {
                  helper.debugLog("Add plus api options");
                  builder.addApi(Plus.API);
                  builder.addScope(Plus.SCOPE_PLUS_LOGIN);
                }
                helper.apiClientBuilder = builder;
              }
              // The builder is used once and then cleared, and setupDone is set so a later setup
              // attempt is rejected.
              helper.apiClient = helper.apiClientBuilder.build();
              helper.apiClientBuilder = null;
              helper.setupDone = true;
              _instance.gameHelper.enableDebugLog();
              // Starting here begins automatic sign-in; its outcome reaches the listener callbacks
              // while autoSignIn is still true.
              _instance.gameHelper.onStart(sActivity);
            }
          }
          _instance.initialized = true;
        }
      });

    }
  }

  /**
   * Creates the singleton, then has the UI thread create GameHelper and register the listener,
   * blocking the caller until that is done. Without an activity the instance exists with no helper
   * and is never registered.
   */
  private static void InitWrapper() {
    if (_instance == null) {
      _instance = new GooglePlusWrapper();
      final CountDownLatch latch = new CountDownLatch(1);
      if (sActivity == null) {
        sActivity = KrmListeners.GetActivity();
      }
      if (sActivity != null) {
        // The helper has to be created and registered on the UI thread; wait until that is done.
        sActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (sActivity == null) {
              sActivity = KrmListeners.GetActivity();
            }
            if (sActivity != null) {
              _instance.gameHelper = new GameHelper(sActivity);
            }
            KrmListeners.RegisterListener(_instance);
            latch.countDown();
          }
        });
        // When called on the UI thread, as from InitGooglePlus, runOnUiThread runs the task at
        // once, so the latch is already released here; from another thread this blocks until the
        // UI task has run.
        try {
          latch.await();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Uses request code 9002, which onActivityResult ignores.
   */
  public static void ShowAchievements() {
    if (_instance != null) {
      if (_instance.isSignedIn()) {
        GameHelper helper = _instance.gameHelper;
        helper.activity.startActivityForResult(Games.Achievements.getAchievementsIntent(helper.apiClient), 9002);
      }
    }
  }

  public static void ReportAchievement(final String id, double percent, final long callbackID) {
    boolean isSignedIn = false;
    // An empty id or a disconnected client skips the request, and the check below reports false at
    // once.
    if (id.isEmpty() == false) {
      if (_instance.gameHelper.getApiClient().isConnected()) {
        isSignedIn = true;
        // The percent sets the progress, scaled to the achievement's total steps and truncated.
        // 37.9 of 200 steps sets 75, and the same percent reported again leaves it there.
        Games.Achievements.load(_instance.gameHelper.getApiClient()).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
          @Override
          public void onResult(Achievements.LoadAchievementsResult loaded) {
            int totalSteps = 0;
            AchievementBuffer buffer = loaded.getAchievements();
            // If no loaded achievement has this id, totalSteps stays 0 and the steps set become 0.
            for (Achievement a : buffer) {
              if (a.getAchievementId().equals(id)) {
                totalSteps = a.getTotalSteps();
              }
            }
            buffer.release();
            Games.Achievements.setStepsImmediate(_instance.gameHelper.getApiClient(), id, (int) (percent * totalSteps / 100)).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
              @Override
              public void onResult(Achievements.UpdateAchievementResult arg0) {
                boolean result = false;
                // Status code 0 is the Play services success code; any other status reports false.
                if (arg0.getStatus().getStatusCode() == 0) {
                  result = true;
                }
                nativeReportAchievementResult(result, callbackID);
              }
            }, TimeUnit.SECONDS);
          }
        });
      }
    }
    if (!isSignedIn) {
      nativeReportAchievementResult(false, callbackID);
    }
  }

  public static native void nativeReportAchievementResult(boolean result, long callbackID);

  /**
   * Submits the raw value and, on success, clears that board's cached own rankings so they are not
   * served stale.
   */
  public static void ReportScore(final String boardId, int value, final long callbackID) {
    boolean isSignedIn = false;
    if (boardId.isEmpty() == false) {
      if (_instance.gameHelper.getApiClient().isConnected()) {
        isSignedIn = true;
        Games.Leaderboards.submitScoreImmediate(_instance.gameHelper.getApiClient(), boardId, value).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
          @Override
          public void onResult(Leaderboards.SubmitScoreResult arg0) {
            boolean result = false;
            if (arg0.getStatus().getStatusCode() == 0) {
              result = true;
              RemoveRankEntries(boardId);
            }
            nativeReportScoreResult(result, callbackID);
          }
        }, TimeUnit.SECONDS);
      }
    }
    if (!isSignedIn) {
      nativeReportScoreResult(false, callbackID);
    }
  }

  public static native void nativeReportScoreResult(boolean result, long callbackID);

  /**
   * Same pattern as ReportScore: an empty id or no connection reports false right away, otherwise
   * the unlock status decides the result.
   */
  public static void UnlockAchievement(String id, final long callbackID) {
    boolean isSignedIn = false;
    if (id.isEmpty() == false) {
      if (_instance.gameHelper.getApiClient().isConnected()) {
        isSignedIn = true;
        Games.Achievements.unlockImmediate(_instance.gameHelper.getApiClient(), id).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
          @Override
          public void onResult(Achievements.UpdateAchievementResult arg0) {
            boolean result = false;
            if (arg0.getStatus().getStatusCode() == 0) {
              result = true;
            }
            nativeUnlockAchievementResult(result, callbackID);
          }
        }, TimeUnit.SECONDS);
      }
    }
    if (!isSignedIn) {
      nativeUnlockAchievementResult(false, callbackID);
    }
  }

  public static native void nativeUnlockAchievementResult(boolean result, long callbackID);

  /**
   * Reports every achievement's id with a progress percentage; when the instance is missing or not
   * signed in, no callback is made at all.
   */
  public static void GetAchievements(final long callbackID) {
    if (_instance != null) {
      if (_instance.isSignedIn()) {
        Games.Achievements.load(_instance.gameHelper.getApiClient()).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
          @Override
          public void onResult(Achievements.LoadAchievementsResult arg0) {
            if (arg0.getStatus().isSuccess()) {
              ArrayList<String> achievementIdList = new ArrayList<String>();
              AchievementBuffer buffer = arg0.getAchievements();
              float[] achievementValue = new float[buffer.getCount()];
              int count = 0;
              for (Achievement a : buffer) {
                achievementIdList.add(a.getAchievementId());
                // Incremental progress is current over total steps, so 3 of 8 steps gives 37.5; a
                // zero total gives 0 to avoid dividing by zero.
                if (a.getType() == Achievement.TYPE_INCREMENTAL) {
                  if (a.getTotalSteps() > 0) {
                    achievementValue[count] = a.getCurrentSteps() * 100.0f / a.getTotalSteps();
                  } else {
                    achievementValue[count] = 0.0f;
                  }
                } else {
                  // Standard achievements are all or nothing: 100 when unlocked, otherwise 0.
                  if (a.getState() == Achievement.STATE_UNLOCKED) {
                    achievementValue[count] = 100.0f;
                  } else {
                    achievementValue[count] = 0.0f;
                  }
                }


                // count keeps achievementValue parallel to achievementIdList, so index i in both
                // refers to the same achievement.
                count += 1;
              }
              buffer.release();
              nativeLoadAchievements(true, achievementIdList.toArray(new String[0]), achievementValue, achievementIdList.size(), callbackID);
            } else {
              nativeLoadAchievements(false, null, null, 0, callbackID);
            }
          }
        });
      }
    }
  }

  /**
   * Loads one page of top scores for the converted scopes, with a page size of 25 when
   * elementsPerPage is zero or negative. Invalid input or no connection reports failure with an
   * empty array.
   */
  public static void RequestList(final String boardId, final int timeScope, final int userScope, final int elementsRequested, final int elementsPerPage, final long callbackID) {
    boolean isSignedIn = false;
    int timeScopeV = ConvertTimeScopeConstant(timeScope);
    int userScopeV = ConvertUserScopeConstant(userScope);
    if (boardId.isEmpty() == false && userScopeV != -1 && timeScopeV != -1) {
      if (_instance.gameHelper.getApiClient().isConnected()) {
        isSignedIn = true;
        Games.Leaderboards.loadTopScores(_instance.gameHelper.getApiClient(), boardId, timeScopeV, userScopeV, (elementsPerPage <= 0) ? 25 : (elementsPerPage)).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

          @Override
          public void onResult(Leaderboards.LoadScoresResult arg0) {
            if (arg0.getStatus().getStatusCode() == 0) {
              LeaderboardScoreBuffer b = arg0.getScores();
              CRankingUser[] rankings = new CRankingUser[b.getCount()];
              for (int i = 0; i < b.getCount(); i += 1) {
                LeaderboardScore cs = b.get(i);
                rankings[i] = _instance.new CRankingUser();
                rankings[i].mID = cs.getScoreHolder().getPlayerId();
                rankings[i].mDisplayName = cs.getScoreHolder().getDisplayName();
                // Rank and raw score are longs in the Games API and are narrowed to int here.
                rankings[i].mScorePosition = (int) cs.getRank();
                rankings[i].mScoreValue = (int) cs.getRawScore();
              }
              b.release();
              nativeRequestRankingListResult(true, rankings, callbackID);
            } else {
              nativeRequestRankingListResult(false, new CRankingUser[0], callbackID);
            }
          }
        }, TimeUnit.SECONDS);
      }
    }
    if (!isSignedIn) {
      nativeRequestRankingListResult(false, new CRankingUser[0], callbackID);
    }
  }

  public static native void nativeLoadAchievements(boolean result, String[] achievementIDs, float[] achievementValues, int num, long callbackID);

  public static native void nativeRequestRankingListResult(boolean result, CRankingUser[] rankings, long callbackID);

  /**
   * Returns the current player's rank and score for a board and scope, served from mOwnUserCache
   * when recent and otherwise fetched and then cached.
   */
  public static void RequestOwnUserRanking(final String boardId, int timeScope, int userScope, final long callbackID) {
    boolean isSignedIn = false;
    final int timeScopeV = ConvertTimeScopeConstant(timeScope);
    final int userScopeV = ConvertUserScopeConstant(userScope);

    if (boardId.isEmpty() == false && userScopeV != -1 && timeScopeV != -1) {
      if (_instance.gameHelper.getApiClient().isConnected()) {
        isSignedIn = true;

        // A cached ranking younger than two minutes is returned without a request.
        long currentTime = System.currentTimeMillis();
        CRankEntry cachedEntry = FindRankEntry(boardId, timeScopeV, userScopeV);
        // The age is whole seconds by integer division: 119999 ms gives 119 and uses the cache,
        // 120000 ms gives 120 and refetches.
        if (cachedEntry != null && ((currentTime - cachedEntry.timestamp) / 1000) < 120) {
          nativeRequestOwnUserRankingResult(true, cachedEntry.scorePosition, cachedEntry.scoreValue, callbackID);
        } else {
          if (cachedEntry != null) {
            // The stale entry is removed before the fetch so the fresh result added by the
            // callback replaces it.
            RemoveRankEntry(cachedEntry);
          }

          Games.Leaderboards.loadCurrentPlayerLeaderboardScore(_instance.gameHelper.getApiClient(), boardId, timeScopeV, userScopeV).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult arg0) {
              if (arg0.getStatus().getStatusCode() == 0) {
                LeaderboardScore score = arg0.getScore();
                // When the player has no score on the board, the result still counts as success,
                // with position Integer.MAX_VALUE and value 0, and is cached like a real score.
                int scorePosition = Integer.MAX_VALUE;
                int scoreValue = 0;
                if (score != null) {
                  scorePosition = (int) score.getRank();
                  scoreValue = (int) score.getRawScore();
                }

                CRankEntry entry = _instance.new CRankEntry();
                entry.scorePosition = scorePosition;
                entry.scoreValue = scoreValue;
                entry.boardId = boardId;
                entry.timeScope = timeScopeV;
                entry.userScope = userScopeV;
                entry.timestamp = System.currentTimeMillis();
                mOwnUserCache.add(entry);

                nativeRequestOwnUserRankingResult(true, scorePosition, scoreValue, callbackID);
              } else {
                nativeRequestOwnUserRankingResult(false, 0, 0, callbackID);
              }
            }
          }, TimeUnit.SECONDS);
        }
      }
    }
    if (!isSignedIn) {
      nativeRequestOwnUserRankingResult(false, 0, 0, callbackID);
    }
  }

  public static native void nativeRequestOwnUserRankingResult(boolean result, int scorePosition, int scoreValue, long callbackID);

  /**
   * Despite the native name, the strings sent back are leaderboard ids from the metadata, not
   * display names.
   */
  public static void RequestAllBoardNames(final long callbackID) {
    boolean isSignedIn = false;

    if (_instance.gameHelper.getApiClient().isConnected()) {
      isSignedIn = true;

      Games.Leaderboards.loadLeaderboardMetadata(_instance.gameHelper.getApiClient()).setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
        @Override
        public void onResult(Leaderboards.LeaderboardMetadataResult arg0) {
          if (arg0.getStatus().getStatusCode() == 0) {
            LeaderboardBuffer b = arg0.getLeaderboards();
            String[] boardNames = new String[b.getCount()];
            for (int i = 0; i < b.getCount(); i += 1) {
              Leaderboard l = b.get(i);
              boardNames[i] = l.getLeaderboardId();
            }
            b.release();
            nativeRequestBoardNamesResult(true, boardNames, callbackID);
          } else {
            nativeRequestBoardNamesResult(false, new String[0], callbackID);
          }
        }
      }, TimeUnit.SECONDS);
    }
    if (!isSignedIn) {
      nativeRequestBoardNamesResult(false, new String[0], callbackID);
    }
  }

  public static native void nativeRequestBoardNamesResult(boolean result, String[] boardNames, long callbackID);

  /**
   * Automatic sign-in failures stay silent; after LogIntoGooglePlus, the failure goes to native
   * code with the name and id last stored, which start out empty.
   */
  @Override
  public void onSignInFailed() {
    if (autoSignIn) {
      signedIn = false;
    } else {
      signedIn = false;
      nativeLoginResult(false, playerName, playerId);
    }
  }

  /**
   * Only user-initiated sign-ins store the player and set signedIn; automatic successes leave both
   * unchanged. A missing player is reported as id "-1" and name "???".
   */
  @Override
  public void onSignInSucceeded() {
    if (autoSignIn == false) {
      Player p = Games.Players.getCurrentPlayer(gameHelper.getApiClient());
      if (p == null) {
        playerId = "-1";
        playerName = "???";
      } else {
        playerId = p.getPlayerId();
        playerName = p.getDisplayName();
      }
      signedIn = true;
      // Report the login only once initialization has finished.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // Polls once a second, so a sign-in that finishes during InitGooglePlus is reported
            // only after initialized is set.
            while (initialized == false) {
              Thread.sleep(1000);
            }
          } catch (InterruptedException e) {
          }
          nativeLoginResult(true, playerName, playerId);

        }
      }).start();
    }

  }

  /**
   * Reflects the live connection and is false until InitGooglePlus has built the client.
   */
  final boolean isSignedIn() {
    return (gameHelper != null && gameHelper.apiClient != null && gameHelper.apiClient.isConnected());
  }

}
