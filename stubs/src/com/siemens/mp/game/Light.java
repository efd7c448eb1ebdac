// Stands in for com.siemens.mp.game.Light (Siemens API), compile time only: the members BacklightController calls.
// The emulated phone is a Motorola, so this is never run; kept out of the jar.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
