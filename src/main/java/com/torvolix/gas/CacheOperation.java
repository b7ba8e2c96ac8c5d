package com.torvolix.gas;

/**
 * Marks AudioCacheService as the cache's operations. The screens only keep a field of this type.
 */
public interface CacheOperation {
}
