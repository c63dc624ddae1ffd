/*
 * Exercises PromotionImageDiskCache with a fake download that returns the URL's own bytes and
 * records each URL, and a decoder that rejects any content containing "broken". This lets the
 * assertions see which loads hit the network and which files survive. The assertions show that the
 * three numbers passed to the constructor act as an entry limit, a total byte budget and a
 * per-image byte limit.
 */
package com.me.game.promotion_popup.sdk.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PromotionImageDiskCacheTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Download order; a cache hit shows up as a URL missing from this list.
     */
    private final List<String> downloaded = new ArrayList<>();

    private byte[] download(String url) {
        downloaded.add(url);
        return url.getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(byte[] bytes) {
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Null stands for a failed decode, which the cache must treat as a rejected image.
        return value.contains("broken") ? null : value;
    }

    @Test
    public void rejectedImagesAreNeverStoredAndABadEntryIsDownloadedAgain() throws IOException {
        // Allows 5 entries, 1000 bytes in all and 10 bytes per image. "longer-than-10" is 14
        // bytes, so it fails the size limit, while "broken" passes the size limit and fails
        // decoding.
        PromotionImageDiskCache cache = new PromotionImageDiskCache(folder.getRoot(), 5, 1000, 10);
        for (String url : new String[] {"broken", "longer-than-10"}) {
            try {
                cache.load(url, this::download, PromotionImageDiskCacheTest::decode);
                fail(url + " was accepted");
            } catch (IOException expected) {
            }
        }
        // An empty folder shows that neither rejected download left a file behind, not even a
        // partial one.
        assertEquals(0, folder.getRoot().list().length);

        // Plants a corrupt file under a's name. The load must fail to decode it, download again
        // and overwrite it with the single byte 'a'.
        Files.write(cache.fileFor("a").toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        PromotionImageDiskCache.Result<String> result = cache.load("a", this::download, PromotionImageDiskCacheTest::decode);
        assertEquals("a", result.value);
        assertFalse(result.fromCache);
        assertArrayEquals(new byte[] {'a'}, Files.readAllBytes(cache.fileFor("a").toPath()));
    }

    @Test
    public void aHitNeedsNoDownloadAndEvictionDropsTheLeastRecentlyUsed() throws IOException {
        PromotionImageDiskCache cache = new PromotionImageDiskCache(folder.getRoot(), 2, 1000, 100);
        cache.load("a", this::download, PromotionImageDiskCacheTest::decode);
        cache.load("b", this::download, PromotionImageDiskCacheTest::decode);
        // Explicit timestamps make a older than b without depending on real clock resolution
        // between two fast writes.
        cache.fileFor("a").setLastModified(1_000_000L);
        cache.fileFor("b").setLastModified(2_000_000L);

        // This hit must refresh a's recency, so that c's arrival, over the 2-entry limit, evicts b
        // rather than a.
        assertTrue(cache.load("a", this::download, PromotionImageDiskCacheTest::decode).fromCache);
        cache.load("c", this::download, PromotionImageDiskCacheTest::decode);
        assertEquals(List.of("a", "b", "c"), downloaded);
        assertTrue(cache.fileFor("a").isFile());
        assertFalse(cache.fileFor("b").isFile());
        assertTrue(cache.fileFor("c").isFile());

        // With a byte budget of 5, "one" (3 bytes) plus "two" (3 bytes) makes 6. Storing two
        // therefore evicts one, although the entry limit of 5 is far off.
        PromotionImageDiskCache small = new PromotionImageDiskCache(folder.newFolder(), 5, 5, 100);
        small.load("one", this::download, PromotionImageDiskCacheTest::decode);
        small.fileFor("one").setLastModified(1_000_000L);
        small.load("two", this::download, PromotionImageDiskCacheTest::decode);
        assertFalse("over the byte budget", small.fileFor("one").isFile());
        assertTrue(small.fileFor("two").isFile());
    }
}
