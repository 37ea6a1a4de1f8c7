// Stand-in for Play Games' Leaderboard: a board's id.
package com.google.android.gms.games.leaderboard;

public final class Leaderboard
{
    private final String id;

    Leaderboard(String id)
    {
        this.id = id;
    }

    public String getLeaderboardId()
    {
        return id;
    }
}
