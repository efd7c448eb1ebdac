/*
 * Turns the current chess canvas into bytes for a save slot and restores it from such bytes. The
 * byte layout starts with the version string, a date string, and player names in modes 3 and 4.
 * Two 8-byte timestamps, a flag byte and a result byte follow. Mode 1 then stores its position
 * history and difficulty, and other modes store one board. The engine's move stack and the board's
 * extra state come last, and deserialize reads these parts in the same order to rebuild the board
 * and a new search engine.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class GameSaveData
  extends SaveStore
{
  public final byte[] serialize()
  {
    byte[] result = null;
    byte[] singleByte = new byte[1];
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    // Writes go both through this DataOutputStream and straight to the byte stream beneath it;
    // DataOutputStream passes bytes through unbuffered, so both interleave in call order.
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    
    try
    {
      CodecUtils.writeString(localDataOutputStream, "1.2.0");
      CodecUtils.writeString(localByteArrayOutputStream, CodecUtils.formatDate(System.currentTimeMillis()));
      
      ChessGameCanvas localChessGameCanvas = (ChessGameCanvas)GameMain.instance;
      
      if ((GameMain.gameMode == 4) || (GameMain.gameMode == 3))
      {
        CodecUtils.writeString(localByteArrayOutputStream, localChessGameCanvas.getSelfName());
        CodecUtils.writeString(localByteArrayOutputStream, localChessGameCanvas.getOpponentName());
      }
      
      localByteArrayOutputStream.write(CodecUtils.toBytesLong(localChessGameCanvas.getSelf().timestamp));
      localByteArrayOutputStream.write(CodecUtils.toBytesLong(localChessGameCanvas.getOpponent().timestamp));
      // Flag byte: bit 0 white to move, bit 1 local player black, bit 2 engine maximizing; all
      // three set gives 1|2|4 = 7.
      singleByte[0] = ((byte)(localChessGameCanvas.whiteToMove ? 1 : 0));
      if (localChessGameCanvas.localIsBlack) {
        singleByte[0] = ((byte)(singleByte[0] | 0x2));
      }
      if (localChessGameCanvas.engine.isMaximizing) {
        singleByte[0] = ((byte)(singleByte[0] | 0x4));
      }
      localByteArrayOutputStream.write(singleByte);
      singleByte[0] = localChessGameCanvas.gameResult;
      localByteArrayOutputStream.write(singleByte);
      OutputStream target;
      byte[] tail;
      if (GameMain.gameMode == 1)
      {
        // The history count is stored in one signed byte, so it round-trips only for values 0 to
        // 127.
        singleByte[0] = ((byte)localChessGameCanvas.historyIndex);
        localByteArrayOutputStream.write(singleByte);
        for (int i = 0; i < localChessGameCanvas.historyIndex; i++)
        {
          ChessBoard localChessBoard = (ChessBoard)localChessGameCanvas.positionHistory.elementAt(i);
          localByteArrayOutputStream.write(localChessBoard.toBytes());
        }
        singleByte[0] = ((byte)localChessGameCanvas.getDifficulty());
        target = localByteArrayOutputStream;
        tail = singleByte;
      }
      else
      {
        target = localByteArrayOutputStream;
        tail = localChessGameCanvas.board.toBytes();
      }
      target.write(tail);
      int count = localChessGameCanvas.engine.board.stack.size;
      
      // Each move is written as its long flags followed by the Connection2 bytes, bottom of the
      // stack first, so deserialize pushes them back in the same order.
      localDataOutputStream.writeInt(count);
      Object[] items = localChessGameCanvas.engine.board.stack.items;
      for (int j = 0; j < count; j++)
      {
        Move localMove = (Move)items[j];
        localDataOutputStream.writeLong(localMove.flags);
        localByteArrayOutputStream.write(Connection2.toBytes(localMove.move));
      }
      localChessGameCanvas.board.writeTo(localDataOutputStream);
      
      result = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      
      localByteArrayOutputStream.close();
    }
    catch (IOException localIOException)
    {
      // On failure the error is logged and null is returned, since result is only assigned after
      // every write succeeded.
      DebugLog.addMessage("Can't serialize game's data!");
    }
    return result;
  }
  
  public final void deserialize(byte[] data)
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    ChessGameCanvas localChessGameCanvas = (ChessGameCanvas)GameMain.instance;
    try
    {
      String version = CodecUtils.readString(localDataInputStream);
      // A version that is neither current nor the legacy marker means the stream restarts at the
      // first byte.
      if ((!version.equals("1.2.0")) && (!version.equals("...some old version...")))
      {
        // unknown version: read again from the beginning
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(data));
      }
      localDataInputStream.skipBytes(localDataInputStream.readInt());
      if ((GameMain.gameMode == 4) || (GameMain.gameMode == 3)) {
        try
        {
          // Names are applied only in mode 4 with connect mode 1 or 3; otherwise both strings are
          // still read and discarded so later fields stay aligned.
          if ((GameMain.gameMode == 4) && ((GameMain.connectMode == 1) || (GameMain.connectMode == 3)))
          {
            localChessGameCanvas.getSelf().setText(CodecUtils.readString(localDataInputStream));
            localChessGameCanvas.getOpponent().setText(CodecUtils.readString(localDataInputStream));
          }
          else
          {
            CodecUtils.readString(localDataInputStream);
            CodecUtils.readString(localDataInputStream);
          }
        }
        catch (IOException ex)
        {
          // A failure here is logged and reading continues with the timestamps.
          DebugLog.addMessage("Error: can't deserialize the game!");
        }
      }
      byte[] timeBytes = new byte[8];
      localDataInputStream.readFully(timeBytes, 0, 8);
      // In mode 4 with connect mode 2 the two stamps are assigned opponent first; otherwise self
      // first, and the canvas timer restarts from the current time.
      if ((GameMain.gameMode == 4) && (GameMain.connectMode == 2))
      {
        localChessGameCanvas.getOpponent().timestamp = CodecUtils.fromBytesLong(timeBytes);
        localDataInputStream.readFully(timeBytes, 0, 8);
        localChessGameCanvas.getSelf().timestamp = CodecUtils.fromBytesLong(timeBytes);
      }
      else
      {
        localChessGameCanvas.getSelf().timestamp = CodecUtils.fromBytesLong(timeBytes);
        localDataInputStream.readFully(timeBytes, 0, 8);
        localChessGameCanvas.getOpponent().timestamp = CodecUtils.fromBytesLong(timeBytes);
        GameMain.instance.timerStart = System.currentTimeMillis();
      }
      byte b = localDataInputStream.readByte();
      // Decodes the flag byte written by serialize, e.g. 5 (binary 101) gives white to move, local
      // white, engine maximizing.
      localChessGameCanvas.whiteToMove = ((b & 0x1) == 1);
      localChessGameCanvas.localIsBlack = ((b & 0x2) >> 1 == 1);
      localChessGameCanvas.moveSource = new UndoHistory();
      boolean isMaximizing = (b & 0x4) >> 2 == 1;
      localChessGameCanvas.gameResult = localDataInputStream.readByte();
      if (GameMain.gameMode == 1)
      {
        localChessGameCanvas.historyIndex = localDataInputStream.readByte();
        localChessGameCanvas.positionHistory = new Vector();
        for (int i = 0; i < localChessGameCanvas.historyIndex; i++)
        {
          ChessBoard localChessBoard = ChessBoard.readFrom(localDataInputStream);
          localChessGameCanvas.positionHistory.addElement(localChessBoard);
        }
        // The live board is a copy of the last history position, so later play does not alter the
        // stored history entry.
        localChessGameCanvas.board = ((ChessBoard)localChessGameCanvas.positionHistory.lastElement()).copyState(true);
        localChessGameCanvas.setDifficulty(localDataInputStream.readByte());
      }
      else
      {
        localChessGameCanvas.board = ChessBoard.readFrom(localDataInputStream);
      }
      // The board is started before the engine is built on it, and the engine must exist before
      // its board stack receives the saved moves.
      localChessGameCanvas.board.start(localChessGameCanvas, true);
      localChessGameCanvas.engine = new SearchThread(localChessGameCanvas.moveSource, localChessGameCanvas.board, isMaximizing);
      int j = localDataInputStream.readInt();
      for (int k = 0; k < j; k++)
      {
        long flags = localDataInputStream.readLong();
        Connection2 move = Connection2.fromStream(localDataInputStream);
        Move localMove = new Move(move, flags);
        localChessGameCanvas.engine.board.stack.push(localMove);
      }
      // Board state is read last and receives the version string, even when that string was not
      // recognised above.
      localChessGameCanvas.board.readState(localDataInputStream, version);
    }
    catch (IOException ex)
    {
      // A failure leaves the canvas with whatever fields were assigned before it.
      DebugLog.addMessage("Error: SavingScreen: can't load the game!");
    }
  }
  
  /**
   * Must equal the first string serialize writes; SaveStore also passes it as the store version
   * and compares it in readVersion.
   */
  public final String getVersion()
  {
    return "1.2.0";
  }
}
