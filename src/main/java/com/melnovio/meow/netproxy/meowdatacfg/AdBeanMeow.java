/*
 * Fastjson-mapped ad configuration: an ad platform code and a list of AdsInfo entries, each with a
 * name, an id, a position, a type, a show flag and a button status. The JSON keys carry a meo_
 * prefix through JSONField, and the Java field names drop it.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class AdBeanMeow {

    @JSONField(name = "meo_adsPlatform")
    private int adsPlatform;
    /**
     * Stays null when the JSON lacks meo_ads, and getAds returns the stored list itself, so
     * callers should check for null.
     */
    @JSONField(name = "meo_ads")
    private List<AdsInfo> ads;

    public void setAdsPlatform(int adsPlatform) {
        this.adsPlatform = adsPlatform;
    }

    public void setAds(List<AdsInfo> ads) {
        this.ads = ads;
    }

    public int getAdsPlatform() {
        return adsPlatform;
    }

    public List<AdsInfo> getAds() {
        return ads;
    }

    /**
     * Static, so fastjson can create each entry without an outer AdBeanMeow instance.
     */
    public static class AdsInfo {
        @JSONField(name = "meo_adsName")
        private String adsName;
        @JSONField(name = "meo_adsId")
        private String adsId;
        @JSONField(name = "meo_adsPosition")
        private int adsPosition;
        @JSONField(name = "meo_adsType")
        private int adsType;
        /**
         * Stored as an int, not a boolean; this class does not define which values mean shown.
         */
        @JSONField(name = "meo_isShow")
        private int isShow;
        @JSONField(name = "meo_adButtonStatus")
        private int adButtonStatus;

        public int getAdButtonStatus() {
            return adButtonStatus;
        }

        public String getAdsId() {
            return adsId;
        }

        public String getAdsName() {
            return adsName;
        }

        public int getAdsPosition() {
            return adsPosition;
        }

        public int getAdsType() {
            return adsType;
        }

        public int getIsShow() {
            return isShow;
        }

        public void setAdButtonStatus(int adButtonStatus) {
            this.adButtonStatus = adButtonStatus;
        }

        public void setAdsId(String adsId) {
            this.adsId = adsId;
        }

        public void setAdsName(String adsName) {
            this.adsName = adsName;
        }

        public void setAdsPosition(int adsPosition) {
            this.adsPosition = adsPosition;
        }

        public void setAdsType(int adsType) {
            this.adsType = adsType;
        }

        public void setIsShow(int isShow) {
            this.isShow = isShow;
        }
    }
}
