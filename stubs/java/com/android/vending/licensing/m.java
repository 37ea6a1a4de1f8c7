// Stand-in for the licence library's policy, under the name the game's code calls. The licence
// server's stand-in (in e) refuses every request, so there is no answer for a policy to keep.
package com.android.vending.licensing;

import android.content.Context;

public class m
{
    public m(Context context, AESObfuscator obfuscator)
    {
    }
}
