/*
 * Static helpers: big-endian int and long byte conversion through Data streams, length-prefixed
 * modified UTF-8 strings, date and duration text, character-class checks, random 10-character
 * codes and a 16-bit CRC. randomCode draws characters through randomBelow and nextBounded, and
 * repeats until isWeakPassword rejects nothing. The other methods stand alone.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public final class CodecUtils
{
  /**
   * For example, 7 and 2 give 5 >> 1 = 2; the order of the arguments does not matter.
   */
  public static int halfDifference(int i, int index) {
    return Math.abs(i - index) >> 1;
  }

  /**
   * Created on first use by randomBelow, which also locks on it.
   */
  private static java.util.Random random = null;

  /**
   * For a power of two, the top bits of 31 non-negative random bits are scaled down: n = 8 keeps
   * the top 3 bits. Otherwise, draws whose block of n would pass Integer.MAX_VALUE overflow the
   * check to a negative value and are drawn again, which keeps every remainder equally likely.
   */
  private static int nextBounded(int n) {
    if (n <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }

    if ((n & -n) == n) {
      return (int)((n * (random.nextInt() & 2147483647L)) >> 31);
    }
    int bits;
    do {
      bits = random.nextInt() & 2147483647;
    }
    while (bits - (bits % n) + (n - 1) < 0);

    return bits % n;
  }

  private static int randomBelow(int n) {
    if (random == null) {
      random = new java.util.Random();
    }
    synchronized (random) {
      // Passing n + 1 makes the result range 0..n inclusive.
      return Math.abs(nextBounded(n + 1));
    }
  }

  public static byte[] encodeUtf(String data)
    throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(outputStream);

    // writeUTF adds a 2-byte length prefix, and throws UTFDataFormatException when the encoded
    // text exceeds 65535 bytes.
    localDataOutputStream.writeUTF(data);

    return outputStream.toByteArray();
  }

  public static String decodeUtf(byte[] data)
    throws IOException
  {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(inputStream);

    return localDataInputStream.readUTF();
  }

  public static byte[] toBytesInt(int v)
    throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(outputStream);

    // Four big-endian bytes: 258 becomes 00 00 01 02. fromBytesInt throws EOFException on fewer
    // than 4 bytes.
    dataOut.writeInt(v);

    return outputStream.toByteArray();
  }

  public static int fromBytesInt(byte[] data)
    throws IOException
  {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(inputStream);

    return localDataInputStream.readInt();
  }

  public static byte[] toBytesLong(long v)
    throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(outputStream);

    dataOut.writeLong(v);

    return outputStream.toByteArray();
  }

  public static long fromBytesLong(byte[] data)
    throws IOException
  {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(inputStream);

    return localDataInputStream.readLong();
  }

  public static final void writeString(OutputStream output, String str) throws IOException
  {
    byte[] data = encodeUtf(str);
    DataOutputStream dataOut = new DataOutputStream(output);
    // The int length counts encodeUtf's bytes, including its own 2-byte prefix. For example, "ab"
    // is written as 00 00 00 04 00 02 61 62. readString reverses this exactly.
    dataOut.writeInt(data.length);
    output.write(data);
  }

  public static final String readString(DataInputStream inputStream) throws IOException
  {
    int len = inputStream.readInt();
    byte[] data = new byte[len];
    inputStream.readFully(data, 0, len);
    return decodeUtf(data);
  }

  public static String formatDate(long paramLong) {
    String timeString = new String();

    Calendar localCalendar;
    (localCalendar = Calendar.getInstance()).setTime(new Date(paramLong));

    int month  = localCalendar.get(Calendar.MONTH);
    month++;
    String str2 = month < 10 ? "0" + month : "" + month;
    int min    = localCalendar.get(Calendar.MINUTE);
    String strMin = min < 10 ? "0" + min : "" + min;

    // Month and minute are zero-padded, day and hour are not: 5 March at 09:07 gives "5.03 9:07".
    timeString = localCalendar.get(Calendar.DAY_OF_MONTH) + "." + str2 + " " +
                 localCalendar.get(Calendar.HOUR_OF_DAY) + ":" + strMin;

    return timeString;
  }

  public static String formatDuration(long paramLong)
  {
    // For example, 3725000 ms gives 3725 s, 62 min and 1 h, then 5 s and 2 min left over, so
    // "1:02:05". Hours are not padded.
    long sec    = paramLong / 1000L;
    long minute = sec / 60L;

    int hours   = (int)(minute / 60L);
    long seconds= sec - minute * 60L;
    minute      = minute - hours * 60;

    String str2 = seconds < 10L ? "0" + seconds : "" + seconds;
    String str3 = minute < 10L ? "0" + minute : "" + minute;

    return hours + ":" + str3 + ":" + str2;
  }

  /**
   * Also accepts '-'. Null and empty strings return false.
   */
  public static boolean isAlphanumeric(String paramString)
  {
    if (paramString == null)
      return false;
    boolean bool = true;
    if (paramString.length() == 0)
      return false;
    int i = 0;
    do
      if ((paramString.charAt(i) == '-') || ((paramString.charAt(i) >= '0') && (paramString.charAt(i) <= '9')) || ((paramString.charAt(i) >= 'A') && (paramString.charAt(i) <= 'Z')) || ((paramString.charAt(i) >= 'a') && (paramString.charAt(i) <= 'z')))
      {
        i++; } else {
        bool = false;
      }
    while ((i < paramString.length()) && (bool));

    return bool;
  }

  public static String randomCode()
  {
    String str2 = null;
    StringBuffer localStringBuffer;
    do
    {
      int length = 10;
      localStringBuffer = new StringBuffer(length);
      int i = 0;
      do
      {
        // Yields 0..61, 62 values: 0-9 plus 48 gives '0'-'9', 10-35 plus 55 gives 'A'-'Z', and
        // 36-61 plus 61 gives 'a'-'z'.
        int index = randomBelow(61);
        if (index <= 9)
          index += 48;
        else if (index <= 35)
          index += 55;
        else {
          index += 61;
        }
        localStringBuffer.append((char)index);
        i++;
      }while (i < length);

      str2 = "";
    }
    while (isWeakPassword(localStringBuffer.toString(), str2));
    return localStringBuffer.toString();
  }

  /**
   * Weak when shorter than 6, equal to login ignoring case, or missing either an ASCII digit or an
   * ASCII letter. A null login throws NullPointerException.
   */
  public static boolean isWeakPassword(String password, String login)
  {
    int i = password.length();
    if (i < 6) {
      return true;
    }
    if (password.toUpperCase().equals(login.toUpperCase())) {
      return true;
    }
    int j = 0;
    int k = 0;
    int m = 0;
    while (m < i)
    {
      if ((j != 0) && (k != 0))
        break;
      if ((password.charAt(m) >= '0') && (password.charAt(m) <= '9'))
        j = 1;
      else if (((password.charAt(m) >= 'A') && (password.charAt(m) <= 'Z')) || ((password.charAt(m) >= 'a') && (password.charAt(m) <= 'z')))
        k = 1;
      m++;
    }
    if ((j != 0) && (k != 0))
      return false;
    return true;
  }

  public static final int crc16(byte[] paramArrayOfByte) {
    // Starts from 0xFFFF and shifts right with the polynomial 0xA001 for 8 rounds per byte.
    int i = 65535;
    int j = 0;
    while (j < paramArrayOfByte.length)
    {
      // The byte is sign-extended, so values of 0x80 and above also flip the upper bits, and the
      // rounds shift those down into the low bits.
      i ^= paramArrayOfByte[j];
      for (int k = 0; k < 8; k++)
      {
        if ((i & 0x1) == 1) {
          i = i >>> 1 ^ 0xA001;
          continue;
        }
        i >>>= 1;
      }

      j++;
    }

    // Keeps only the low 16 bits.
    i &= 65535;
    return i;
  }
}
