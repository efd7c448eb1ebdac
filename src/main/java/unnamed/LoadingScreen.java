/*
 * Draws a black screen with a message and a progress bar whose fill grows one step every two
 * seconds and wraps to empty past the bar's width. init must run before either constructor,
 * because the step size comes from the static bar width. start launches a thread that advances the
 * bar until the given duration has elapsed and then reports a connection error to game if it is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
  extends Scene
  implements Runnable
{
  private static FontRenderer font = null;
  
  private static int screenWidth;
  private static int screenHeight;
  
  private static int margin;
  
  private static int padding;
  private static int textHeight;
  private static int barWidth;
  private static int barX;
  private static int barY;
  private int segments;
  private int progress;
  private int stepSize;
  private int total;
  private int elapsed;
  public static String text;
  public GameMain game = null;
  
  public static TiledSprite bar = null;
  
  public LoadingScreen()
  {
    this.progress = 0;
    this.segments = 20;
    // Step is a twentieth of the bar width, e.g. width 120 gives 6; without init the width is 0
    // and the bar never fills.
    this.stepSize = (barWidth / this.segments);
  }
  
  public LoadingScreen(String message)
  {
    text = message;
    this.progress = 0;
    this.segments = 20;
    this.stepSize = (barWidth / this.segments);
  }
  
  public static void init(int width, int height, int y, FontRenderer fontRenderer, TiledSprite sprite, int state, int frameIndex, int barMargin, int barPadding)
  {
    screenWidth = width;
    screenHeight = height;
    margin = barMargin;
    padding = barPadding;
    font = fontRenderer;
    bar = sprite;
    bar.setFrame(frameIndex);
    bar.setState(state);
    textHeight = fontRenderer.firstCharAscent("A");
    // Inner fill width is the sprite frame minus a margin on each side, e.g. frame 140 and margin
    // 10 give 120.
    barWidth = bar.frameWidth - 2 * margin;
    barX = CodecUtils.halfDifference(screenWidth, bar.frameWidth);
    barY = y;
  }
  
  private void advance()
  {
    this.progress += this.stepSize;
    // With step 6 and width 120, progress runs 6 to 120 and the next step, 126, resets it to 0.
    if (this.progress > barWidth) {
      this.progress = 0;
    }
    GameCanvas2.instance.repaint();
  }
  
  public final void onKeyPressed(int keyCode)
  {
    switch (keyCode)
    {
    case Canvas.KEY_NUM0: 
      return;
    case Canvas.KEY_STAR: 
      new Thread()
      {
        public final void run()
        {
          new DebugLog(GameCanvas2.display, "", false);
        }
      }.start();
      return;
    }
  }
  
  public final void start(int duration)
  {
    this.elapsed = 0;
    this.total = duration;
    new Thread(this).start();
  }
  
  public final void run()
  {
    while (this.elapsed < this.total)
    {
      advance();
      try
      {
        synchronized (this)
        {
          // A notify on this object ends the wait early, but elapsed still grows by a full 2000,
          // e.g. duration 5000 gives three advances before elapsed reaches 6000.
          wait(2000L);
        }
      }
      catch (Exception localException) {}
      this.elapsed += 2000;
    }
    if (this.game != null) {
      this.game.onConnectionError();
    }
  }
  
  public final void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    font.drawString(graphics, barX, barY, text);
    bar.draw(graphics, barX, barY + 4 + textHeight);
    graphics.setColor(39423);
    // The fill sits 4 px plus the text height below barY, inset by margin horizontally and by
    // padding top and bottom.
    graphics.fillRect(barX + margin, barY + 4 + textHeight + padding, this.progress, bar.frameHeight - 2 * padding);
  }
}
