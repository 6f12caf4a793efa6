/*
 * Keeps up to 20 Lottie compositions by string key in one shared least-recently-used cache; a null
 * key is ignored on put and finds nothing on get.
 */
package unnamed;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.collection.LruCache;

import com.airbnb.lottie.LottieComposition;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LruResourceCache {
    public static final LruResourceCache INSTANCE = new LruResourceCache();
    /**
     * The capacity of 20 counts entries, since LruCache sizes each entry as 1 unless sizeOf is
     * overridden.
     */
    public final LruCache<String, LottieComposition> cache = new LruCache<>(20);

    @VisibleForTesting
    public LruResourceCache() { }

    public static LruResourceCache getInstance() {
        return INSTANCE;
    }

    public void put(@Nullable String cacheKey, LottieComposition document) {
        // A null key is dropped here rather than passed on, because LruCache rejects null keys
        // with NullPointerException.
        if (cacheKey == null) {
            return;
        }
        this.cache.put(cacheKey, document);
    }

    @Nullable
    public LottieComposition get(@Nullable String cacheKey) {
        if (cacheKey == null) {
            return null;
        }
        return this.cache.get(cacheKey);
    }
}
