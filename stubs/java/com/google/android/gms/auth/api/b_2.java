// Stand-in for Play services' auth API holder (obfuscated b_2): a is the auth proxy API, whose
// granted scopes the auth client asks its settings for.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.Api;

public final class b_2
{
    public static final Api a = new Api();

    private b_2() {}
}
