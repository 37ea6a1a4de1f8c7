package com.quanonia.social.googleplay;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.quanonia.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest
{
    @Test
    public void scoresRankAndOwnRankIsCachedUntilNewScore() throws Exception
    {
        Games.Leaderboards.define("lb.distance");
        Games.Leaderboards.define("lb.coins");
        long now = System.currentTimeMillis();
        // Bea's 900 and Cy's 100 bracket the 500 reported later.
        Games.Leaderboards.submit(new Player("p.bea", "Bea"), "lb.distance", 900, now);
        Games.Leaderboards.submit(new Player("p.cy", "Cy"), "lb.distance", 100, now);
        PlayGames.start("lee@example.com");

        GooglePlusWrapper.ReportScore("lb.distance", 500, 1);
        PlayGames.idle();
        assertArrayEquals(new Object[] {true, 1L}, Engine.last("nativeReportScoreResult").args);

        GooglePlusWrapper.RequestList("lb.distance", 3, 1, 10, 10, 2);
        PlayGames.idle();
        Engine.Call list = Engine.last("nativeRequestRankingListResult");
        // Each entry reads rank:playerId:name:score. The signed-in player shows as the account
        // name, with the part before '@' as the display name.
        assertArrayEquals(new String[] {"1:p.bea:Bea:900", "2:lee@example.com:lee:500", "3:p.cy:Cy:100"}, (String[]) list.arg(1));

        // Another player's better score: within 120 s the own rank answers from the cache.
        GooglePlusWrapper.RequestOwnUserRanking("lb.distance", 3, 1, 3);
        PlayGames.idle();
        Games.Leaderboards.submit(new Player("p.di", "Di"), "lb.distance", 700, now);
        GooglePlusWrapper.RequestOwnUserRanking("lb.distance", 3, 1, 4);
        // Di's 700 would push the player to third, but within 120 s the cached answer, rank 2 with
        // 500, comes back without idling.
        assertArrayEquals(new Object[] {true, 2, 500, 4L}, Engine.last("nativeRequestOwnUserRankingResult").args);
        // A new own score drops the cache.
        GooglePlusWrapper.ReportScore("lb.distance", 600, 5);
        PlayGames.idle();
        GooglePlusWrapper.RequestOwnUserRanking("lb.distance", 3, 1, 6);
        PlayGames.idle();
        // The new score 600 drops the cache, so the rank is fetched again. 600 now sits third,
        // behind 900 and 700.
        assertArrayEquals(new Object[] {true, 3, 600, 6L}, Engine.last("nativeRequestOwnUserRankingResult").args);

        GooglePlusWrapper.RequestAllBoardNames(7);
        PlayGames.idle();
        // Checked with containsAll, so order and any further board names don't matter.
        assertTrue(Arrays.asList((String[]) Engine.last("nativeRequestBoardNamesResult").arg(1)).containsAll(Arrays.asList("lb.distance", "lb.coins")));

        GooglePlusWrapper.RequestList("lb.distance", 9, 1, 10, 10, 8);
        // With 9 in place of 3 the request fails at once, without idling, giving false and an
        // empty list.
        assertArrayEquals(new Object[] {false, new String[0], 8L}, Engine.last("nativeRequestRankingListResult").args);
    }
}
