/*
 * Reads tagged chunks from a stream connection and turns each command into a call on a GameMain
 * listener. It also queues outgoing commands in outbox and notifies pollThread. run repeats
 * readChunks while state is 2. readChunks takes a tag-4 chunk whose Integer value picks a command,
 * then reads that command's argument chunks in a fixed order. Each send method locks outbox,
 * appends a tag-4 header with the command code and then the argument chunks, and calls wake. The
 * reader, the timeout thread, stopWaiting and logout all share state (1, 2 or 3), disconnecting,
 * busy and lastActivity.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public abstract class ChunkConnection
  implements DataHandler, Runnable
{
  /**
   * Set from the chunk that follows command 14, and sent back by sendTimestamp as a tag-3 chunk.
   */
  public long timestamp = 0;
  /**
   * Refreshed by readChunk for a BackendConnection and when the timeout thread starts; the timeout
   * thread measures silence against it.
   */
  public long lastActivity;

  /**
   * Used as a monitor by wake and joined by logout; this class never assigns it.
   */
  public Thread pollThread = null;
  public Thread timeoutThread = null;

  /**
   * Always this; the instanceof checks on it choose the BackendConnection or HostConnection
   * behaviour.
   */
  public ChunkConnection self       = null;
  public ByteBuffer outbox;

  /**
   * Set true by the timeout thread just before it calls reconnect; while it stays true, the thread
   * waits in 200 ms steps instead of calling again.
   */
  public boolean busy;

  /**
   * 1 at construction and after logout, 2 once command 14 arrives, 3 when the connection is
   * treated as lost.
   */
  public int      state;
  /**
   * Set by logout so that the end of the stream is not handled through stopWaiting.
   */
  public boolean disconnecting;
  /**
   * Sent as the tag-817 chunk by requestJoin.
   */
  public int      index;

  public OutputStream output = null;
  public    GameMain    listener;
  /**
   * userName and password are static, so all instances share them; each constructor call resets
   * password to null.
   */
  public static      String userName;
  public static      String password;

  public InputStream  input    = null;
  public StreamConnection connection;

  /**
   * Leaves connection and the streams unset; openStreams must run after connection is assigned,
   * and before any reading or writing.
   */
  public ChunkConnection(GameMain listener, int localPort)
  {
    this.self = this;

      this.state = 1;
      password = null;
      this.outbox = new ByteBuffer();
      this.output = null;
      this.disconnecting = false;

    this.listener = listener;
  }

  //
  // DataHandler
  //

    public abstract void connect               (final String url) throws Exception;
    public abstract void disconnect             ();
    public abstract void resumeGame             (final String version, final long savedId);
    public abstract void createGame              (final byte[] bytes, final String version, final String[] invited);
    public abstract void joinGame                (final String version, final int gameId, final byte[] bytes);



  /**
   * An exception thrown while reading, such as a ClassCastException on an unexpected argument
   * type, ends the loop and is only logged. After the loop, a BackendConnection still in state 2
   * that is not logging out is marked lost through stopWaiting.
   */
  public void run()
  {
    try
    {
      while (this.state == 2)
        readChunks();
    }
    catch (Exception ex)
    {
      DebugLog.addMessage("StreamConnection.run():\n " +
        "reading chunk: " + ex.toString());
    }

    DebugLog.addMessage("run() completed...");

    if (this.self instanceof BackendConnection && this.state == 2 && !this.disconnecting) {
      stopWaiting();
    }
  }

  /**
   * connection must implement both InputConnection and OutputConnection, or a ClassCastException
   * is thrown.
   */
  public final void openStreams()
    throws IOException
  {
    this.input = ((InputConnection) this.connection).openInputStream();
    this.output = ((OutputConnection) this.connection).openOutputStream();
  }

  /**
   * Loops until readChunk returns null, on end of stream or an IOException. Chunks whose tag is
   * not 4 are skipped. While input is null, nothing happens.
   */
  public final void readChunks()
  {
    int ii = 0;

    if (this.input != null) {
      for (Packet chunk = readChunk(this.input); chunk != null; chunk
              = readChunk(this.input)) {
        switch (chunk.tag)
        {
        case 4:
          // The argument chunks are read straight after the header, so each case must consume
          // exactly as many chunks as the sender wrote; otherwise later commands are misread.
          switch (((Integer)chunk.value).intValue())
          {
          // Reads three chunks: a String, a Long time formatted by formatDate, and a String. They
          // are passed as (first, third, formatted time).
          case 300:
            String str2 = (String)readChunk(this.input).value;
            String str3 = CodecUtils.formatDate(((Long)readChunk(this.input).value).longValue());
            String str1 = (String)readChunk(this.input).value;
            this.listener.showMessage(str2, str1, str3);
            break;
          case 305:
            str2 = (String)readChunk(this.input).value;
            str1 = (String)readChunk(this.input).value;
            this.listener.showNotice(str2, str1);
            break;
          case 15:
            str2 = (String)readChunk(this.input).value;
            // Player names from these commands are uppercased before they reach the listener.
            this.listener.handleNotice(str2.toUpperCase());
            break;
          case 16:
            str2 = (String)readChunk(this.input).value;
            this.listener.markPlayerReady(str2.toUpperCase());
            break;
          case 17:
            // The argument chunk is read and discarded only to keep the stream aligned.
            readChunk(this.input);
            this.listener.goBack();
            break;
          case 14:
            // Moves to state 2, so that run's loop and the timeout thread keep going.
            this.state = 2;
            this.timestamp = ((Long) readChunk(this.input).value).longValue();

            int i = ((Integer)readChunk(this.input).value).intValue();
            // Sub-codes 38 and 39 carry one extra String, 37 carries none, and other sub-codes are
            // ignored without reading more.
            switch (i) {
              case 37:
                this.listener.handleCommand(i, null);
                break;
              case 38:
              case 39:
                this.listener.handleCommand(i, (String)readChunk(this.input).value);
                break;
              default:
            }

            // Marks the connection lost after two minutes without incoming chunks,
            // then asks the listener to reconnect while no reconnect is in progress.
            this.timeoutThread = new Thread()
            {
              public final void run()
              {
                // Starts the two-minute window from this moment.
                lastActivity = System.currentTimeMillis();
                while (state == 2
                        && System.currentTimeMillis() - lastActivity
                        < 120000L)
                {
                  try
                  {
                    synchronized (this) {
                       // Wakes every 20 s to check the condition again; stopWaiting's notifyAll
                       // targets this thread object, so it cuts the wait short.
                       wait(20000L);
                    }
                  }
                  catch (Exception ignored)
                  {
                  }
                }
                // Changes 2 to 3 only after a timeout, so a state already set elsewhere is kept.
                if (state == 2)
                  state = 3;
                // Runs until state leaves 3. The first pass with busy false calls reconnect once;
                // later passes wait while busy stays true.
                while (state == 3)
                  if (busy) {
                    try
                    {
                      synchronized (this) {
                        wait(200L);
                      }
                    }
                    catch (Exception ignored)
                    {
                    }
                  }
                  else {
                    busy = true;
                    ChunkConnection.this.listener.reconnect();
                  }
              }
            };
            this.timeoutThread.start();

            // Replies with command 370.
            sendAck();
            break;

            case 40:
              // Replies with the listener's device info.
              sendDeviceInfo();
              break;
          case 46:
            boolean bool = ((Boolean)readChunk(this.input).value).booleanValue();
            this.listener.showNickStatus(bool);
            break;
          case 401:
            // Reads the error code, then the message.
            i = ((Integer)readChunk(this.input).value).intValue();
            str2 = (String)readChunk(this.input).value;

            this.listener.handleError(i, str2);
            break;
          case 901:
            // The factor arrives before the name, but setPlayerFactor takes the name first.
            int factor = ((Integer)readChunk(this.input).value).intValue();
            str2 = (String)readChunk(this.input).value;

            this.listener.setPlayerFactor(str2, factor);
            break;
          case 9:
            ii = ((Integer)readChunk(this.input).value).intValue();
            this.listener.onPing(ii);
            break;
          case 818:
            str2 = ((String)readChunk(this.input).value).toUpperCase();
            this.listener.playerConnected(str2);
            break;
          case 815:
            str2 = ((String)readChunk(this.input).value).toUpperCase();
            this.listener.playerLeft(str2);
            break;
          case 42:
            // A count, then that many String chunks; for example, 3 means three more reads.
            int ii2 = ((Integer)readChunk(this.input).value).intValue();
            String[] choice = new String[ii2];
            for (int ii3 = 0; ii3 < ii2; ii3++) {
              str2 = (String)readChunk(this.input).value;
              choice[ii3] = str2;
            }
            this.listener.notifyChoices(choice);
            break;
          case 20:
            byte[] data = (byte[])readChunk(this.input).value;
            this.listener.parseWaitingGames(data);
            break;
          case 370:
            str2 = (String)readChunk(this.input).value;
            this.listener.playerQuit(str2);
            break;
          case 18:
            byte[] action = (byte[])readChunk(this.input).value;
            this.listener.handleAction(action);
            break;
          case 811:
            byte[] bytes = (byte[])readChunk(this.input).value;
            this.listener.handleBytes(bytes);
            break;
          case 839:
            byte[] savedGames = (byte[])readChunk(this.input).value;
            this.listener.parseSavedGames(savedGames);
            break;
          case 830:
            // A count, then a name and a Long time for each entry; for example, 2 means four more
            // reads.
            int count = ((Integer)readChunk(this.input).value).intValue();
            for (int ii4 = 0; ii4 < count; ii4++) {
              str2 = (String)readChunk(this.input).value;
              Long time = (Long)readChunk(this.input).value;

              this.listener.updatePlayerTime(str2, time);
            }
            break;
          case 829:
            byte[] invited = (byte[])readChunk(this.input).value;
            this.listener.parseInvited(invited);
            break;
          case 836:
            str2 = (String)readChunk(this.input).value;
            // The name is followed by a chunk read through getBytes rather than a cast.
            byte[] conventions = readChunk(this.input).getBytes();
            this.listener.parseConventions(str2, conventions);
            break;
          case 831:
            byte[] update = (byte[])readChunk(this.input).value;
            this.listener.parseConventionsUpdate(update);
            break;
          case 837:
            str2 = readChunk(this.input).getString();
            // Sub-code 823 means declined and 824 means accepted; any other value is ignored.
            switch (((Integer) readChunk(this.input).value).intValue()) {
            case 823:
               this.listener.onJoinDeclined(str2);
              break;
            case 824:
               this.listener.onJoinAccepted(str2);
               break;
            default:
            }
            break;
          case 821:
            byte[] stats = (byte[])readChunk(this.input).value;
            this.listener.showStats(stats);
            break;
          case 826:
            long balance = ((Long)readChunk(this.input).value).longValue();
            this.listener.updateBalance(balance);
            break;
          case 832:
            // An Integer id, then the byte payload.
            int conventionsId = ((Integer)readChunk(this.input).value).intValue();
            byte[] scoreGame = (byte[])readChunk(this.input).value;
            this.listener.handleGameOver(conventionsId, scoreGame);
            // gameOver
            break;
          default:
          }
          break;
        default:
        }
      }

      // At end of stream, a HostConnection still in state 2 reports onDisconnect(true). Any other
      // connection still in state 2, and not logging out, is marked lost.
      if (this.self instanceof HostConnection && this.state == 2)
        this.listener.onDisconnect(true);
      else if (this.state == 2 && !this.disconnecting) {
        stopWaiting();
      }
    }
  }

  /**
   * For a BackendConnection, each chunk adds 7 plus its payload length to the traffic count (a
   * 5-byte payload counts 12) and refreshes lastActivity. An IOException is logged and turned into
   * null, which ends readChunks.
   */
  private Packet readChunk(InputStream in)
  {
    Packet chunk = null;
    try {
      if ((this.self instanceof BackendConnection)) {
        if ((chunk = ChunkReader.readChunk(in)) != null) {
          int length = 7 + chunk.length;
          this.listener.addTraffic(length);
          this.lastActivity = System.currentTimeMillis();
        }
      }
      else {
        chunk = ChunkReader.readChunk(in);
      }
    }
    catch (IOException ex) {
      DebugLog.addMessage("readChunk(): " + ex.toString());

    }

    return chunk;
  }

  /**
   * Sets state 3 and wakes the timeout thread, so it leaves its 20 s wait and enters the reconnect
   * loop. A null timeoutThread makes the synchronized block throw, and that exception is
   * swallowed.
   */
  public final void stopWaiting()
  {
    this.state = 3;
    try
    {
      synchronized (this.timeoutThread) {
        this.timeoutThread.notifyAll();
      }
    }
    catch (Exception ignored)
    {
    }
  }

  //
  // Protocol implementation
  //

  public final  void sendText(String to, long timestamp, String text)
  {
    // All chunks of one message are appended under the outbox lock, so another thread's commands
    // cannot land between them.
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 300);

      this.outbox.appendPacket(chunk1);

      // A HostConnection sends its own userName under tag 301; other connections send the
      // recipient under tag 302.
      Packet chunk2 = (this.self instanceof HostConnection) ?
          new Packet(301, this.userName) :
          new Packet(302, 	to);

      this.outbox.appendPacket(chunk2);

      Packet chunk3 = new Packet(303, timestamp);

      this.outbox.appendPacket(chunk3);

      Packet chunk4 = new Packet(304, text);
      this.outbox.appendPacket(chunk4);

      wake();
    }
  }

  public final void sendPing(int arg)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 8);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(10, arg);

      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  private void sendDeviceInfo()
  {
    // Fetched before taking the lock, so the listener call does not hold outbox.
    String str = this.listener.getDeviceInfo();
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 40);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(41, str);

      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  public final void requestStats()
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 821);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(800, this.listener.getBackendName());

      this.outbox.appendPacket(chunk2);

      // The request carries a single zero byte under tag 34.
      byte[] arrayOfByte = new byte[1];
      arrayOfByte[0] = 0;

      Packet chunk3 = new Packet(34, arrayOfByte);

      this.outbox.appendPacket(chunk3);

      wake();
    }
  }

  public final void sendPlatformInfo()
  {
    // Needs at least five entries, and entry 3 must parse as an int. That parse happens after four
    // chunks are already appended, so a NumberFormatException leaves them queued without a wake.
    String[] arrayOfString = this.listener.getPlatformInfo();

    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 44);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(21, arrayOfString[0]);

      this.outbox.appendPacket(chunk2);

      Packet chunk3 = new Packet(22, arrayOfString[1]);
      this.outbox.appendPacket(chunk3);

      Packet chunk4 = new Packet(45, arrayOfString[2]);
      this.outbox.appendPacket(chunk4);

      Packet chunk5 = new Packet(800, Integer.parseInt(arrayOfString[3]));

      this.outbox.appendPacket(chunk5);

      Packet chunk6 = new Packet(801, arrayOfString[4]);

      this.outbox.appendPacket(chunk6);

      wake();
    }
  }

  public final void sendStringArray(String[] strings)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 42);

      this.outbox.appendPacket(chunk1);

      // The count goes first, then each string under tag 8, so the reader can size its array.
      Packet chunk2 = new Packet(43, strings.length);

      this.outbox.appendPacket(chunk2);
      
      for (int ii = 0; ii < strings.length; ii++)
      {
        Packet chunk3 = new Packet(8, strings[ii]);
        this.outbox.appendPacket(chunk3);
      }
      wake();
    }
  }

  public final void sendGamerConnect()
  {
    synchronized (this.outbox) {
      // Nothing is queued until a userName is set.
      if (this.userName != null) {
        Packet chunk1 = new Packet(4, 818);

        this.outbox.appendPacket(chunk1);

        Packet chunk2 = new Packet(8, this.userName);

        this.outbox.appendPacket(chunk2);

        wake();
      }
    }
  }

  public final void logout()
  {
    synchronized (this.outbox) {
      if (this.userName != null) {
        // Set before queuing, so the reader's end of stream is not treated as a lost connection.
        this.disconnecting = true;
        Packet chunk1 = new Packet(4, 15);

        this.outbox.appendPacket(chunk1);

        Packet chunk2 = new Packet(8, this.userName);

        this.outbox.appendPacket(chunk2);

        wake();
      }
    }
    try {
      // Waits for the poll thread to finish; a null pollThread or an interruption is ignored.
      this.pollThread.join();
    }
    catch (Exception ignored)
    {
    }
    // logged out: the server's closing of the socket is not a lost connection to reconnect
    this.state = 1;
  }

  public final void sendMessage(String message)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 369);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(8, message);

      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  public final void sendData(byte[] data)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 18);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(802, data);
      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  public  final void sendByte(byte data)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 811);

      this.outbox.appendPacket(chunk1);
      // Sent the same way as sendBytes, with a one-byte payload.
      byte[] arrayOfByte = { data };
      
      Packet chunk2 = new Packet(802, arrayOfByte);
      this.outbox.appendPacket(chunk2);

      wake();
    }
  }
  
  public void sendAck()
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 370);

      this.outbox.appendPacket(chunk1);

      wake();
    }
  }

  public final void requestBalance()
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 825);
      this.outbox.appendPacket(chunk1);

      wake();
    }
  }

  public final  void sendInt(int i)
  {
    synchronized (this.outbox) {

      Packet chunk1 = new Packet(4, 900);

      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(819, i);
      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  public final void requestJoin(byte[] data)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 836);
      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(817, this.index);
      this.outbox.appendPacket(chunk2);

      Packet chunk3 = new Packet(802, data);
      this.outbox.appendPacket(chunk3);

      // sendTimestamp locks outbox again. Java monitors are reentrant, so this does not block; the
      // timestamp and command 13 follow in the same batch.
      sendTimestamp();
    }
  }

  public final  void answerJoin(String name, int data)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 837);
      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(8, name);
      this.outbox.appendPacket(chunk2);

      Packet chunk3 = new Packet(818, data);
      this.outbox.appendPacket(chunk3);

      sendTimestamp();
    }
  }

  public final void sendTimestamp()
  {
    synchronized (this.outbox) {
      // Tag 3 carries the stored timestamp, followed by the command-13 header.
      Packet chunk1 = new Packet(3, this.timestamp);
      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(4, 13);
      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  public final void sendCancel()
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 815);
      this.outbox.appendPacket(chunk1);

      wake();
    }
  }

  public final void sendBytes(byte[] data)
  {
    synchronized (this.outbox) {
      Packet chunk1 = new Packet(4, 811);
      this.outbox.appendPacket(chunk1);

      Packet chunk2 = new Packet(802, data);
      this.outbox.appendPacket(chunk2);

      wake();
    }
  }

  /**
   * Does nothing while pollThread is null. notifyAll needs the thread's monitor, which is why the
   * synchronized block is there.
   */
  public final void wake()
  {
    if (this.pollThread != null) {
      try {
        synchronized (this.pollThread) {
          this.pollThread.notifyAll();
        }
      }
      catch (Exception ignored)
      {
      }
    }
  }

}
