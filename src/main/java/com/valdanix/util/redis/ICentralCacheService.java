/*
 * Key-value store of objects: existence check, write and typed read.
 */
package com.valdanix.util.redis;

public interface ICentralCacheService {
    boolean containsKey(String key);

    void putObject(String key, Object value);

    <T> T getObject(String key, Class<T> clazz);
}
