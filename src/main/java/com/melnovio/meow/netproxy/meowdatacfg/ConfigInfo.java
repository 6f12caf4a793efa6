/*
 * Fastjson-mapped token with an expiry time, read from the meo_token and meo_expireTime keys; this
 * class does not fix the time unit.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

import com.alibaba.fastjson.annotation.JSONField;

public class ConfigInfo {
    /**
     * Stays 0 when the key is absent from the JSON.
     */
    @JSONField(name = "meo_expireTime")
    private long expireTime;
    @JSONField(name = "meo_token")
    private String token;

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getToken() {
        return token;
    }
}
