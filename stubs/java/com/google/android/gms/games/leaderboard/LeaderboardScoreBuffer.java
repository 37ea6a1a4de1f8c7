// Stand-in for Play Games' LeaderboardScoreBuffer: the ranked scores of one answer.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore>
{
    LeaderboardScoreBuffer(List<LeaderboardScore> rows)
    {
        super(rows);
    }
}
