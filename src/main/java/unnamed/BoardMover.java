/*
 * Keeps a cursor on the 8x8 board as static state and draws it sliding between cells. move()
 * changes the cell (cursorX, cursorY) at once and leaves targetX/targetY on the cell it left. Each
 * further call adds 7 pixels of offset until the offset reaches 27 or more, and then the target
 * catches up. Every move() call queues the 3x3 block around the target for redraw through
 * ChessBoard, and paint() draws at the target plus the offset. Moves that wrap around an edge skip
 * the slide and jump.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Handles cursor movement on the board.
 *
 * - init(): sets initial cursor position
 * - move(): moves the cursor in 8 directions; the cell changes at once,
 *   the drawn offset is animated in steps
 * - paint(): draws the cursor
 * - hideCursor()/showCursor(): switch the cursorHidden flag and redraw the cursor area
 * - markCells(): marks squares for redrawing
 */
public final class   BoardMover implements GameOptions{

/**
 * While set, paint() draws nothing; hideCursor and showCursor also queue the cursor area, so the
 * board repaints it with or without the cursor.
 */
private static boolean cursorHidden = false;

public static int cursorX = 0, cursorY = 0;//current cell position
/**
 * Equals the cursor cell except during a slide, when it still holds the cell being left. The drawn
 * position is target * 28 + offset + board origin.
 */
public static int targetX =0,targetY = 0;//cell the cursor is drawn at while animating
public static boolean moving;

/**
 * Grows by 7 per step and is reset to 0 once either axis reaches 27, which is after the fourth
 * step (7, 14, 21, 28).
 */
private static int offsetX = 0,offsetY = 0;//animation offset in pixels
/**
 * Pixel position of cell (0,0), read again on every paint().
 */
private static int boardX=0,boardY=0;

/**
 * Half-width of the block that markCells queues; 1 gives a 3x3 block.
 */
private static int rangeX = 1;
private static int rangeY = 1;

public static boolean needsRedraw = false;//paint the cursor on the next paint()
private static TiledSprite pieceSprite = null,pieceSpriteAlt = null;
private static GameMain midlet;

private BoardMover() {}

/**
 * Cell and target both start at (xc, yc) with zero offset, so the first paint() draws in place
 * with no slide.
 */
public static void init(GameMain mlet, int xc, int yc,TiledSprite movingSprite, TiledSprite sprite) {
	midlet = mlet;
	pieceSprite = movingSprite;
	pieceSpriteAlt = sprite;
	cursorX = targetX = xc;
	cursorY = targetY = yc;
	boardX = ChessBoard.fileToX(0);
	boardY = ChessBoard.rankToY(0);
	offsetX = 0;
	offsetY = 0;
	GameCanvas.cursorDirection = -1;
	moving = false;
	needsRedraw = false;
}

/**
 * dir 0..7 starts a step in that direction; -1 only advances a slide already running. The
 * direction is kept in GameCanvas.cursorDirection so that later -1 calls keep sliding the same
 * way. Example: right from (3,4) sets the cursor to (4,4), the target to (3,4) and the offset to
 * 7. Three more move(-1) calls give 14, 21 and 28, and then the target becomes (4,4).
 */
public static void move( int dir ){
if ( dir != -1 ){
 GameCanvas.cursorDirection = dir;
 moving =true;
}
switch (dir){
 case 0://up
  moveUp();
 break;
 case 1://right
  moveRight();
 break;
 case 2://down
  moveDown();
 break;
 case 3://left
  moveLeft();
 break;
 case 4://up-left
  moveUpLeft();
 break;
 case 5://up-right
  moveUpRight();
 break;
 case 6://down-right
  moveDownRight();
 break;
 case 7://down-left
  moveDownLeft();
 break;
}

if ( moving == true ){
 switch (GameCanvas.cursorDirection){
  case 0://up
   animateUp();
  break;
  case 1://right
   animateRight();
  break;
  case 2://down
   animateDown();
  break;
  case 3://left
   animateLeft();
  break;
  case 4://up-left
   animateUpLeft();
  break;
  case 5://up-right
   animateUpRight();
  break;
  case 6://down-right
   animateDownRight();
  break;
  case 7://down-left
   animateDownLeft();
  break;
 }
 
 // 27 is just under the 28-pixel cell pitch used in paint(), so the fourth 7-pixel step ends the
 // slide.
 if (( Math.abs(offsetX) >= 27 ) || ( Math.abs(offsetY) >= 27 ))
 {
  offsetX = offsetY = 0;
		targetY = cursorY;
		targetX = cursorX;
  moving = false;
  GameScreen.clearPending();
 }
}
	
	// A 3x3 block around the cell being left also covers the neighbour it slides into, so both get
	// repainted.
	markCells(targetX, targetY);
}

///////////////////////////// cursor movement functions

private static void moveUp()
{
 // Row 0 wraps to row 7.
 if (cursorY > 0) {
        targetY = cursorY;
        cursorY--;
  } else {
    targetY=cursorY;
    cursorY = 7;
  }
}

private static void moveUpLeft()
{

  // From the left column the cursor jumps to the bottom row at column 7 - y, e.g. (0,2) to (5,7).
  // From the top row it jumps to column 7 at row 7 - x. The corner (0,0) takes the first branch
  // and lands on (7,7).
  if ( cursorX == 0 ) {
   targetX = cursorX;
   targetY = cursorY;
   cursorX = 7 - cursorY;
   cursorY = 7;
   return;
  }
  if ( cursorY == 0 ) {
   targetX = cursorX;
   targetY = cursorY;
   cursorY = 7 - cursorX;
   cursorX = 7;
   return;
  }
  
  targetX = cursorX;
  targetY = cursorY;
  cursorX--;
  cursorY--;
  
}

private static void moveRight()
{
 if (cursorX < 7) {
   targetX = cursorX;
   cursorX++;
 } else {
   targetX = cursorX;
   cursorX = 0;
 }
}

private static void moveUpRight()
{
 
 // E.g. (7,3) goes to (3,7) and (2,0) goes to (0,2).
 if ( cursorY == 0 || cursorX == 7 ){//at the edge: swap the coordinates
   targetX = cursorX;
   targetY = cursorY;
   cursorX = cursorY;
   cursorY = targetX;
 }else{
   targetX = cursorX;
   targetY = cursorY;
   cursorX++;
   cursorY--;
 }

}

private static void moveDown()
{
  if (cursorY < 7) {
     targetY=cursorY;
     cursorY++;
   }else {
    targetY=cursorY;
    cursorY = 0;
 }
}

private static void moveDownRight()
{
  // From the bottom row, (2,7) goes to (0,5); from column 7, (7,2) goes to (5,0). Post-increments
  // in the last branch leave the target on the old cell.
  if (cursorY == 7) {
     targetX=cursorX;
     targetY=cursorY;
     cursorX = 0;
     cursorY = 7 - targetX;
   }else if (cursorX == 7) {
     targetX=cursorX;
     targetY=cursorY;
     cursorY = 0;
     cursorX = 7 - targetY;
   }else{
     targetX=cursorX++;
     targetY=cursorY++;
}
}

