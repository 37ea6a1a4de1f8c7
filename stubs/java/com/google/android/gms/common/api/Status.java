// Stand-in for Play services' Status: the status code, 0 for success.
package com.google.android.gms.common.api;

public final class Status
{
    private final int statusCode;

    public Status(int code)
    {
        statusCode = code;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public boolean isSuccess()
    {
        return statusCode == 0;
    }
}
