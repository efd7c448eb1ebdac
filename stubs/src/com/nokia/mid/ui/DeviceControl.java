// Stands in for com.nokia.mid.ui.DeviceControl (Nokia UI API), compile time only: the member BacklightController
// calls. The emulated phone is a Motorola, so this is never run; kept out of the jar.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
