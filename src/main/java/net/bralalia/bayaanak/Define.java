package net.bralalia.bayaanak;

public class Define {

    public static final boolean DEBUG = false;
    public static final String VERSION = "209";
    public static final String HEADVERSION = "1.2";
    // The API server; the property points the app at another one, such as stubs/ApiServer
    public static final String SERVER = System.getProperty("bayaanak.server", "https://203.0.113.10");
}
