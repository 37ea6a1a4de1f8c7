// Engine stand-in: the Play Games natives of GooglePlusWrapper, recorded in the engine log. Each
// ranking is recorded as "rank:id:name:score", read from its fields as the engine reads them.
package com.quanonia.social.googleplay;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

@Implements(GooglePlusWrapper.class)
public class ShadowGooglePlusWrapper
{
    @Implementation
    protected static void nativeLogoutResult(boolean result) { Engine.record("nativeLogoutResult", result); }

    @Implementation
    protected static void nativeLoginResult(boolean result, String loginName, String loginId) { Engine.record("nativeLoginResult", result, loginName, loginId); }

    @Implementation
    protected static void nativeReportAchievementResult(boolean result, long callbackID) { Engine.record("nativeReportAchievementResult", result, callbackID); }

    @Implementation
    protected static void nativeReportScoreResult(boolean result, long callbackID) { Engine.record("nativeReportScoreResult", result, callbackID); }

    @Implementation
    protected static void nativeUnlockAchievementResult(boolean result, long callbackID) { Engine.record("nativeUnlockAchievementResult", result, callbackID); }

    @Implementation
    protected static void nativeLoadAchievements(boolean result, String[] achievementIDs, float[] achievementValues, int num, long callbackID)
    {
        Engine.record("nativeLoadAchievements", result, achievementIDs, achievementValues, num, callbackID);
    }

    @Implementation
    protected static void nativeRequestRankingListResult(boolean result, GooglePlusWrapper.CRankingUser[] rankings, long callbackID) throws ReflectiveOperationException
    {
        // Each ranking becomes one text row. For example, position 2, id p7, display name Player
        // and score 900 give "2:p7:Player:900". An empty array records an empty row list, and a
        // null array throws at rankings.length.
        String[] rows = new String[rankings.length];
        for (int i = 0; i < rankings.length; i++)
            rows[i] = field(rankings[i], "mScorePosition") + ":" + field(rankings[i], "mID") + ":" + field(rankings[i], "mDisplayName") + ":" + field(rankings[i], "mScoreValue");
        Engine.record("nativeRequestRankingListResult", result, rows, callbackID);
    }

    @Implementation
    protected static void nativeRequestOwnUserRankingResult(boolean result, int scorePosition, int scoreValue, long callbackID)
    {
        Engine.record("nativeRequestOwnUserRankingResult", result, scorePosition, scoreValue, callbackID);
    }

    @Implementation
    protected static void nativeRequestBoardNamesResult(boolean result, String[] boardNames, long callbackID) { Engine.record("nativeRequestBoardNamesResult", result, boardNames, callbackID); }

    /**
     * Reads a private field of CRankingUser by name, so a renamed field leaves this stub throwing
     * NoSuchFieldException out of the callback.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
