// Stand-in for the Siemens API's Light (no registry serves the Siemens API):
// there is no phone to drive, so it prints what the phone was asked to do.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Siemens Light: on");
    }

    public static void setLightOff() {
        System.out.println("Siemens Light: off");
    }
}
