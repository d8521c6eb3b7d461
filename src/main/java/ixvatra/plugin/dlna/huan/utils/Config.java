/*
 * Holds one process-wide mutable flag, isHighFrame, which starts false.
 */
package ixvatra.plugin.dlna.huan.utils;

public class Config {
    public static boolean isHighFrame = false;
}
