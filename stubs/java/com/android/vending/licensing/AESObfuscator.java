// Stand-in for the licence library's obfuscator of the policy's stored answer. The policy's
// stand-in (m) stores nothing, so nothing is obfuscated.
package com.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
