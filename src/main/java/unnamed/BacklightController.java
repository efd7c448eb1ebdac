/*
 * Keeps the screen backlight lit by repeating a vendor-specific light call every 500 ms from a
 * single timer task. detectBacklightType picks the API from the vendor and model in AppContext;
 * updateBacklightType stores the choice and starts the singleton only when an API was found and
 * the "light" setting is on. stop cancels the timer, clears the singleton so that the next
 * getInstance creates a new task and timer, and switches the light off.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

public final class BacklightController extends TimerTask {
    private static BacklightController instance = null;

    /**
     * A cancelled Timer, like a cancelled TimerTask, cannot be scheduled again, which is why stop
     * drops the whole instance.
     */
    public Timer timer = new Timer();

    /** Vendor backlight API in use; 0 means none is available. */
    public static byte backlightType;

    // constructor
    private BacklightController() {
        // The first tick runs at once, then every 500 ms.
        timer.scheduleAtFixedRate(this, 0L, 500L);
    }

    public static BacklightController getInstance() {
        if (instance == null) {
            instance = new BacklightController();
        }
        return instance;
    }

    public static void updateBacklightType() {
        backlightType = detectBacklightType();
        if (backlightType != 0
            && AppContext.root.getBoolean("light", true)) {
            getInstance();
        }
    }

    // tick
    public final void run() {
        setLight(true);
    }

    /**
     * setLight(false) runs after cancel; cancel does not interrupt a tick that is already running.
     */
    public final void stop() {
        this.timer.cancel();
        this.timer = null;
        instance = null;
        setLight(false);
    }

    private static void setLight(final boolean on) {
        // Types 0 and 3 do nothing; detectBacklightType never returns 3.
        switch (backlightType) {
        case 1:
            if (on) {
                Light.setLightOn();
            } else {
                Light.setLightOff();
            }
            break;

        case 2:
            if (on) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
            break;

        case 4:
            if (on) {
                LCDLight.on(268435455);
            } else {
                LCDLight.off();
            }
            break;

        case 5:
            if (on) {
                // The 2000 ms flash is renewed every 500 ms tick, so the light stays on; a
                // duration of 0 ends it.
                AppContext.display.flashBacklight(2000);
            } else {
                AppContext.display.flashBacklight(0);
            }
            break;

        case 0:
        case 3:
        default:
            break;
        }
    }

    /**
     * Nokia models 6600 and 5800 fall past the Nokia branch and match no other vendor, so they get
     * 0. Example: vendor "Nokia", model "6270" gives 5; any other Nokia model gives 2.
     */
    private static byte detectBacklightType() {
        if (AppContext.vendor.equals("Siemens") || AppContext.vendor.equals("Benq-Siemens")) {
            return 1;
        } else if (AppContext.vendor.equals("Nokia") && !AppContext.model.equals("6600")
            && !AppContext.model.equals("5800")) {
            if (AppContext.model.equals("6270")) {
                return 5;
            }
            return 2;
        } else if (AppContext.vendor.equals("Motorola")) {
            return 5;
        } else if (AppContext.vendor.equals("Samsung")) {
            return 4;
        } else if (AppContext.vendor.equals("SonyEricsson")) {
            return 5;
        }
        return 0;
    }
}
