// Stand-in for the expansion-file library's ZipResourceFile, with the members FileSystemUtils
// calls: the entry map mHashMap, and ZipEntryRO.getAssetFileDescriptor() for an entry's bytes. It
// reads the zip's central directory; as with the library, only stored (uncompressed) entries can
// be opened.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ZipResourceFile
{
    /** Entries by their name in the zip. */
    public final HashMap<String, ZipEntryRO> mHashMap = new HashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException
    {
        File file = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            long length = raf.length();
            int tail = (int) Math.min(length, 65557);
            byte[] end = new byte[tail];
            raf.seek(length - tail);
            raf.readFully(end);
            ByteBuffer eocd = ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
            int pos = tail - 22;
            while (pos >= 0 && eocd.getInt(pos) != 0x06054b50)
                pos--;
            if (pos < 0)
                throw new IOException("not a zip file: " + zipFileName);
            int count = eocd.getShort(pos + 10) & 0xffff;
            long dirSize = eocd.getInt(pos + 12) & 0xffffffffL;
            long dirOffset = eocd.getInt(pos + 16) & 0xffffffffL;

            byte[] dir = new byte[(int) dirSize];
            raf.seek(dirOffset);
            raf.readFully(dir);
            ByteBuffer cd = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
            int p = 0;
            byte[] local = new byte[30];
            for (int i = 0; i < count; i++)
            {
                if (cd.getInt(p) != 0x02014b50)
                    throw new IOException("bad central directory in " + zipFileName);
                int method = cd.getShort(p + 10) & 0xffff;
                long compressed = cd.getInt(p + 20) & 0xffffffffL;
                long uncompressed = cd.getInt(p + 24) & 0xffffffffL;
                int nameLen = cd.getShort(p + 28) & 0xffff;
                int extraLen = cd.getShort(p + 30) & 0xffff;
                int commentLen = cd.getShort(p + 32) & 0xffff;
                long headerOffset = cd.getInt(p + 42) & 0xffffffffL;
                String name = new String(dir, p + 46, nameLen, StandardCharsets.UTF_8);

                raf.seek(headerOffset);
                raf.readFully(local);
                ByteBuffer lh = ByteBuffer.wrap(local).order(ByteOrder.LITTLE_ENDIAN);
                long dataOffset = headerOffset + 30 + (lh.getShort(26) & 0xffff) + (lh.getShort(28) & 0xffff);

                mHashMap.put(name, new ZipEntryRO(file, method, dataOffset, compressed, uncompressed));
                p += 46 + nameLen + extraLen + commentLen;
            }
        }
    }

    /**
     * This stub's ZipEntryRO offers only getAssetFileDescriptor; the library's also has getters
     * such as getOffset and isUncompressed, which code built against this stub can't call.
     */
    public static final class ZipEntryRO
    {
        final File file;
        final int method;
        final long offset;
        final long compressedLength;
        final long uncompressedLength;

        ZipEntryRO(File file, int method, long offset, long compressedLength, long uncompressedLength)
        {
            this.file = file;
            this.method = method;
            this.offset = offset;
            this.compressedLength = compressedLength;
            this.uncompressedLength = uncompressedLength;
        }

        /** The entry's bytes inside the zip; null for a compressed entry, which can't be mapped. */
        public AssetFileDescriptor getAssetFileDescriptor()
        {
            if (method != 0)
                return null;
            try
            {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, offset, uncompressedLength);
            }
            catch (IOException e)
            {
                return null;
            }
        }
    }
}
