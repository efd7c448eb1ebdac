/*
 * Supplies game-specific resources and layout values to the ResourceBase startup steps. It opens
 * /data/res.irf, loads the splash image and caches the named sprites. It then passes frame sets,
 * screen size, offsets and colours to GameScreen2, ListScreen, CustomList and MessageBubble. Each
 * step logs its progress through GameLoader.loader.
 */
package unnamed;

public final class GameInitializer extends ResourceBase {

    public final int getSoundCount() {
        return 1;
    }

    public final void initCustomScreen() {
        GameLoader.loader.log("init CustomScreen...");
        // 240 and 320 match the size also given to MessageBubble.init, and the f_mid frame set is
        // passed twice.
        GameScreen2.init(
                GameCanvas2.display,
                getSprite("soft"),
                getFrameSet("f_big"), getFrameSet("f_mid"), getFrameSet("f_small"),
                getFrameSet("f_mid"),
                240, 320, 4, 0xd2, 0x132, -21, -22, -20, 5,
                0x414041, 0xFFFFFF, 0xCD7520);
    }

    public final void initForms() {
        GameLoader.loader.log("init forms...");
        // Sets the colours that every ListScreen shares: the highlight fill and the frame border.
        ListScreen.setColors(0xA48162, 0xCD7520);
    }

    public final void showSplash() {
        GameLoader.loader.log("load splash...");
        CustomList.configure(getImage("splash"), getSprite("menu_back"), 2);
    }

    public final void initPopup() {
        GameLoader.loader.log("init PopupWindow...");
        MessageBubble.init(getFrameSet("f_mid"), 240, 320, 0xCD7520, 0xA58365);
    }

    public final void loadExtras() {
        GameLoader.loader.log("load game res file...");
        // Replaces the inherited resourceFile, so the image and sprite loads below read from this
        // file.
        resourceFile = new ResourceFile("/data/res.irf");
        GameLoader.loader.log("load splash...");
        loadImage("splash");
        loadFonts();
    }

    private void loadFonts() {
        GameLoader.loader.log("load sprites...");
        // Each sprite is stored in the cache under the same name it is loaded by.
        cache.put("menu_back", loadSprite("menu_back", 1, 3));
        cache.put("table_back", loadSprite("table_back", 1, 1));
        cache.put("hints", loadSprite("hints", 2, 1));
        cache.put("markers", loadSprite("markers", 3, 1));
        cache.put("pieces", loadSprite("pieces", 6, 2));
    }

}