 private static void moveLeft()
 {
  if (cursorX > 0) {
     targetX=cursorX;
     cursorX--;
   }else {
    targetX = cursorX;
    cursorX = 7;
 }
 }
 
private static void moveDownLeft()
{
 
 // E.g. (0,4) goes to (4,0) and (3,7) goes to (7,3).
 if ( cursorX == 0 || cursorY == 7 ){//at the edge: swap the coordinates
   targetX = cursorX;
   targetY = cursorY;
   cursorX = cursorY;
   cursorY = targetX;
 }else{
   targetX= cursorX;
   targetY= cursorY++;
   cursorX--;
}

}

 /*-------------------------------------------------------------*/

 private static void animateUp()
 {
  // If the cell being left is on the wrapping edge, the step was a wrap, so finishMove jumps the
  // cursor without a slide. The other animate methods use the same edge tests as their move
  // methods.
  if (targetY > 0) {
    offsetY -=7 ;
   }else {
   finishMove();
  }
 }
 
 private static void animateUpLeft()
 {
  if (targetX == 0 || targetY == 0) {
   finishMove();
  }else {
   offsetY -= 7;
   offsetX -= 7;
 }
 }
 
 private static void animateRight()
 {
  if (targetX < 7){
    offsetX += 7;
   }else {
   finishMove();
  }
 }

