/*
 * Stand-in for the Nokia UI device control (a device: no registry serves it).
 * It keeps the backlight level it is given; there is no light to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The last level given per light. */
    private static final int[] levels = new int[2];

    public static void setLights(final int num, final int level) {
        levels[num] = level;
    }
}
