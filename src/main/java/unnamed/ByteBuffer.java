/*
 * A growable byte array that collects encoded packets and writes them to a stream in one call.
 * Appending, reset and flush all synchronize on the instance.
 */
package unnamed;

import java.io.OutputStream;

public final class ByteBuffer
{
  private int capacity;
  public int length;
  private byte[] buffer;

  public ByteBuffer()
  {
    this.capacity = 512;
    this.length = 0;
    this.buffer = null;
    this.buffer = new byte[this.capacity];
    this.length = 0;
  }

  private void grow(int newCap)
  {
    byte[] tmp = new byte[newCap];

    System.arraycopy(this.buffer, 0, tmp, 0, this.length);

    this.buffer = tmp;
    this.capacity = newCap;
  }

  private synchronized void appendByte(byte[] val) {
    // Growth leaves 64 spare bytes. Example: with a length of 500 and a 20-byte packet, 520
    // exceeds 512, so the capacity becomes 584.
    if (this.length + val.length > this.capacity) {
      grow(this.length + val.length + 64);
    }
    System.arraycopy(val, 0, this.buffer, this.length, val.length);
    this.length += val.length;
  }

  public final void appendPacket(Packet pack) {
    appendByte(pack.toBytes());
  }

  public final synchronized void reset()
  {
    this.length = 0;
  }

  public final synchronized void flushTo(OutputStream stream) throws Exception
  {
    // reset runs only after a successful write, so a failed flush leaves the bytes in place.
    stream.write(this.buffer, 0, this.length);
    reset();
  }
}