 private static void animateUpRight()
 {
  if (targetY == 0 || targetX == 7) {
   finishMove();
  }else {
   offsetX += 7;
   offsetY -= 7;
   }
 }
 
 private static void animateDown()
 {
  if (targetY < 7){
   offsetY += 7;
  }else {
   finishMove();
  }
 }

 private static void animateDownRight()
 {
  if (targetY == 7 || targetX == 7){
   finishMove();
  }else {
   offsetX += 7;
   offsetY += 7;
   }
 }

 private static void animateLeft()
 {
  if (targetX > 0){
   offsetX -= 7;
  }else {
   finishMove();
  }
 }

 private static void animateDownLeft()
 {
  if (targetX == 0 || targetY == 7) {
   finishMove();
  }else {
   offsetX -= 7;
   offsetY += 7;
  }
 }

 /**
  * Queues the area around the cell being left before the target moves, so the old drawing gets
  * erased, then snaps the target to the cursor with no offset.
  */
 private static void finishMove() {
   markCells(targetX, targetY);
   targetX = cursorX;
   targetY = cursorY;
   offsetX = 0;
   offsetY = 0;
   moving = false;
 }

/////////////////

 public static void markCells(int x, int y) {
  // Queues every on-board cell within rangeX/rangeY of (x, y). At the corner (0,0), only 4 of the
  // 9 cells pass the bounds check.
  for (int yi = y + rangeY; yi >= y - rangeY; yi--) {
   for (int xi = x + rangeX; xi >= x - rangeX; xi--) {
    if (((xi>= 0) && (xi < 8)) && ((yi >= 0) && (yi < 8))) {
    ChessBoard.addPendingSquare(xi, yi, true);
    }
   }
  }
 }

///////////////////

public static void hideCursor() {
    cursorHidden = true;
	// Queues the area around the cursor cell, not the target, so the next board repaint adds or
	// removes the cursor there.
	markCells(cursorX, cursorY);
}

public static void showCursor() { 
    cursorHidden = false;
	markCells(cursorX, cursorY);
}

public static void paint(Graphics g){

	boardX = ChessBoard.fileToX(0);
	boardY = ChessBoard.rankToY(0);
  // Draws only when asked and not hidden, and clears the request afterwards, so each needsRedraw
  // gives one draw.
  if ( !cursorHidden && needsRedraw)
  {

   // States 1 and 3 draw frame 1 of pieceSprite. State 2 first draws the selected piece from
   // pieceSpriteAlt, then frame 2 of pieceSprite over it. Any other state draws nothing but still
   // clears needsRedraw.
   switch ( midlet.state ) {
    case 1:
	case 3:
    pieceSprite.setState(0);
    pieceSprite.setFrame(1);
    pieceSprite.draw(g, targetX * 28 + offsetX + boardX,targetY * 28 + offsetY + boardY);
    break;
	case 2:
    if ( ChessBoard.selectedPiece != null ) {
     // With no piece selected, pieceSpriteAlt keeps whatever state and frame it last had.
     pieceSpriteAlt.setState( ChessBoard.selectedPiece.low >0 ? 0 : 1 );
     pieceSpriteAlt.setFrame(ChessBoard.selectedPiece.high - 1);
    }
    pieceSpriteAlt.draw(g, targetX * 28 + offsetX + boardX,targetY * 28 + offsetY + boardY);
    pieceSprite.setState(0);
    pieceSprite.setFrame(2);
    pieceSprite.draw(g, targetX * 28 + offsetX + boardX,targetY * 28 + offsetY + boardY);
    break;
}
   needsRedraw = false;
}

}

}
