package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Abstract base class for all game scenes (screens).
 * Each scene receives input events (keys, pointer) and paints itself.
 */
public abstract class   Scene {

 /** Background image drawn behind scene content. */
 public static Image background = null;

 public static void setBackground(Image newBG) {
  background = newBG;
 }
  
 /** Draws the background image at the top-left corner. */
 public static void drawBackground(Graphics g) {
   // setBackground must be called first; drawImage throws on a null image.
   g.drawImage(background, 0,
               0,
							   Graphics.LEFT | Graphics.TOP);
 }
 

 /** Drawing the Scene. */
 abstract public void paint(Graphics g);


 /**
  * The handlers do nothing by default, so scenes override only the events they use.
  */
 public void onShow() { }


 public void onKeyPressed(int key) { }
 public void onKeyRepeated(int key) { }

 /**
  * Receives no key code, since the canvas drops it.
  */
 public void onKeyReleased() { }

 public void onPointerPressed(int x, int y) { }
 public void    onPointerDragged(int x, int y) { }
}
