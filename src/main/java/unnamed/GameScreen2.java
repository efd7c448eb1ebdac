/*
 * Abstract base for menu-like screens that hold a list of text or image items, a title and up to
 * two soft-key commands. Static init must run first: it stores the display, fonts, screen size,
 * key codes and colours shared by every screen, and the constructor already reads screenWidth and
 * screenHeight. Key, repeat and drag events are turned into onCommand and onCommandKey calls that
 * subclasses implement, and changes to title, items or commands end in refresh so the subclass can
 * redraw. The mark fields are static, so showMark and hideMark affect all screens at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 extends Scene {
    
    public static boolean markShown = false;
    /**
     * Default soft-key and fire key codes, replaced by the values passed to init.
     */
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;
    public static int fireKey = -5;

    public static int markFrame;
    public static int markX = 4;
    public static int markY = 4;

    public static int screenWidth;
    public static int screenHeight;

    public static FontRenderer titleFont = null;
    public static FontRenderer menuS = null;
    public static FontRenderer menuT = null;
    public static FontRenderer menuU = null;

    public static int menuSizeR;
    public static int menuSizeS;
    public static int menuSizeT;

    public static int leftKeyX;

    public static int rightKeyX;
    public static int softKeyY;
    public static int rightMargin;
    public static int backgroundColor;
    public static int trackColor;
    public static int thumbColor;

    public int topMargin;
    public int bottomMargin;
    public int lineHeight;

    /**
     * Off-screen image of the full screen size, created only when the canvas is not
     * double-buffered; otherwise it stays null.
     */
    public Image buffer = null;
    public static TiledSprite softKey = null;
    public static Display display = null;


    public String title;
    public Vector items;
    public int leftKeyFrame;
    public int selectedOffset;
    public int scrollOffset;

    public int rows;
    public int columns;

    public Command leftCommand = null;
    public Command rightCommand = null;
    public int rightKeyFrame;


    public GameScreen2(String title) {
        super();
        this.items = new Vector();
        scrollOffset = 0;
        // GameCanvas2.instance must exist and init must have set the screen size before any screen
        // is built.
        if(!GameCanvas2.instance.isDoubleBuffered())
            buffer = Image.createImage(screenWidth, screenHeight);
        setTitle(title);
    }

    public static void init(Display display, TiledSprite softKey, 
            FontRenderer baseFont, FontRenderer secondFont, 
            FontRenderer middleFont, FontRenderer thirdFont, 
            int w, int h, int leftKeyX, 
            int rightKeyX, int softKeyY, 
            int sLkey, int sRKey, int fKey,  
            int rightMargin, int backgroundColor, int trackColor, int thumbColor) {
        GameScreen2.display = display;
        GameScreen2.softKey = softKey;
        titleFont = baseFont;
        menuS = secondFont;
        menuT = middleFont;
        menuU = thirdFont;
        screenWidth = w;
        screenHeight = h;

        softKeyLeft = sLkey;
        softKeyRight = sRKey;
        fireKey = fKey;

        // Line heights come from each font's baseline; the fourth font gets no size field.
        menuSizeR = baseFont.baseLine();
        menuSizeS = secondFont.baseLine();
        menuSizeT = middleFont.baseLine();

        GameScreen2.leftKeyX = leftKeyX;
        GameScreen2.rightKeyX = rightKeyX;
        GameScreen2.softKeyY = softKeyY;

        GameScreen2.rightMargin = rightMargin;
        GameScreen2.backgroundColor = backgroundColor;
        GameScreen2.trackColor = trackColor;
        GameScreen2.thumbColor = thumbColor;
    }

    /**
     * Soft keys and fire are tested first and return at once, so a device whose soft-key code
     * equals a number key never reaches the number mapping. Number keys 2, 4, 6 and 8 map to
     * onCommandKey 1, 2, 5 and 6, and 5 acts as fire; any other key goes through the canvas game
     * action, where LEFT and RIGHT are ignored.
     */
    public void onKeyPressed(int keyCode) {
        // '*' shows the debug log together with the free memory
        if(keyCode == Canvas.KEY_STAR) {
            // The DebugLog constructor blocks until its OK command, so it runs on a new thread
            // instead of the key-event thread.
            new Thread() {
                public final void run() {
                    new DebugLog(display, "\nfree memory = " + Runtime.getRuntime().freeMemory(), false);
                }
            }.start();
        }

        if(keyCode == softKeyLeft) {
            onCommand(leftCommand);
            return;
        } else if(keyCode == softKeyRight) {
            onCommand(rightCommand);
            return;
        } else if(keyCode == fireKey) {
            onCommand(null);
            return;
        }
        switch(keyCode) {
            case Canvas.KEY_NUM2:
                onCommandKey(1);
                return;
            case Canvas.KEY_NUM4:
                onCommandKey(2);
                return;
            case Canvas.KEY_NUM5:
                onCommand(null);
                return;
            case Canvas.KEY_NUM6:
                onCommandKey(5);
                return;
            case Canvas.KEY_NUM8:
                onCommandKey(6);
                return;
            default:
                // getGameAction throws IllegalArgumentException for codes that are not valid keys;
                // such keys are dropped.
                try{
                    int keyAction = GameCanvas2.instance.getGameAction(keyCode);
                    switch(keyAction) {
                        case Canvas.UP:
                            onCommandKey(1);
                            break;
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                            break;
                        case Canvas.DOWN:
                            onCommandKey(6);
                            break;
                        case Canvas.FIRE:
                            onCommand(null);
                            break;
                    }
                }catch(IllegalArgumentException ex){}
        }
    }

    /**
     * Repeats are handled exactly like presses, so holding a key fires the same command
     * repeatedly.
     */
    public final void onKeyRepeated(int keycode) {
        onKeyPressed(keycode);
    }

    /**
     * Drags are forwarded as presses only inside the right strip of width rightMargin and above
     * the bottom margin; elsewhere they are ignored.
     */
    public final void onPointerDragged(int x, int y) {
        if(y < screenHeight - bottomMargin && x > screenWidth - rightMargin) {
            onPointerPressed(x, y);
        }
    }

    public abstract void onCommandKey(int key);

    public abstract void onCommand(Command c);

    /**
     * EXIT commands always take the right soft key, replacing any previous one. Other commands
     * fill the right slot first, then the left; when both are taken the command is dropped but the
     * screen still refreshes.
     */
    public final void setCommand(Command c, int frame) {
        if(c.getCommandType() == Command.EXIT) {
            rightCommand = c;
            rightKeyFrame = frame;
            refresh();
        } else {
            if(rightCommand == null) {
                rightKeyFrame = frame;
                rightCommand = c;
            }
            else if(leftCommand == null) {
                leftKeyFrame = frame;
                leftCommand = c;
            }
            refresh();
        }
    }

    /**
     * Clears whichever slot holds c, right slot checked first; an unknown command changes nothing
     * but still refreshes.
     */
    public final void removeCommand(Command c) {
        if(rightCommand == c) {
            rightCommand = null;
        } else if(leftCommand == c) {
            leftCommand = null;
        }
        refresh();
    }

    public abstract void refresh();

    public abstract void onCommandSelected(Command c);

    /**
     * Classifies by substring of the runtime class name: a name containing Image gives 1, String
     * gives 0, anything else -1. An out-of-range i throws from elementAt.
     */
    public int getItemType(int i) {
        Object obj = items.elementAt(i);
        int type = -1;
        String className = obj.getClass().getName();
        if(className.indexOf("Image") >= 0) {
            type = 1;
        } else if(className.indexOf("String") >= 0) {
            type = 0;
        }
        return type;
    }

    public void setTitle(String title) {
        if(title != null)
            this.title = title;
        refresh();
    }

    /**
     * Items whose class name contains neither Image nor String are silently ignored and trigger no
     * refresh.
     */
    public void addItem(Object item) {
        String className = item.getClass().getName();
        if(className.indexOf("Image") >= 0 || className.indexOf("String") >= 0) {
            items.addElement(item);
            refresh();
        }
    }

    /**
     * The data argument is not stored; a null text adds nothing and skips the refresh.
     */
    public void addTextItem(String text, Object data) {
        if(text != null) {
            items.addElement(text);
            refresh();
        }
    }

    public final void removeItem(int index) {
        if(index >= 0 && index < items.size()) {
            items.removeElementAt(index);
            refresh();
        }
    }

    public final void clearItems() {
        if(items != null)
            items.removeAllElements();
        refresh();
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * When both text and image are given, the image replaces the text just set, so the slot ends
     * up holding the image; out-of-range indexes are ignored.
     */
    public void setItem(int index, String text, Image image) {
        if(index >= 0 && index < items.size()) {
            if(text != null) { 
                items.setElementAt(text, index);
                refresh();
            }
            if(image != null) {
                items.setElementAt(image, index);
                refresh();
            }
        }
    }

    /**
     * The time argument is not stored; the mark stays shown until hideMark.
     */
    public static void showMark(int time, int frame, int x, int y) {
        markShown = true;
        markFrame = frame;
        markX = x;
        markY = y;
    }

    public static void hideMark() {
        markShown = false;
    }
}
