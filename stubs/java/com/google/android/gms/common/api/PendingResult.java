// Stand-in for Play services' PendingResult: the in-memory service has already computed the
// answer; it reaches the callback on the main looper, where the service answers.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    /** The same delivery; the answer is at hand, so no wait is timed out. */
    public void setResultCallback(ResultCallback<? super R> callback, TimeUnit unit)
    {
        setResultCallback(callback);
    }
}
