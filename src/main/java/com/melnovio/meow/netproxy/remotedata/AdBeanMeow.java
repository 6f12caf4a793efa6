/*
 * Maps an ad configuration payload onto plain Java objects through fastjson. The top level holds a
 * list of AdsInfo entries under meo_ads and an int under meo_adsPlatform, and each AdsInfo binds
 * six "meo_"-prefixed keys to its fields. Only getters and setters are present; the int fields are
 * primitives, so any such key absent from the JSON leaves its field at 0.
 */
package com.melnovio.meow.netproxy.remotedata;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class AdBeanMeow {

    /**
     * Null when meo_ads is missing from the JSON, since the field has no starting value.
     */
    public List<AdsInfo> getAds() {
        return ads;
    }

    public int getAdsPlatform() {
        return adsPlatform;
    }

    @JSONField(name = "meo_ads")
    private List<AdsInfo> ads;

    @JSONField(name = "meo_adsPlatform")
    private int adsPlatform;

    public void setAds(List<AdsInfo> ads) {
        this.ads = ads;
    }

    public void setAdsPlatform(int adsPlatform) {
        this.adsPlatform = adsPlatform;
    }

    /**
     * One ad entry, filled by fastjson through the setters below using the JSONField names rather
     * than the Java field names.
     */
    public static class AdsInfo {
        public int getAdButtonStatus() {
            return adButtonStatus;
        }

        /**
         * adsId and adsName are Strings and stay null when their keys are absent, unlike the int
         * fields.
         */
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

        @JSONField(name = "meo_adsPosition")
        private int adsPosition;

        @JSONField(name = "meo_adButtonStatus")
        private int adButtonStatus;

        @JSONField(name = "meo_adsId")
        private String adsId;

        @JSONField(name = "meo_adsName")
        private String adsName;

        @JSONField(name = "meo_adsType")
        private int adsType;

        @JSONField(name = "meo_isShow")
        private int isShow;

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
