/*
 * A full-screen canvas that passes paint, show, key and pointer events to the Scene in its scene
 * field, and ignores them while that field is null. The static show() either puts a Scene on the
 * canvas and brings the canvas to the front, or displays another Displayable. In both cases it
 * records the choice in savedDisplayable, so setScreenVisible(false) can restore it after
 * suspend(). show() and refresh() work on the instance stored by the constructor, and show() needs
 * display to be set first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Full screen canvas that forwards its events to the current Scene. */
public final class   GameCanvas2 extends Canvas {
    public Scene scene = null;

    public final void showNotify() {
        if (scene != null)
            scene.onShow();
    }
    public final void hideNotify() {
    }

    /**
     * keyPressed and paint both synchronize on the canvas, so a key handler never runs while a
     * scene is painting.
     */
    public synchronized final void keyPressed(int key) {
        if (scene != null)
            scene.onKeyPressed(key);
    }

    public final void keyReleased(int key) {
        // The key code is not passed on; scenes only learn that some key was released.
        if (scene != null)
            scene.onKeyReleased();
    }

    public final void keyRepeated(int key) {
        if (scene != null)
            scene.onKeyRepeated(key);
    }

 public final void pointerPressed(int x, int y) {
  if (scene != null)
            scene.onPointerPressed(x, y);
 }

 public final void pointerReleased(int x, int y) {
 }
 public final void pointerDragged(int x, int y) {
  if (scene != null)
            scene.onPointerDragged(x, y);
 }

 public synchronized final void paint(Graphics g) {
  if (scene != null)
            scene.paint(g);
 }

 public static GameCanvas2 instance = null;
 public static Display display = null;//shared display
 public static Displayable savedDisplayable;
 
 public GameCanvas2(){
  super.setFullScreenMode(true);

  TiledSprite.setClip(240, 320);
  
  instance = this;
 }
 
 public final boolean isActiveScene(Scene s) {
  if (this.isShown() && scene == s)
   return true;
  return false;
 }

 public static void show(Object o) {
  if (o instanceof Scene) {
		// The canvas itself becomes the saved screen, so a restore after suspend brings back the
		// scene.
		savedDisplayable = GameCanvas2.instance;
   GameCanvas2.instance.scene = (Scene) o;

   // setCurrent is skipped when the canvas is already showing; the repaint below still redraws the
   // new scene.
   if ( display.getCurrent() != GameCanvas2.instance )
    display.setCurrent(GameCanvas2.instance);
  } else {
   savedDisplayable = (Displayable) o;
   display.setCurrent((Displayable) o);
  }
  
  instance.repaint();
 }

 public static boolean switchedAway = false;
 
 public final void suspend() {
  switchedAway = true;
  setScreenVisible(true);
 }

 /**
  * true calls setCurrent(null), the MIDP request to move the application to the background. false
  * restores savedDisplayable, but only after suspend() has set switchedAway, and only once per
  * suspend.
  */
 public static void setScreenVisible(boolean hide) {
  if(hide) {
   display.setCurrent(null);
  } else {
   if(!switchedAway) return;
   switchedAway = false;
   display.setCurrent(savedDisplayable);
 }
}

 public final void refresh() {
  	  // Runs the game screen's onEnter first, when one exists, then repaints.
  	  if (GameMain.instance.gameScreen != null) {
   GameMain.instance.gameScreen.onEnter();
  }
 	this.repaint();
 }

}
