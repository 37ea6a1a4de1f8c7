// Stand-in for Play services' auth API holder: PROXY_API is the auth proxy API, whose granted
// scopes the auth client asks its settings for.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.Api;

public final class Auth
{
    public static final Api PROXY_API = new Api();

    private Auth() {}
}
