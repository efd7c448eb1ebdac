// Stands in for com.samsung.util.LCDLight (Samsung API), compile time only: the members BacklightController calls.
// The emulated phone is a Motorola, so this is never run; kept out of the jar.
package com.samsung.util;

public class LCDLight {
    public static void on(int duration) {
    }

    public static void off() {
    }
}
