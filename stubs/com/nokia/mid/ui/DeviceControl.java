// Stand-in for the Nokia UI API's DeviceControl (no registry serves the Nokia UI API):
// there is no phone to drive, so it prints what the phone was asked to do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("Nokia DeviceControl: vibrate " + duration + " ms at " + frequency);
    }

    public static void setLights(int light, int level) {
        System.out.println("Nokia DeviceControl: lights " + light + " at " + level + "%");
    }
}
