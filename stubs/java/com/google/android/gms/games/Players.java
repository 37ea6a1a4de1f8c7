// Stand-in for Play Games' players service: the signed-in player is the client's account (id: the
// account name, display name: the part before '@'); the friends are the other players in the
// player's social collection.
package com.google.android.gms.games;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public final class Players
{
    private final Set<String> friends = new HashSet<String>();

    Players() {}

    /** Throws, as the service does, when the client is not connected. */
    public Player getCurrentPlayer(GoogleApiClient client)
    {
        Account account = client.getAccount();
        if (account == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        int at = account.name.indexOf('@');
        return new Player(account.name, at > 0 ? account.name.substring(0, at) : account.name);
    }

    public synchronized void addFriend(String playerId)
    {
        friends.add(playerId);
    }

    public synchronized boolean isFriend(String playerId)
    {
        return friends.contains(playerId);
    }
}
