// Stand-in for Play Games' leaderboards service, kept in memory: the game's boards as its console
// defines them (define) and every score submitted to them, by the signed-in player or others
// (submit). A board ranks each player's best score in a time span (0 today, 1 this week, 2 all
// time) and collection (0 public: everyone, 1 social: the player and friends); equal scores share
// a rank. An unknown board answers status 1.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards
{
    public static final class SubmitScoreResult extends Result
    {
        SubmitScoreResult(Status status)
        {
            super(status);
        }
    }

    public static final class LoadScoresResult extends Result
    {
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(Status status, LeaderboardScoreBuffer scores)
        {
            super(status);
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return scores;
        }
    }

    public static final class LoadPlayerScoreResult extends Result
    {
        private final LeaderboardScore score;

        LoadPlayerScoreResult(Status status, LeaderboardScore score)
        {
            super(status);
            this.score = score;
        }

        /** Null when the player has no score in the span and collection. */
        public LeaderboardScore getScore()
        {
            return score;
        }
    }

    public static final class LeaderboardMetadataResult extends Result
    {
        private final LeaderboardBuffer leaderboards;

        LeaderboardMetadataResult(Status status, LeaderboardBuffer leaderboards)
        {
            super(status);
            this.leaderboards = leaderboards;
        }

        public LeaderboardBuffer getLeaderboards()
        {
            return leaderboards;
        }
    }

    private final Map<String, List<LeaderboardScore>> boards = new LinkedHashMap<String, List<LeaderboardScore>>();

    public Leaderboards() {}

    public synchronized void define(String boardId)
    {
        boards.putIfAbsent(boardId, new ArrayList<LeaderboardScore>());
    }

    /** Records a score set at timeMillis; false for an unknown board. */
    public synchronized boolean submit(Player player, String boardId, long score, long timeMillis)
    {
        List<LeaderboardScore> scores = boards.get(boardId);
        if (scores == null)
            return false;
        scores.add(new LeaderboardScore(player, score, timeMillis, 0));
        return true;
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String boardId, long score)
    {
        boolean known = submit(Games.Players.getCurrentPlayer(client), boardId, score, System.currentTimeMillis());
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(new Status(known ? 0 : 1)));
    }

    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String boardId, int timeSpan, int collection, int maxResults)
    {
        List<LeaderboardScore> ranked = ranked(client, boardId, timeSpan, collection);
        // Here maxResults is only capped at the number of ranked scores, and a page is never
        // loaded after it. Play Games accepts 1 to 25 scores per page and can load further pages.
        List<LeaderboardScore> top = ranked == null ? Collections.<LeaderboardScore>emptyList() : ranked.subList(0, Math.min(maxResults, ranked.size()));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(ranked == null ? 1 : 0), new LeaderboardScoreBuffer(top)));
    }

    public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String boardId, int timeSpan, int collection)
    {
        List<LeaderboardScore> ranked = ranked(client, boardId, timeSpan, collection);
        String me = Games.Players.getCurrentPlayer(client).getPlayerId();
        LeaderboardScore mine = null;
        for (LeaderboardScore s : ranked == null ? Collections.<LeaderboardScore>emptyList() : ranked)
            if (s.holder.getPlayerId().equals(me))
                mine = s;
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(new Status(ranked == null ? 1 : 0), mine));
    }

    /** Loads the game's boards. */
    public synchronized PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client)
    {
        List<Leaderboard> rows = new ArrayList<Leaderboard>();
        for (String id : boards.keySet())
            rows.add(new Leaderboard(id));
        return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new Status(0), new LeaderboardBuffer(rows)));
    }

    /** Each player's best score in the span and collection, best first, with ranks; null for an unknown board. */
    private List<LeaderboardScore> ranked(GoogleApiClient client, String boardId, int timeSpan, int collection)
    {
        List<LeaderboardScore> scores = boards.get(boardId);
        if (scores == null)
            return null;
        String me = Games.Players.getCurrentPlayer(client).getPlayerId();
        long from = spanStart(timeSpan);
        Map<String, LeaderboardScore> best = new LinkedHashMap<String, LeaderboardScore>();
        for (LeaderboardScore s : scores)
        {
            String id = s.holder.getPlayerId();
            if (s.timestampMillis >= from && (collection == 0 || id.equals(me) || Games.Players.isFriend(id)))
                best.merge(id, s, (a, b) -> b.rawScore > a.rawScore ? b : a);
        }
        List<LeaderboardScore> sorted = new ArrayList<LeaderboardScore>(best.values());
        sorted.sort((a, b) -> Long.compare(b.rawScore, a.rawScore));
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < sorted.size(); i++)
        {
            LeaderboardScore s = sorted.get(i);
            long rank = i > 0 && s.rawScore == sorted.get(i - 1).rawScore ? ranked.get(i - 1).rank : i + 1;
            ranked.add(new LeaderboardScore(s.holder, s.rawScore, s.timestampMillis, rank));
        }
        return ranked;
    }

    /** The start of today (0) or of this week (1), local time; all time (2) has none. */
    private static long spanStart(int timeSpan)
    {
        if (timeSpan == 2)
            return Long.MIN_VALUE;
        // Both spans start at midnight in the device's local time zone, and the week starts on the
        // locale's first day. Play Games differs: it resets daily and weekly boards at midnight
        // Pacific time, and weekly ones between Saturday and Sunday.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (timeSpan == 1)
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        return start.getTimeInMillis();
    }
}
