// Stand-in for the device's shared storage, where Robolectric gives an app no obb folder (its
// getObbDirs is empty, so getObbDir is null): here it is <external storage>/Android/obb/<package>,
// the folder where the store puts the expansion file. The rest is Robolectric's own ContextImpl.
package com.quanonia.engine;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceStorage extends ShadowContextImpl
{
    @RealObject
    private Context realContext;

    @Implementation
    protected File[] getObbDirs()
    {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + realContext.getPackageName());
        folder.mkdirs();
        return new File[] {folder};
    }
}
