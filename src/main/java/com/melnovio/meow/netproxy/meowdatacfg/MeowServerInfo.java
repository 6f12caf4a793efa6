/*
 * Holds one server node as bound by fastjson: each JSONField name maps a "meo_"-prefixed key to a
 * field, with node names in a nested SpNodeNames object that carries an "en" entry. Getters and
 * setters are its only behaviour, and delay is the one field with neither a JSONField name nor a
 * null start.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class MeowServerInfo {

    /**
     * Starts at 10001 until setDelay replaces it; with no JSONField name it is not bound to any
     * meo_ key.
     */
    private Integer delay = 10001;

    public Integer getDelay() {
        return delay;
    }

    public String getEnNodeName() {
        return enNodeName;
    }

    public String getEnSimpleName() {
        return enSimpleName;
    }

    public String getId() {
        return id;
    }

    /**
     * Integer rather than int, so it stays null when the meo_isVip key is absent.
     */
    public Integer getIsVip() {
        return isVip;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public SpNodeNames getNodeNames() {
        return nodeNames;
    }

    @JSONField(name = "meo_id")
    private String id;

    @JSONField(name = "meo_nodeNames")
    private SpNodeNames nodeNames;

    @JSONField(name = "meo_enNodeName")
    private String enNodeName;

    @JSONField(name = "meo_enSimpleName")
    private String enSimpleName;

    @JSONField(name = "meo_nodeIp")
    private String nodeIp;

    @JSONField(name = "meo_isVip")
    private Integer isVip;

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public void setEnNodeName(String enNodeName) {
        this.enNodeName = enNodeName;
    }

    public void setEnSimpleName(String enSimpleName) {
        this.enSimpleName = enSimpleName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsVip(Integer isVip) {
        this.isVip = isVip;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public void setNodeNames(SpNodeNames nodeNames) {
        this.nodeNames = nodeNames;
    }

    /**
     * Only the "en" key is bound here, and this nested class implements Serializable while the
     * outer class does not.
     */
    public static class SpNodeNames implements Serializable {
        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        @JSONField(name = "en")
        private String en;
    }
}
