// Stand-in for Play services' client settings (obfuscated d): the account a client acts for (a)
// and the scopes it may use with each API.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class d
{
    public final Account a;
    private final Map<Api, Set<String>> scopes;

    public d(Account account, Map<Api, Set<String>> scopes)
    {
        a = account;
        this.scopes = scopes;
    }

    /** The scopes granted for the API; empty when none. */
    public Set<String> a(Api api)
    {
        Set<String> granted = scopes.get(api);
        return granted != null ? granted : Collections.<String>emptySet();
    }
}
