/*
 * Holds the fully qualified name of the C2D_MESSAGE permission as a constant.
 */
package net.bralalia.bayaanak;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.bralalia.bayaanak.permission.C2D_MESSAGE";
    }
}
