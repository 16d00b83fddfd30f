// Stand-in for the Siemens API's Vibrator (no registry serves the Siemens API):
// there is no phone to drive, so it prints what the phone was asked to do.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Siemens Vibrator: vibrate " + duration + " ms");
    }
}
