package unnamed;

import javax.microedition.lcdui.Display;

public final class AppContext {
    public static Display display = null;
    public static PrefStore root;
    public static String appName;
    public static String appVersion;

    public static void start(Display display, String appName, String appVersion, ResourceFile resourceFile, PrefStore root, int count, String listPath, boolean usePrefetch) throws Exception {
        AppContext.display = display;
        AppContext.root = root;
        AppContext.appName = appName;
        AppContext.appVersion = appVersion;
        SoundManager2.init(resourceFile, count, listPath, usePrefetch);
        BacklightController.updateBacklightType();
    }

}
