// Stand-in for Play services' auth service proxy (obfuscated d): the service interface for a
// binder in another process.
package com.google.android.gms.c.b;

import android.os.IBinder;

public final class d implements c
{
    private final IBinder remote;

    public d(IBinder remote)
    {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }
}
