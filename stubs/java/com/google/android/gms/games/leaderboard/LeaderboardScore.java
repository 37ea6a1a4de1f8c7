// Stand-in for Play Games' LeaderboardScore: a player's score on a board, when it was set, and
// its rank in the answer that holds it.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore
{
    final Player holder;
    final long rawScore;
    final long timestampMillis;
    final long rank;

    LeaderboardScore(Player holder, long rawScore, long timestampMillis, long rank)
    {
        this.holder = holder;
        this.rawScore = rawScore;
        this.timestampMillis = timestampMillis;
        this.rank = rank;
    }

    public Player getScoreHolder()
    {
        return holder;
    }

    public long getRawScore()
    {
        return rawScore;
    }

    public long getRank()
    {
        return rank;
    }
}
