// Stand-in for Play services' ClientSettings: the account a client acts for and the scopes it may
// use with each API.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ClientSettings
{
    private final Account account;
    private final Map<Api, Set<String>> scopes;

    public ClientSettings(Account account, Map<Api, Set<String>> scopes)
    {
        this.account = account;
        this.scopes = scopes;
    }

    public Account getAccount()
    {
        return account;
    }

    /** The scopes granted for the API; empty when none. */
    public Set<String> getApplicableScopes(Api api)
    {
        Set<String> granted = scopes.get(api);
        return granted != null ? granted : Collections.<String>emptySet();
    }
}
