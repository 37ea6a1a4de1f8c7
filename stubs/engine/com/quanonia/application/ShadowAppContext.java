// Engine stand-in: the natives of AppContext. Each call is recorded in the engine log; answers
// are plain: nativeTranslate gives its argument back (the code then uses its string resources),
// nativeGetWorkingFolder the app's files folder, nativeURLCallback a rule on the URL.
package com.quanonia.application;

import android.view.Surface;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppContext.class)
public class ShadowAppContext
{
    /** nativeURLCallback's answers, as WebManager.NavigationResponse reads them. */
    static final int SKIP = 0, LOAD = 1, CLOSE = 2;

    @Implementation
    protected static void GuestRegistComplete(int result, String data) { Engine.record("GuestRegistComplete", result, data); }

    @Implementation
    protected static void nativeCreateDisplay() { Engine.record("nativeCreateDisplay"); }

    @Implementation
    protected static void nativeCreateGLSurface(Surface surface) { Engine.record("nativeCreateGLSurface", surface); }

    @Implementation
    protected static void nativeDestroyGLSurface() { Engine.record("nativeDestroyGLSurface"); }

    @Implementation
    protected static void nativeEndKarisma() { Engine.record("nativeEndKarisma"); }

    @Implementation
    protected static String nativeGetWorkingFolder()
    {
        Engine.record("nativeGetWorkingFolder");
        return AppContext.mOwnerActivity.getFilesDir().getPath();
    }

    @Implementation
    protected static void nativeInit(String[] args) { Engine.record("nativeInit", (Object) args); }

    @Implementation
    protected static void nativeInitKarisma() { Engine.record("nativeInitKarisma"); }

    @Implementation
    protected static void nativeRenderFrame() { Engine.record("nativeRenderFrame"); }

    @Implementation
    protected static void nativeResize(int width, int height) { Engine.record("nativeResize", width, height); }

    @Implementation
    protected static void nativeSendLogParams(boolean enabled) { Engine.record("nativeSendLogParams", enabled); }

    @Implementation
    protected static String nativeTranslate(String str)
    {
        Engine.record("nativeTranslate", str);
        return str;
    }

    /** krm://close closes the view, other krm:// links are handled by the engine, web pages load. */
    @Implementation
    protected static int nativeURLCallback(int id, String str)
    {
        Engine.record("nativeURLCallback", id, str);
        if (str.equals("krm://close"))
            return CLOSE;
        if (str.startsWith("http://") || str.startsWith("https://"))
            return LOAD;
        return SKIP;
    }

    @Implementation
    protected static void nativeUpdateKarisma() { Engine.record("nativeUpdateKarisma"); }

    @Implementation
    protected static void nativeUpdateSound(short[] samples, int count) { Engine.count("nativeUpdateSound", samples, count); }

    @Implementation
    protected static void nativeUpdateSoundIn(byte[] data, int count) { Engine.count("nativeUpdateSoundIn", data, count); }
}
