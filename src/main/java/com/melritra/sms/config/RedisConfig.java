/*
 * Registers the RedisTemplate<String, Object> bean. SmsServiceTest injects it to delete keys and
 * read their TTL.
 */
package com.melritra.sms.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * 键为字符串；值按文本写入，Lua 脚本的参数以文本读取
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Only the key and value serializers are set. Hash keys and hash values fall back to the
        // template's default, which is JDK serialization.
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        // Each value is written as the text its type converts to, so the Integer 5 is stored as
        // "5". Values come back as String rather than their original type.
        redisTemplate.setValueSerializer(new GenericToStringSerializer<>(Object.class));
        return redisTemplate;
    }
}
