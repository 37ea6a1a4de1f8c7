// Stand-in for Play services' auth service interface (obfuscated c, descriptor
// com.google.android.gms.auth.api.internal.IAuthService): the client's view of the service.
package com.google.android.gms.c.b;

import android.os.IInterface;

public interface c extends IInterface
{
}
