package com.sf.flat.video.videocache;

import java.io.File;

/**
 * Told how much of a video the proxy has cached: percentsAvailable 100 once cacheFile is complete.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
