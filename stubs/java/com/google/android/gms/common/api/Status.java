// Stand-in for Play services' Status: g is the status code, 0 for success.
package com.google.android.gms.common.api;

public final class Status
{
    public final int g;

    public Status(int code)
    {
        g = code;
    }

    public boolean isSuccess()
    {
        return g == 0;
    }
}
