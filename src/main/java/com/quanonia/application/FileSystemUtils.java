/*
 * Finds where the app keeps its files and opens its bundled resources. The external storage root
 * is the primary storage if an app data folder exists or can be made there, else the first vold
 * mount from the mount command that passes the same test, else the primary storage anyway; the app
 * path is built on that root. Resources are looked up in the main expansion OBB first and the APK
 * assets second, and APK entry CRCs are read from the installed package file. Answers are memoized
 * in static fields for the life of the process, and every lookup goes through
 * AppContext.mOwnerActivity, so it must be set before any call.
 */
package com.quanonia.application;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileSystemUtils
{
    /**
     * An empty string means not computed yet; once set, GetAppPath returns it unchanged.
     */
    private static String appPath = "";
    /**
     * Same rule: empty until GetExternalStorageDirectory picks a root, then fixed.
     */
    private static String extStorageDirectory = "";
    /**
     * Roots where the app data folder was found or created; failed roots are not stored, so they
     * are checked again on each call.
     */
    private static HashSet<String> sdCache;
    /**
     * Memoized isResourceInsideApk answers, stored as the strings "true" and "false".
     */
    private static Map<String, String> resourceInsideApk;
    /**
     * Only found entries are stored; a miss is rescanned on every call.
     */
    private static Map<String, String> APKEntryCRC;

    /**
     * Returns the entry's CRC-32 as lowercase hex with no leading zeros, so a CRC of 0x00AB12CD
     * gives "ab12cd"; returns "" when the entry is absent, the package is not listed or the APK
     * cannot be read.
     */
    public static String GetAPKEntryCRC(final String path) {
        if (APKEntryCRC == null)
            APKEntryCRC = new HashMap<String, String>();

        if (APKEntryCRC.containsKey(path))
            return APKEntryCRC.get(path);

        // find apk path
        String apkPath = null;
        PackageManager pm = AppContext.mOwnerActivity.getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);
        // Takes sourceDir from this package's entry in the installed list. apkPath stays null if
        // the package is not listed.
        for (ApplicationInfo info : applications) {
            if (info.packageName.equals(AppContext.mOwnerActivity.getApplicationContext().getPackageName())) {
                apkPath = info.sourceDir;
                break;
            }
        }

        if (apkPath != null) {
            // try-with-resources closes the APK zip on the early return as well as on errors.
            try (ZipFile apk = new ZipFile(apkPath)) {
                final Enumeration<? extends ZipEntry> entries = apk.entries();
                while (entries.hasMoreElements())
                {
                    final ZipEntry entry = entries.nextElement();
                    final String name = entry.getName();
                    String crc = String.format("%x", entry.getCrc());
                    // The match is exact and case-sensitive against the full zip entry name, for
                    // example "assets/a.png".
                    if (name.equals(path)) {
                        APKEntryCRC.put(path, crc);
                        return crc;
                    }
                }
            }
            catch (final IOException ex) {
            }
        }

        return "";
    }

    /**
     * Returns the cache directory with a trailing slash, or "" when getCacheDir gives null.
     */
    public static final String GetAppCachePath() {
        File tmpFolder = AppContext.mOwnerActivity.getCacheDir();
        if (tmpFolder != null)
            return tmpFolder.toString() + "/";

        return "";
    }

    public static String GetAppPath() {
        if (appPath.compareTo("") == 0) {
            // Built from the storage root, so the first call here also fixes extStorageDirectory.
            appPath = GetExternalStorageDirectory() + "/Android/data/" + AppContext.mOwnerActivity.getApplicationContext().getPackageName() + "/";
        }
        return appPath;
    }

    static String GetExternalStorageDirectory() {
        if (extStorageDirectory.compareTo("") != 0) {
            return extStorageDirectory;
        }

        String primaryStorage = Environment.getExternalStorageDirectory().getPath();
        // IsSdCard may create the app data folder here as a side effect.
        if (IsSdCard(primaryStorage)) {
            extStorageDirectory = primaryStorage;
            return primaryStorage;
        }

        // Spawns the mount command; reached only when the primary storage fails the check.
        HashSet<String> mountedDevices = getMounts();
        for (String device : mountedDevices) {
            if (IsSdCard(device)) {
                extStorageDirectory = device;
                return device;
            }
        }

        // The fallback is cached too, so later calls do not scan the mounts again even if a card
        // appears.
        extStorageDirectory = primaryStorage;
        return primaryStorage;
    }

    public static KrmDate GetFileDate(String file) {
        File f = new File(file);
        // File.lastModified gives 0 for a missing file, so such a file yields a date at the 1970
        // epoch in the local time zone.
        Date date = new Date(f.lastModified());

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        KrmDate dt = new KrmDate();

        // year counts from 1900 and month is 0-based: March 2021 gives year 121, month 2.
        dt.year = cal.get(Calendar.YEAR) - 1900;
        dt.month = cal.get(Calendar.MONTH);
        dt.day = cal.get(Calendar.DAY_OF_MONTH);
        dt.hour = cal.get(Calendar.HOUR_OF_DAY);
        dt.minute = cal.get(Calendar.MINUTE);
        dt.second = cal.get(Calendar.SECOND);

        return dt;
    }

    /**
     * A root counts when <root>/android/data/<package> is already a directory or mkdirs can create
     * it.
     */
    private static boolean IsSdCard(String dir) {
        if (sdCache == null) {
            sdCache = new HashSet<String>();
        }
        if (sdCache.contains(dir)) {
            return true;
        } else {
            String dataDir = dir + "/android/data/" + AppContext.mOwnerActivity.getApplicationContext().getPackageName();
            File f = new File(dataDir);
            if ((f.exists() && f.isDirectory()) || f.mkdirs()) {
                sdCache.add(dir);
                return true;
            }
            return false;
        }
    }

    /**
     * status is 1 when neither the expansion file nor the APK has the resource, and 0 with
     * descriptor, offset and length filled in otherwise.
     */
    public static RawResource OpenResource(String path) {
        AssetFileDescriptor fileDescriptor = _FindAssetInExpansion(path);
        if (fileDescriptor == null)
            fileDescriptor = _FindAssetInApk(path);

        RawResource resource = new RawResource();
        if (fileDescriptor == null) {
            resource.status = 1;
            return resource;
        }

        resource.status = 0;
        // An asset descriptor covers a slice of a larger file, so readers must seek to offset and
        // read len bytes rather than the whole descriptor.
        resource.len = fileDescriptor.getLength();
        resource.offset = fileDescriptor.getStartOffset();
        resource.jfd = fileDescriptor.getFileDescriptor();
        return resource;
    }

    /**
     * Matches only the last path segment, case-insensitively, as a prefix of names in the assets
     * root: "sounds/Click.ogg" can return "click.ogg" or "click.ogg2", whichever the listing gives
     * first.
     */
    private static AssetFileDescriptor _FindAssetInApk(String assetName) {
        try {
            AssetManager am = AppContext.mOwnerActivity.getApplicationContext().getAssets();
            // Lists only the top level of the assets folder; subfolders are not searched.
            String[] list = am.list("");
            String[] chunks = assetName.split("/");
            if (chunks.length > 0) {
                String requiredAssetName = chunks[chunks.length-1].toLowerCase();
                for (String item : list) {
                    if (item.toLowerCase().startsWith(requiredAssetName)) {
                        // An IOException from list or openFd ends the search with null instead of
                        // trying later names.
                        return am.openFd(item);
                    }
                }
            }
        }
        catch (IOException ex) {
        }
        return null;
    }

    private static AssetFileDescriptor _FindAssetInExpansion(String assetName) {
        try {
            String packageName = AppContext.mOwnerActivity.getPackageName();
            // Path of the main expansion file on primary storage, versioned by
            // BuildConfig.OBB_VERSION_CODE.
            String expansionFileName = Environment.getExternalStorageDirectory().getPath()+"/Android/obb/"+packageName+"/main."+BuildConfig.OBB_VERSION_CODE+"."+packageName+".obb";
            // Entries are keyed by bare file name, so "data/a.pak" looks up "a.pak".
            String zipFileName = new File(assetName).getName();

            // The OBB is opened anew on every lookup; a missing or unreadable file throws
            // IOException and yields null.
            ZipResourceFile resourceFile = new ZipResourceFile(expansionFileName);
            ZipResourceFile.ZipEntryRO entry = resourceFile.mHashMap.get(zipFileName);
            if (entry == null)
                return null;

            return entry.getAssetFileDescriptor();
        }
        catch (IOException ex) {
        }
        return null;
    }

    /**
     * Collects mount points from the output of the mount command; if the command fails, the output
     * stays empty and so does the returned set.
     */
    private static HashSet<String> getMounts() {
        HashSet<String> devicesCache = new HashSet<String>();
        String mountoutput = "";
        try {
            Process process =  (new ProcessBuilder()).command(new String[]{"mount"}).redirectErrorStream(true).start();
            // Waits for the command to exit before reading any of its output.
            process.waitFor();
            InputStream inStream = process.getInputStream();
            byte[] buffer =  new byte[1024];
            int read = 0;
            while((read = inStream.read(buffer)) != -1){
                String s = new String(buffer, 0, read);
                mountoutput += s;
            }
            inStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String []lines = mountoutput.split("\n");
        for (String line : lines) {
            // Skips lines mentioning asec, then keeps read-write vold mounts of vfat, ntfs, exfat,
            // fat32, ext3 or ext4, matched case-insensitively.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
					String[] w = line.split(" ");
					for (String word : w) {
						// Keeps each absolute-path word that is not the vold device, so
						// "/dev/block/vold/179:1 /mnt/extsd vfat rw" adds only "/mnt/extsd".
						if (word.startsWith("/") && !word.toLowerCase(Locale.US).contains("vold"))
							devicesCache.add(word);
					}
				}
			}
		}

        return devicesCache;
    }

    /**
     * Both outcomes are cached, so a resource that appears later is still reported absent.
     */
    public static boolean isResourceInsideApk(String resourceName) {
        if (resourceInsideApk == null)
            resourceInsideApk = new HashMap<String, String>();

        if (resourceInsideApk.containsKey(resourceName)) {
            return resourceInsideApk.get(resourceName).compareTo("true") == 0;
        }
        else {
            // Checks APK assets before the expansion file, the reverse of OpenResource; a hit in
            // either counts.
            if (_FindAssetInApk(resourceName) != null || _FindAssetInExpansion(resourceName) != null) {
                resourceInsideApk.put(resourceName, "true");
                return true;
            }
            else {
                resourceInsideApk.put(resourceName, "false");
                return false;
            }
        }
    }
}
