/*
 * Thin static wrapper over Hutool's JSONUtil that turns objects into JSON text and JSON text back
 * into beans.
 */
package com.melritra.sms.util;

import cn.hutool.json.JSONUtil;

/**
 * JSON 工具，未知字段忽略
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return JSONUtil.toJsonStr(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSONUtil.toBean(json, clazz);
    }
}
