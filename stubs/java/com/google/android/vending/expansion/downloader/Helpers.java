// Stand-in for the expansion-file downloader library's Helpers, with the one call that
// KrmListeners.ObbDoesFileExist reaches by reflection.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    /**
     * Looks in the folder the store puts expansion files in, the one FileSystemUtils reads. A size
     * of -1 accepts any size; a file of another size is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName(), fileName);
        if (!file.exists())
            return false;
        if (fileSize == -1 || file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }
}
