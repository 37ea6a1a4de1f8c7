// Stand-in for Google+'s API entry point: b and c, the plus API and its scope a client may ask for.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus
{
    public static final Api b = new Api();
    public static final Api c = new Api();

    private Plus() {}
}
