/*
 * Implements the cache on Redis string values, writing objects as fastjson JSON text and parsing
 * them back into the requested class.
 */
package com.valdanix.util.redis;

import com.alibaba.fastjson.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * The central cache in Redis; values are kept as JSON.
 */
@Service
public class CentralCacheServiceImpl implements ICentralCacheService {
    @Autowired
    private StringRedisTemplate redisTemplate;

    @Override
    public boolean containsKey(String key) {
        // hasKey returns a boxed Boolean, so comparing with Boolean.TRUE gives false for a null
        // result instead of failing on unboxing.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    @Override
    public void putObject(String key, Object value) {
        redisTemplate.opsForValue().set(key, JSON.toJSONString(value));
    }

    @Override
    public <T> T getObject(String key, Class<T> clazz) {
        return JSON.parseObject(redisTemplate.opsForValue().get(key), clazz);
    }
}
