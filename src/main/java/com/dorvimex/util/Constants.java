package com.dorvimex.util;

/**
 * Values shared across the app.
 */
public class Constants {

    /**
     * Base address of the app's server, without a trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("dorvimex.server", "http://203.0.113.10:8090");

    /**
     * Statistics action names, by the index VideoService passes: play, remove, undo remove,
     * upload, download.
     */
    public static final String[] ACTION_VALUES = {"play", "remove", "undoRemove", "upload", "download"};

    public enum NewsCompanies {
        ATP_WORLD_TOUR,
        REFT
    }
}
