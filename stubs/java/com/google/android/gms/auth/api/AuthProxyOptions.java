// Stand-in for Play services' auth proxy options: the auth client takes none, so the type has no
// members.
package com.google.android.gms.auth.api;

public final class AuthProxyOptions
{
}
