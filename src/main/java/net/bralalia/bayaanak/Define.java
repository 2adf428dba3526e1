package net.bralalia.bayaanak;

public class Define {

    public static final boolean DEBUG = false;
    public static final String VERSION = "209";
    public static final String HEADVERSION = "1.2";
}
