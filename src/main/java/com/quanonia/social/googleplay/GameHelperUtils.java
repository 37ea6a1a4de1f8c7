package com.quanonia.social.googleplay;

/**
 * Names of the activity result codes that a sign-in resolution returns, for GameHelper's log.
 */
final class GameHelperUtils {

  private GameHelperUtils() {
  }

  static String activityResponseCodeToString(int respCode) {
    switch (respCode) {
      case -1:
        return "RESULT_OK";

      case 0:
        return "RESULT_CANCELED";

      case 10001:
        return "RESULT_RECONNECT_REQUIRED";

      default:
        return String.valueOf(respCode);
    }
  }
}
