/*
 * Base for the game's canvases, built on static state shared by every subclass instance.
 * onKeyPressed drops presses that come too fast, lets a pending message bubble take the press, and
 * routes soft keys to messages or menu. It turns number keys and game actions into direction codes
 * in a 15-slot queue that callers drain with pollKey. Fire runs onFire on a new thread. A 0–15
 * frame counter advances only while animation is enabled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Scene implements ColorPalette
{
  public static boolean keyPressed = false;
  
  /**
   * Cleared at the start of each accepted press and set by a soft key in that same press, so a
   * soft-key code that the device also maps to FIRE does not call onFire.
   */
  private static boolean suppressed = false;
  public static boolean animating = false;
  
  public static int inputState;
  
  private static long lastKeyTime;
  
  /**
   * Holds direction codes 0 up, 1 right, 2 down, 3 left; queueHead is the next slot to read and
   * queueCount the next slot to write.
   */
  private static int[] keyQueue;
  private static int queueHead;
  public static int queueCount;
  
  public static int frame;
  public static int cursorDirection;
  
  public static Image buffer = null;
  public static GameMain game = null;
  
  public static TiledSprite softKey = null;
  
  public GameCanvas(GameMain game)
  {
    GameCanvas.game = game;
    softKey = GameCanvas.game.resources.getSprite("soft");
    keyPressed = false;
    queueHead = 0;
    queueCount = 0;
    frame = 0;
    keyQueue = new int[15];
    // An off-screen 240x320 image is created only when the display does not double-buffer for
    // itself.
    if (!GameMain.display.isDoubleBuffered()) {
      buffer = Image.createImage(240, 320);
    }
    SoundManager.stopAll();
  }
  
  public void onEnter() {}
  
  public void updateFrame()
  {
    if (animating) {
      // Wraps the counter, e.g. 15 becomes 16 % 16 = 0, so frame stays within 0..15.
      frame = (++frame % 16);
    }
  }
  
  public abstract void onShow();
  
  public void onKeyPressed(int keyCode)
  {
    // '*' opens a debug dialog with memory and state information
    if (keyCode == Canvas.KEY_STAR) {
      new Thread()
      {
        public final void run()
        {
          new DebugLog(GameCanvas2.display, 
          
            "\nfree memory = " + Runtime.getRuntime().freeMemory() + "\ngameState = " + GameCanvas.game.state + "\n userState = " + GameCanvas.game.stateTicks, false);
        }
      }.start();
    }
    long l;
    // Debounce: a press under 200 ms after the last accepted one is dropped without updating
    // lastKeyTime, e.g. accepted at 1000, 1150 is dropped, 1250 is accepted.
    if ((l = System.currentTimeMillis()) - lastKeyTime < 200L) {
      return;
    }
    lastKeyTime = l;
    // While the bubble is not in state 4 the press only starts closing it and is consumed.
    if (MessageBubble.getState() != 4)
    {
      MessageBubble.beginClose();
      return;
    }
    suppressed = false;
    inputState = 2;
    handleSoftKey(keyCode);
    // '#' shows game info only in game mode 3; in other modes the key is consumed with no effect.
    if (keyCode == Canvas.KEY_POUND)
    {
      if (GameMain.gameMode == 3) {
        game.createMessage(19, game.getGameInfo());
      }
      return;
    }
    // Until stateTicks moves off zero, direction and fire keys are ignored.
    if (game.stateTicks == 0) {
      return;
    }
    Thread worker;
    // Keys 2, 4, 6, 8 queue the same codes as UP, LEFT, RIGHT, DOWN below; key 5 runs onFire on
    // its own thread so this handler returns at once.
    switch (keyCode)
    {
    case Canvas.KEY_NUM2: 
      queueKey(0, true);
      keyPressed = true;
      return;
    case Canvas.KEY_NUM4: 
      queueKey(3, true);
      keyPressed = true;
      return;
    case Canvas.KEY_NUM5: 
      (worker = new Thread()
      {
        private final GameCanvas owner;
        
        {
          owner = GameCanvas.this;
        }
        
        public final void run()
        {
          owner.onFire();
        }
      }).start();
      return;
    case Canvas.KEY_NUM6: 
      queueKey(1, true);
      keyPressed = true;
      return;
    case Canvas.KEY_NUM8: 
      queueKey(2, true);
      keyPressed = true;
      return;
    }
    try
    {
      // getGameAction throws IllegalArgumentException for a key code it does not know; it is
      // caught below, so such keys are simply ignored.
      switch (GameMain.display.getGameAction(keyCode))
      {
      case Canvas.UP: 
        queueKey(0, true);
        keyPressed = true;
        return;
      case Canvas.LEFT: 
        queueKey(3, true);
        keyPressed = true;
        return;
      case Canvas.RIGHT: 
        queueKey(1, true);
        keyPressed = true;
        return;
      case Canvas.DOWN: 
        queueKey(2, true);
        keyPressed = true;
        return;
      case Canvas.FIRE: 
        if (!suppressed)
        {
          (worker = new Thread()
          {
            private final GameCanvas owner;
            
            {
              owner = GameCanvas.this;
            }
            
            public final void run()
            {
              owner.onFire();
            }
          }).start();
          return;
        }
        break;
      }
    }
    catch (IllegalArgumentException localIllegalArgumentException) {}
  }
  
  public final void onKeyReleased()
  {
    keyPressed = false;
  }
  
  private void handleSoftKey(int keyCode)
  {
    switch (keyCode)
    {
    // Code -21 opens messages and -22 the menu; both set suppressed so the same press cannot also
    // trigger fire.
    case -21: 
      suppressed = true;
      showMessages();
      return;
    case -22: 
      suppressed = true;
      showMenu();
      break;
    }
  }
  
  public abstract void onPointerPressed(int x, int y);
  
  public abstract void onFire();
  
  public abstract void paint(Graphics graphics);
  
  /**
   * Appends at queueCount; once 15 codes are waiting, further keys are dropped until pollKey
   * empties the queue.
   */
  public void queueKey(int key, boolean pressed)
  {
    if (queueCount < 15) {
      keyQueue[(queueCount++)] = key;
    }
  }
  
  /**
   * Returns the oldest code and, when the head reaches the count, resets both to 0, e.g. queue
   * [0,1]: the first call returns 0 with head 1, the second returns 1, and head 2 equals count 2,
   * so both reset. Call only while queueCount is above zero.
   */
  public static int pollKey()
  {
    int head = queueHead;queueHead = (head + 1);int i = keyQueue[head];
    if (queueHead == queueCount)
    {
      queueCount = 0;
      queueHead = 0;
    }
    return i;
  }
  
  public static void showMessages()
  {
    OperatorText opponent = game.getOpponent();
    // In mode 4 messages open only when the opponent's mode is 3; mode 4 then shows the history
    // form, and other modes load contacts asynchronously.
    if ((GameMain.gameMode == 4) && (opponent.mode != 3)) {
      return;
    }
    if (game.running) {
      Scene.setBackground(game.getBackground());
    }
    if (GameMain.gameMode == 4)
    {
      MessageScreens.showHistoryForm();
      return;
    }
    ContactList.loadAsync();
  }
  
  public static void showMenu()
  {
    game.returnToMenu();
  }
  
  public static void enableAnimation()
  {
    animating = true;
  }
  
  public static void disableAnimation()
  {
    animating = false;
  }
}
