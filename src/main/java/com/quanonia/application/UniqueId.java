/*
 * Keeps an id string in a file under a storage root together with device identifiers, and hands
 * the id back only while enough of those identifiers still match the device. Every string is
 * written as a length char followed by bytes XORed with a salt. The file holds a marker, a hex
 * CRC32 of the data part, and then the data part with the id and name/value identifier pairs.
 * GetUniqueId and SetUniqueId choose the storage root once and cache it in a static field. Reading
 * recomputes the checksum and compares the stored identifiers with current values from
 * DeviceManager.
 */
package com.quanonia.application;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.CRC32;

public class UniqueId
{
    /**
     * Each string byte at position i is XORed with salt byte i modulo the salt length on both
     * write and read, so both sides depend on this same value.
     */
    private static String UNIQUEID_SALT = "%6wXCf339M*XAH:i";
    /**
     * Chosen on first use and never rechecked. It stays null when no file is found and external
     * storage is not mounted; GetUniqueId then returns null and SetUniqueId returns false.
     */
    private static File uniqueIdStorage;

    /**
     * Expected layout is a magic string, a checksum string, then the id followed by identifier
     * records. It returns null when the root or file is missing, the magic differs, a read fails,
     * the checksum differs or the identifiers do not match.
     */
    private static String _GetUniqueId(File storageRoot)
    {
        if(storageRoot == null) return null;
        File uidPath;
        try
        {
            uidPath = new File(storageRoot, "/.afterpulse");
            File uidFile = new File(uidPath, "after.bak");
            String uid = null;

            if(!uidFile.exists()) return null;

            FileReader fr = new FileReader(uidFile.getAbsoluteFile());
            BufferedReader fileBuffer = new BufferedReader(fr);

            String magic = ReadString(fileBuffer);
            if(!magic.equals("AFTERPULSE")) return null;

            String checksum = ReadString(fileBuffer);
            // The data part is read with a single read call of at most 1024 chars. The checksum
            // covers only the chars that call returns, while dataBuffer wraps the whole array.
            char[] buffer = new char[1024];
            int length = fileBuffer.read(buffer, 0, 1024);
            CharArrayReader dataBuffer = new CharArrayReader(buffer);
            String bufString = new String(buffer, 0, length);
            CRC32 crc = new CRC32();
            // getBytes uses the platform default charset, just as the write side does when it
            // computes its checksum.
            crc.update(bufString.getBytes());
            uid = ReadString(dataBuffer);
            boolean idsMatch = CheckIds(dataBuffer);

            fileBuffer.close();

            // A data block that no longer matches its checksum is refused like foreign ids.
            if(!idsMatch || !checksum.equals(String.format("%x", crc.getValue()))) return null;

            return uid;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one char as the byte count, then that many chars. For a 16-byte salt, the byte at
     * index 16 is XORed with salt[0] again.
     */
    private static String ReadString(Reader reader) throws IOException
    {
        byte[] salt = UNIQUEID_SALT.getBytes();

        int stringLen = reader.read();
        byte[] stringBuffer = new byte[stringLen];

        for(int i = 0; i < stringLen; i++)
        {
            int readChar = reader.read();
            stringBuffer[i] = (byte)(readChar ^ salt[i % salt.length]);
        }
        return new String(stringBuffer);
    }

    /**
     * Writes the byte count as one char, then each byte XORed with its salt byte. The count takes
     * a single char, so it must fit in one.
     */
    private static void WriteString(Writer writer, String str) throws IOException
    {
        byte[] salt = UNIQUEID_SALT.getBytes();

        byte[] stringBuffer = str.getBytes();
        writer.write(stringBuffer.length);

        for(int i = 0; i < stringBuffer.length; i++)
        {
            writer.write(stringBuffer[i] ^ salt[i % salt.length]);
        }
    }

    public static String GetUniqueId()
    {
        if(uniqueIdStorage == null) _InitUniqueIdStorage();
        return _GetUniqueId(uniqueIdStorage);
    }

    private static boolean _SetUniqueId(File storageRoot, String uid)
    {
        if(storageRoot == null) return false;
        File uidPath = null;
        FileWriter fw;
        CRC32 checksum = new CRC32();

        try
        {
            uidPath = new File(storageRoot, "/.afterpulse");
            if(!uidPath.isDirectory() && !uidPath.mkdirs()) return false;

            File uidFile = new File(uidPath, "after.bak");

            CharArrayWriter dataBuffer = new CharArrayWriter();
            WriteString(dataBuffer, uid);
            WriteIds(dataBuffer);

            fw = new FileWriter(uidFile.getAbsoluteFile());
            BufferedWriter fileBuffer = new BufferedWriter(fw);

            checksum.update(dataBuffer.toString().getBytes());
            WriteString(fileBuffer, "AFTERPULSE");
            WriteString(fileBuffer, String.format("%x", checksum.getValue()));
            dataBuffer.writeTo(fileBuffer);

            fileBuffer.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean SetUniqueId(String uid)
    {
        if(uniqueIdStorage == null) _InitUniqueIdStorage();
        // Only a root equal to the external storage directory is checked for a read-only mount
        // here. A root found under /mnt relies on the write throwing IOException, which returns
        // false.
        if(Environment.getExternalStorageDirectory().equals(uniqueIdStorage))
        {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return false;
        }
        return _SetUniqueId(uniqueIdStorage, uid);
    }

    private static void _InitUniqueIdStorage()
    {
        // look for an existing id file in the entries under /mnt
        File mnt = new File("/mnt");
        File[] entries = mnt.listFiles();
        // listFiles gives null where /mnt is missing or can't be read
        if(entries != null) for(File f : entries)
        {
            // The loop has no break, so when several entries under /mnt hold the file, the last
            // one listed wins.
            File p = new File(f, "/.afterpulse/after.bak");
            if(p.exists())
            {
                uniqueIdStorage = f;
            }
        }
        if(uniqueIdStorage == null)
        {
            // fall back to external storage if it is mounted
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                uniqueIdStorage = Environment.getExternalStorageDirectory();
            }
        }
    }

    /**
     * Writes the count of non-null identifiers as one char, then a name/value pair for each of
     * them in the fixed order of possibleIds. A null identifier is left out entirely.
     */
    private static void WriteIds(Writer writer) throws IOException
    {
        String mac = DeviceManager.GetMACNumber();
        String imei = DeviceManager.GetDeviceInfo(12);
        String serial = DeviceManager.GetDeviceInfo(15);
        String android_id = DeviceManager.GetDeviceInfo(11);

        String[] possibleIds = new String[] { "mac", "imei", "serial", "android_id" };
        String[] ids = new String[] { mac, imei, serial, android_id };

        int idCount = 0;
        for(String id : ids)
        {
            if(id == null) continue;
            idCount++;
        }

        writer.write(idCount);

        for(int i = 0; i < ids.length; i++)
        {
            String id = possibleIds[i];
            String val = ids[i];
            if(val == null) continue;

            WriteString(writer, id);
            WriteString(writer, val);
        }
    }

    /**
     * Fetches the current value for the named identifier in the same way WriteIds did. An unknown
     * name never matches, and a null current value compares as unequal.
     */
    private static boolean _CheckId(String id, String checkedVal)
    {
        String device;

        switch(id)
        {
            case "mac":
                device = DeviceManager.GetMACNumber();
                break;
            case "imei":
                device = DeviceManager.GetDeviceInfo(12);
                break;
            case "serial":
                device = DeviceManager.GetDeviceInfo(15);
                break;
            case "android_id":
                device = DeviceManager.GetDeviceInfo(11);
                break;
            default:
                return false;
        }

        return checkedVal.equals(device);
    }

    /**
     * Counts how many stored pairs still match. For example, with 3 stored and 2 matching but not
     * imei, 2 > 3/2 (which is 1) passes; with 4 stored and 2 matching, 2 > 2 fails; with 0 stored,
     * the check always fails.
     */
    private static boolean CheckIds(Reader reader) throws IOException
    {
        int validIdCount = 0;
        boolean hasImei = false;

        int idCount = reader.read();
        for(int i = 0; i < idCount; i++)
        {
            String id = ReadString(reader);
            String idVal = ReadString(reader);

            if(_CheckId(id, idVal))
            {
                if(id.equals("imei")) hasImei = true;
                validIdCount++;
            }
        }

        // require at least the imei or most ids to be the same
        return hasImei || (validIdCount > (idCount / 2));

    }
}
