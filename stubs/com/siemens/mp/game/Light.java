// Stand-in for the Siemens backlight API com.siemens.mp.game.Light (Siemens phones only; not on
// Maven Central). SiemensLight compiles against it. The host has no backlight: the calls only
// record the state and never throw.
package com.siemens.mp.game;

public class Light {
    static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
