package com.melnovio.meow.netproxy.meowdatacfg;

/**
 * Result of an IP lookup; the backend's "data" object is parsed into localInfoFromMain.
 */
public class LocalInfo {
    public LocalInfoFromMain localInfoFromMain;

    public static class LocalInfoFromMain {
        public String ip;
        public String city;
        public String country;
        public String region;
        /**
         * Coordinates stay as the backend's strings; nothing here parses them into numbers.
         */
        public String latitude;
        public String longitude;
    }
}
