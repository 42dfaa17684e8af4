/*
 * Switches the backlight through the Siemens Light class: activate and turnOn both set it on, and
 * restore sets it off.
 */
package tallavex;

import com.siemens.mp.game.Light;

/**
 * Siemens backlight. A class of its own, so the Siemens type is loaded only after the caller's
 * Class.forName("com.siemens.mp.game.Light") probe has succeeded.
 */
public class SiemensLight {
    static void activate() {
        Light.setLightOn();
    }

    static void turnOn() {
        Light.setLightOn();
    }

    static void restore() {
        Light.setLightOff();
    }
}
