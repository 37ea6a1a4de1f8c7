// Stand-in for Play Games' AchievementBuffer: the achievements of one answer.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AchievementBuffer extends DataBuffer<Achievement>
{
    AchievementBuffer(List<Achievement> rows)
    {
        super(rows);
    }
}
