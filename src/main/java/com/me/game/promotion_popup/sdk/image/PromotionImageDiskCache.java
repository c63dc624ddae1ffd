/*
 * Looks up an image by URL in a directory of files named by the URL's SHA-256 hash, returning the
 * decoded value from disk when possible and otherwise downloading, decoding and storing the bytes.
 * Callers supply the download and decode steps, so this class only handles files, size limits and
 * eviction. Every successful load ends with a cleanup pass, and load is synchronized so lookups,
 * writes and eviction on one instance never interleave.
 */
package com.me.game.promotion_popup.sdk.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stores promotion image bytes under app-private cache storage.
 * It never caches decoded bitmaps, so only encoded data counts against the byte budget.
 */
public final class PromotionImageDiskCache {
    private final File directory;
    private final int maxFiles;
    private final long maxTotalBytes;
    private final long maxEntryBytes;

    public PromotionImageDiskCache(
            File directory,
            int maxFiles,
            long maxTotalBytes,
            long maxEntryBytes
    ) {
        if (directory == null || maxFiles < 1 || maxTotalBytes < 1 || maxEntryBytes < 1) {
            throw new IllegalArgumentException("Invalid popup image cache limits");
        }
        this.directory = directory;
        this.maxFiles = maxFiles;
        this.maxTotalBytes = maxTotalBytes;
        this.maxEntryBytes = maxEntryBytes;
    }

    public synchronized <T> Result<T> load(
            String url,
            Downloader downloader,
            Decoder<T> decoder
    ) throws IOException {
        ensureDirectory();
        File entry = fileFor(url);
        if (entry.isFile()) {
            try {
                T value = decoder.decode(readBytes(entry, maxEntryBytes));
                if (value != null) {
                    // Touching the modification time on a hit is what makes cleanup's newest-first
                    // order evict the least recently used entries.
                    entry.setLastModified(System.currentTimeMillis());
                    cleanup();
                    return new Result<>(value, true);
                }
            } catch (IOException ignored) {
                // The cache must never prevent downloading a fresh image.
            }
            // A file that is oversized, unreadable or decodes to null is removed and the image is
            // downloaded again; only IOException is absorbed, so other decoder exceptions
            // propagate.
            delete(entry);
        }

        byte[] bytes = downloader.download(url);
        // The same per-entry limit is applied when reading back, so anything stored here can later
        // be read.
        if (bytes == null || bytes.length == 0 || bytes.length > maxEntryBytes) {
            throw new IOException("Promotion image exceeds allowed size or is empty");
        }
        T value = decoder.decode(bytes);
        if (value == null) throw new IOException("Promotion image cannot be decoded");
        // Decoding happens before writing, so bytes that cannot be decoded never reach the disk.
        writeAtomically(entry, bytes);
        cleanup();
        return new Result<>(value, false);
    }

    File fileFor(String url) {
        return new File(directory, cacheKey(url) + ".img");
    }

    /**
     * Produces 64 lowercase hex characters; a null URL is hashed as the empty string, so all null
     * URLs share one entry.
     */
    static String cacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((url == null ? "" : url).getBytes("UTF-8"));
            StringBuilder output = new StringBuilder(digest.length * 2);
            for (byte value : digest) output.append(String.format("%02x", value & 0xFF));
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    static byte[] readBytes(File file, long maxBytes) throws IOException {
        // The length check rejects oversized files before opening them, and the running total
        // checks again in case the file grows during the read.
        if (!file.isFile() || file.length() > maxBytes) {
            throw new IOException("Cached promotion image is invalid");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > maxBytes) throw new IOException("Cached promotion image exceeds limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private void ensureDirectory() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create promotion cache: " + directory);
        }
    }

    private void writeAtomically(File target, byte[] bytes) throws IOException {
        // The temporary name ends in .img.tmp, so cleanup's .img filter never lists it. Bytes are
        // synced before the rename, so the entry only appears once fully written; the finally
        // removes a leftover temp file after a failed write or rename and finds nothing after
        // success.
        File temporary = new File(directory, target.getName() + ".tmp");
        delete(temporary);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.flush();
                output.getFD().sync();
            }
            delete(target);
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot install promotion image cache entry");
            }
        } finally {
            delete(temporary);
        }
    }

    private void cleanup() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null || files.length == 0) return;
        // Newest first, so eviction falls on the oldest files. With limits of 5 files and 20 MiB,
        // entries of 8, 8 and 8 MiB keep the first two (16 MiB) and delete the third because 24
        // exceeds 20; a later 2 MiB file is still kept, since one deletion does not stop the scan.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int kept = 0;
        long retainedBytes = 0;
        for (File file : files) {
            long length = file.length();
            if (kept >= maxFiles || retainedBytes + length > maxTotalBytes) {
                delete(file);
                continue;
            }
            kept++;
            retainedBytes += length;
        }
    }

    private static void delete(File file) {
        if (file.exists()) file.delete();
    }

    public interface Downloader {
        byte[] download(String imageUrl) throws IOException;
    }

    public interface Decoder<T> {
        T decode(byte[] bytes) throws IOException;
    }

    public static final class Result<T> {
        public final T value;
        public final boolean fromCache;

        Result(T value, boolean fromCache) {
            this.value = value;
            this.fromCache = fromCache;
        }
    }
}
