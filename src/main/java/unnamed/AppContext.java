/*
 * Keeps process-wide static handles to the display, the root preference store and the device
 * vendor and model strings. start records them, then initialises SoundManager2 with the resource
 * file, count, list path and prefetch flag, and updates the backlight type.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class AppContext {
    public static Display display = null;
    public static PrefStore root;
    public static String vendor;
    public static String model;

    public static void start(Display display, String vendor, String model, ResourceFile resourceFile, PrefStore root, int count, String listPath, boolean usePrefetch) throws Exception {
        AppContext.display = display;
        AppContext.root = root;
        AppContext.vendor = vendor;
        AppContext.model = model;
        SoundManager2.init(resourceFile, count, listPath, usePrefetch);
        BacklightController.updateBacklightType();
    }

}
