/*
 * A Robolectric test of achievements through GooglePlusWrapper, with the Play Games data defined
 * up front. PlayGames.start launches the game signed in to the given account, and PlayGames.idle
 * runs the results posted to the main looper. Each call passes a handle that comes back as a long
 * in its engine result. Loading returns ids and percents, and requests made after logging out fail
 * at once.
 */
package com.quanonia.social.googleplay;

import com.google.android.gms.games.Games;
import com.quanonia.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest
{
    @Test
    public void unlockAndStepsReachEngineAndLoadAsPercent() throws Exception
    {
        // The first achievement is defined with 0 steps, the second with 200.
        Games.Achievements.define("ach.first.win", 0);
        Games.Achievements.define("ach.levels", 200);
        PlayGames.start("achiever@example.com");

        GooglePlusWrapper.UnlockAchievement("ach.first.win", 1);
        // 30.9 sets 61 of the 200 steps; the same percent reported again leaves them there.
        GooglePlusWrapper.ReportAchievement("ach.levels", 30.9, 7);
        GooglePlusWrapper.ReportAchievement("ach.levels", 30.9, 2);
        PlayGames.idle();
        assertArrayEquals(new Object[] {true, 1L}, Engine.last("nativeUnlockAchievementResult").args);
        assertArrayEquals(new Object[] {true, 2L}, Engine.last("nativeReportAchievementResult").args);
        GooglePlusWrapper.UnlockAchievement("", 3);
        // An empty id fails at once, without idling.
        assertArrayEquals(new Object[] {false, 3L}, Engine.last("nativeUnlockAchievementResult").args);

        GooglePlusWrapper.GetAchievements(4);
        PlayGames.idle();
        Engine.Call loaded = Engine.last("nativeLoadAchievements");
        assertEquals(true, loaded.arg(0));
        assertArrayEquals(new String[] {"ach.first.win", "ach.levels"}, (String[]) loaded.arg(1));
        // The unlocked achievement loads as 100. The stepped one loads as 61 / 200 = 30.5 percent,
        // not the 30.9 reported.
        assertArrayEquals(new float[] {100f, 30.5f}, (float[]) loaded.arg(2), 0.001f);

        // Signed in by the engine's request and then out, the requests fail at once.
        GooglePlusWrapper.LogIntoGooglePlus();
        // Waits up to about 5 s for the first login result.
        PlayGames.await("nativeLoginResult", 1);
        GooglePlusWrapper.LogOutFromGooglePlus();
        GooglePlusWrapper.UnlockAchievement("ach.first.win", 5);
        GooglePlusWrapper.ReportAchievement("ach.levels", 10, 6);
        assertArrayEquals(new Object[] {false, 5L}, Engine.last("nativeUnlockAchievementResult").args);
        assertArrayEquals(new Object[] {false, 6L}, Engine.last("nativeReportAchievementResult").args);
    }
}
