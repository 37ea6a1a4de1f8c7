// Stand-in for Play Games' LeaderboardBuffer: the boards of one answer.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardBuffer extends DataBuffer<Leaderboard>
{
    LeaderboardBuffer(List<Leaderboard> rows)
    {
        super(rows);
    }
}
