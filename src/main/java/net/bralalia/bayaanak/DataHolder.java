/*
 * Process-wide static holders: archive text and two demo state flags.
 */
package net.bralalia.bayaanak;

public final class DataHolder {
    public static String ArchiveData = "";
    public static boolean DemoFinished = false;
    public static boolean DemoActivated = false;
}
