// Stand-in for Play Games' Achievement: one player's progress on one achievement, standard
// (unlocked or not) or incremental (steps out of a total, unlocked at the total).
package com.google.android.gms.games.achievement;

public final class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    final String id;
    final int totalSteps;
    int currentSteps;
    int state;

    Achievement(String id, int totalSteps, int currentSteps, int state)
    {
        this.id = id;
        this.totalSteps = totalSteps;
        this.currentSteps = currentSteps;
        this.state = state;
    }

    public String getAchievementId()
    {
        return id;
    }

    public int getType()
    {
        return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public int getTotalSteps()
    {
        return totalSteps;
    }

    public int getCurrentSteps()
    {
        return currentSteps;
    }

    public int getState()
    {
        return state;
    }
}
