// Stand-in for Play Games' achievements service, kept in memory: the game's achievements as its
// console defines them (define), and each player's progress on them. Unknown ids fail with 3001,
// steps on a standard achievement with 3002.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements
{
    public static final class UpdateAchievementResult extends Result
    {
        UpdateAchievementResult(Status status)
        {
            super(status);
        }
    }

    public static final class LoadAchievementsResult extends Result
    {
        private final AchievementBuffer achievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            super(status);
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements()
        {
            return achievements;
        }
    }

    // Achievement id to its total steps, 0 for a standard achievement.
    private final Map<String, Integer> defined = new LinkedHashMap<String, Integer>();
    private final Map<String, Map<String, Achievement>> progress = new HashMap<String, Map<String, Achievement>>();

    public Achievements() {}

    public synchronized void define(String id, int totalSteps)
    {
        defined.put(id, totalSteps);
    }

    /** The signed-in player's achievements, each one defined in the console. */
    private Map<String, Achievement> mine(GoogleApiClient client)
    {
        String playerId = Games.Players.getCurrentPlayer(client).getPlayerId();
        Map<String, Achievement> mine = progress.computeIfAbsent(playerId, k -> new LinkedHashMap<String, Achievement>());
        for (Map.Entry<String, Integer> e : defined.entrySet())
            mine.putIfAbsent(e.getKey(), new Achievement(e.getKey(), e.getValue(), 0, Achievement.STATE_REVEALED));
        return mine;
    }

    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
    {
        Achievement a = mine(client).get(id);
        if (a != null)
        {
            a.currentSteps = a.totalSteps;
            a.state = Achievement.STATE_UNLOCKED;
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(a == null ? 3001 : 0)));
    }

    /** Sets at least numSteps (progress never goes back), up to the total; reaching it unlocks the achievement. */
    public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
    {
        Achievement a = mine(client).get(id);
        int code = a == null ? 3001 : a.getType() != Achievement.TYPE_INCREMENTAL ? 3002 : 0;
        if (code == 0)
        {
            a.currentSteps = Math.min(a.totalSteps, Math.max(a.currentSteps, numSteps));
            if (a.currentSteps == a.totalSteps)
                a.state = Achievement.STATE_UNLOCKED;
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(code)));
    }

    /** Loads the signed-in player's achievements as they stand now. */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client)
    {
        List<Achievement> rows = new ArrayList<Achievement>();
        for (Achievement a : mine(client).values())
            rows.add(new Achievement(a.id, a.totalSteps, a.currentSteps, a.state));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(0), new AchievementBuffer(rows)));
    }

    /** The Play Games achievements screen. */
    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
