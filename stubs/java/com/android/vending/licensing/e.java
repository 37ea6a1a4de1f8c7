// Stand-in for the licence library's checker, under the name the game's code calls, and for the
// licence server it asks: the server's stand-in refuses every request, so each check answers
// "not licensed" through f.a(int). No key, setting or policy lets a check pass.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class e
{
    /** The server's answer to every request: this copy is not licensed. */
    public static final int NOT_LICENSED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mEnded;

    public e(Context context, m policy, String publicKey)
    {
    }

    /**
     * Asks the server. Its answer arrives later on the main thread, as the service's reply would;
     * after a() it is dropped.
     */
    public void a(final f callback)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mEnded)
                    callback.a(NOT_LICENSED);
            }
        });
    }

    /** Ends the checker, as the game does when an activity is destroyed. */
    public void a()
    {
        mEnded = true;
    }
}
