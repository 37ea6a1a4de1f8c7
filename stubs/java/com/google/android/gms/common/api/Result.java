// Stand-in for Play services' Result: an answer of the service, with its status.
package com.google.android.gms.common.api;

public class Result
{
    private final Status status;

    public Result(Status status)
    {
        this.status = status;
    }

    public Status getStatus()
    {
        return status;
    }
}
