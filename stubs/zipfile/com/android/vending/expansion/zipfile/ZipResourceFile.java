/*
 * Replacement for ZipResourceFile of Google's APK expansion zip library, which no Maven registry
 * serves. Only the members MPMP calls: it reads the zip's central directory and hands out a stored
 * (uncompressed) entry as an AssetFileDescriptor over the zip file itself.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int END_SIZE = 22;
    private static final int METHOD_STORED = 0;

    public static final class ZipEntryRO {
        public final String mFileName;
        final int mMethod;
        final long mOffset;
        final long mLength;

        ZipEntryRO(String fileName, int method, long offset, long length) {
            mFileName = fileName;
            mMethod = method;
            mOffset = offset;
            mLength = length;
        }
    }

    private final File mFile;
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<>();

    public ZipResourceFile(String zipPath) throws IOException {
        mFile = new File(zipPath);
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
            // The end record sits at the end of the file, followed only by a comment of at most 64 KiB.
            int tailLength = (int) Math.min(raf.length(), END_SIZE + 0xffff);
            ByteBuffer tail = read(raf, raf.length() - tailLength, tailLength);
            int end = tailLength - END_SIZE;
            while (end >= 0 && tail.getInt(end) != END_SIGNATURE) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + zipPath);
            }
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer central = read(raf, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int i = 0, p = 0; i < count; i++) {
                if (central.getInt(p) != CENTRAL_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipPath);
                }
                int nameLength = central.getShort(p + 28) & 0xffff;
                byte[] name = new byte[nameLength];
                central.get(p + 46, name);
                // The data follows the local header, whose name and extra field lengths may differ
                // from the central directory's.
                long header = central.getInt(p + 42) & 0xffffffffL;
                ByteBuffer lengths = read(raf, header + 26, 4);
                long offset = header + 30 + (lengths.getShort(0) & 0xffff) + (lengths.getShort(2) & 0xffff);
                ZipEntryRO entry = new ZipEntryRO(new String(name, StandardCharsets.UTF_8),
                        central.getShort(p + 10) & 0xffff, offset, central.getInt(p + 20) & 0xffffffffL);
                mEntries.put(entry.mFileName, entry);
                p += 46 + nameLength + (central.getShort(p + 30) & 0xffff) + (central.getShort(p + 32) & 0xffff);
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(position);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A compressed entry has no byte range a player could read, so it is refused like a missing one.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String entryName) throws IOException {
        ZipEntryRO entry = mEntries.get(entryName);
        // In this stub a missing or compressed entry throws FileNotFoundException, unlike the
        // library, which returns null.
        if (entry == null || entry.mMethod != METHOD_STORED) {
            throw new FileNotFoundException(entryName + " is not a stored entry of " + mFile);
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, entry.mOffset, entry.mLength);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }
}
