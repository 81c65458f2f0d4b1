/*
 * Configures the app-wide Glide instance. Images are disk-cached in a glide_cache folder under the
 * app's cache directory, capped at 250 MiB, and no custom components are registered.
 * WeeklyCacheSignature is a cache key for requests, for example through GlideRequest.signature, so
 * that entries cached in one calendar week don't match lookups made in another.
 */
package com.belmera.cloud;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Calendar;

@GlideModule
public final class MoonlightGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        File cacheDir = context.getCacheDir();
        // 250 * 1024 * 1024 is 262,144,000 bytes, which still fits in an int.
        builder.setDiskCache(new DiskLruCacheFactory(cacheDir.getPath(), "glide_cache", 250 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // This is intentionally left blank.
    }

    // Cache signature that changes with the week of the year, so cached entries expire weekly.
    public static class WeeklyCacheSignature implements Key {
        /**
         * Read once, at construction, so an instance keeps its week even when used past a week
         * boundary. Calendar uses the default locale and time zone, so week numbering follows
         * them.
         */
        private final int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds the week into the digest as 4 big-endian bytes; for example, week 7 adds 00 00
            // 00 07.
            messageDigest.update(ByteBuffer.allocate(4).putInt(weekOfYear).array());
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Exact class match, so a subclass instance never equals this one even with the same
            // week.
            if (other != null && getClass() == other.getClass()) {
                WeeklyCacheSignature that = (WeeklyCacheSignature) other;
                if (weekOfYear == that.weekOfYear) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Glide needs equals and hashCode to agree for keys; both depend only on the week
            // number, which has no year, so week 7 of any year yields the same signature.
            return weekOfYear;
        }
    }
}
