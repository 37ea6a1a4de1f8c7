// Stand-in for the licence library's callback interface, under the name the game's code calls:
// a() allows, a(int) refuses with a reason, b(int) reports an error in the check itself.
package com.android.vending.licensing;

public interface f
{
    void a();

    void a(int reason);

    void b(int errorCode);
}
