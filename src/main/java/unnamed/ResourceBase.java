/*
 * Loads images, tiled sprites and bitmap fonts from a packed resource file under /data/, caches
 * them by key, and passes them to the screen classes' init calls. The constructor opens
 * commonres.irf and loads the logo. loadResources then loads the fonts, the soft-key sprite and
 * the subclass extras, and starts the sound system. The later init methods read fonts and sprites
 * from the cache, so they depend on loadResources having filled it. Subclasses supply the sound
 * count and the extra loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ResourceBase implements AppConstants {
   public String[] startupImageNames = new String[]{"logo", "splash"};
   public ResourceFile resourceFile = null;
   /**
    * Maps keys to an Image, TiledSprite or FontRenderer. Each getter casts to its own type, so a
    * key must hold the type its getter expects.
    */
   public Hashtable cache;
   public Image lastImage = null;

   public ResourceBase() {
      this.cache = new Hashtable();
      // The resource file must exist before the logo load, which reads from it.
      this.ensureResourceFile();
      this.loadImage("logo");
   }

   public final void ensureResourceFile() {
      if(this.resourceFile == null) {
         this.resourceFile = new ResourceFile(dataPath("commonres.irf"));
      }

   }

   // loads an image from the resource file and caches it
   public final Image loadImage(String name) {
      // On IOException nothing is cached, and the returned lastImage is still the image from the
      // previous successful load, or null if there was none.
      try {
         this.lastImage = loadImageByName(this.resourceFile, name);
         this.cache.put(name, this.lastImage);
      } catch (IOException e) {
         ;
      }

      return this.lastImage;
   }

   /**
    * The fonts load first because the sprite and init calls that follow depend on cached entries.
    * A sound-system failure is only logged, but any earlier failure skips the remaining steps.
    */
   public final void loadResources() {
      try {
         this.loadFonts();
         // The soft-key sprite sheet is cut into 10 columns and 1 row.
         this.cache.put("soft", this.loadSprite("soft", 10, 1));
         this.loadExtras();
         GameLoader.loader.log("load sounds...");

         try {
            AppContext.start(GameCanvas2.display, "Motorola", "E2", this.resourceFile, GameMain.instance.settings, this.getSoundCount(), "sound", false);
         } catch (Exception e) {
            DebugLog.addMessage("Can\'t initialize media subsystem!");
         }

      } catch (Exception e) {
         DebugLog.addMessage("loadResources failure..." + e.toString());
      }
   }

   public final void showProgressBar() {
      GameLoader.loader.log("load progress bar...");
      // Uses a fixed 240 by 320 screen and the cached f_mid font and menu_back sprite.
      LoadingScreen.init(240, 320, 120, this.getFrameSet("f_mid"), this.getSprite("menu_back"), 0, 0, 3, 2);
   }

   public void initCustomScreen() {
      GameLoader.loader.log("init CustomScreen...");
      // Every font and sprite passed here comes from the cache, so it must be filled first.
      GameScreen2.init(GameCanvas2.display, this.getSprite("soft"), this.getFrameSet("f_big"), this.getFrameSet("f_mid"), this.getFrameSet("f_small"), this.getFrameSet("f_mid"), 240, 320, 4, 210, 306, -21, -22, -20, 5, 11295539, 14513920, 2189231);
   }

   public void initForms() {
      GameLoader.loader.log("init forms...");
      ListScreen.setColors(2189231, 14513920);
   }

   public void showSplash() {
      GameLoader.loader.log("load splash...");
      CustomList.configure(this.getImage("splash"), this.getSprite("menu_back"), -1);
   }

   public void initPopup() {
      GameLoader.loader.log("init PopupWindow...");
      MessageBubble.init(this.getFrameSet("f_mid"), 240, 320, 13464864, 10847077);
   }

   public static String dataPath(String fileName) {
      // For example, "fonts.res" becomes "/data/fonts.res".
      return "/data/" + fileName;
   }

   // sprite by resourse name from archive
   public final TiledSprite loadSprite(String name, int imagecol, int imagerow) {
      // If the image cannot be read, the sprite is built with a null image.
      Image bigPicture = null;
      try {
         bigPicture = loadImageByName(this.resourceFile, name);
      } catch (IOException e) {
         ;
      }

      return new TiledSprite(bigPicture, imagecol, imagerow);
   }

   // loads the four bitmap fonts
   private void loadFonts() throws IOException {
      // fonts.res holds four fonts back to back, so these puts must stay in the file's order.
      DataInputStream dataIn = new DataInputStream(GameMain.instance.getClass().getResourceAsStream(dataPath("fonts.res")));
      this.cache.put("f_micro", readFont(dataIn));
      this.cache.put("f_mid", readFont(dataIn));
      this.cache.put("f_small", readFont(dataIn));
      this.cache.put("f_big", readFont(dataIn));
      dataIn.close();
   }

   // load image by name and return Image
   public final Image loadImageByName(ResourceFile resFile, String name) throws IOException {
      return loadImageByIndex(resFile, resFile.findIndex(name));
   }

   // load image by index and return Image from archive
   public static Image loadImageByIndex(ResourceFile resFile, int index) throws IOException {
      // find Length by index
      int imageLength = resFile.getLength(index);
      // Reads exactly the entry's stored length of bytes, decodes them, then requests a collection
      // to release the byte buffer.
      Image imgTmp = Image.createImage(readBytes(resFile.openStreamAt(index), imageLength), 0, imageLength);
      System.gc();

      return imgTmp;
   }

   public static Image readImage(DataInputStream s) throws IOException {
      // The format is an int length followed by that many image bytes.
      int imageLength = s.readInt();
      Image imgTmp = Image.createImage(readBytes(s, imageLength), 0, imageLength);
      System.gc();

      return imgTmp;
   }

   /**
    * A single read may return fewer bytes than asked, so the loop keeps reading until the buffer
    * is full.
    */
   private static final byte[] readBytes(DataInputStream in, int length) throws IOException {
      byte[] buffer = new byte[length];
      int read = 0;
      int offset = 0;

      do {
         read = in.read(buffer, offset, length - offset);
         offset += read;
      } while(read >= 0 && offset < buffer.length);

      return buffer;
   }

   private FontRenderer readFont(DataInputStream dataIn) throws IOException {
      FontRenderer font = new FontRenderer();
      // The format is a byte count of glyph sets. Each set has four shorts (first char, last char,
      // rows, columns), one width byte per character, and a length-prefixed image. For example,
      // first 32 and last 126 give 95 widths.
      int glyphSetsCount = dataIn.readByte();
      while(glyphSetsCount-- > 0) {
         short firstChar = dataIn.readShort();
         short lastChar = dataIn.readShort();
         short rows = dataIn.readShort();
         short columns = dataIn.readShort();
         int columnCount;
         int[] widths = new int[columnCount = lastChar - firstChar + 1];
         int i = 0;
         while(columnCount-- > 0) {
             widths[i++] = dataIn.readByte();
         }

         font.addGlyphSet(new ImageFont(readImage(dataIn), widths, firstChar, lastChar, rows, columns));
      }

      return font;
   }

   public final TiledSprite getSprite(String key) {
      TiledSprite sprite;
      if((sprite = (TiledSprite)this.cache.get(key)) != null) {
         // Sprites are copied so each caller gets its own instance, while images and fonts are
         // returned shared.
         return sprite.copy();
      }

      return null;
   }

   public final Image getImage(String key) {
      Image image;
      if((image = (Image)this.cache.get(key)) == null) {
         // A missing image is loaded and cached on demand.
         return this.loadImage(key);
      }

      return image;
   }

   public final FontRenderer getFrameSet(String key) {
      FontRenderer renderer;
      if((renderer = (FontRenderer)this.cache.get(key)) != null) {
         return renderer;
      }

      return null;
   }

   public final void removeCached(String key) {
      this.cache.remove(key);
      System.gc();
   }

   public final void clearCache() {
      this.cache.clear();
      System.gc();
   }

   public abstract int getSoundCount();

   public abstract void loadExtras();
}
