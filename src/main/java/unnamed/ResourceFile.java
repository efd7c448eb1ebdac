/*
 * Reads the archive header once to learn each entry's name, length and byte offset, then reads any
 * entry by opening the resource again and skipping to that offset. If the header cannot be read,
 * the error is logged rather than thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reader of an .irf archive: int count; count x {UTF name; int length}; then the entries' bytes in order. */
public final class ResourceFile {
    private String path;
    private String[] names = new String[0];
    private int[] lengths = new int[0];
    private int[] offsets = new int[0];

    public ResourceFile(String path) {
        this.path = path;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readInt();
            int offset = 4;
            names = new String[count];
            lengths = new int[count];
            offsets = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                lengths[i] = in.readInt();
                // Each header entry is 2 length bytes, the name's modified UTF-8 bytes and a
                // 4-byte length, so a name "board" adds 2 + 5 + 4 = 11 to the 4 bytes of the
                // count.
                offset += 2 + utfLength(names[i]) + 4;
            }
            for (int i = 0; i < count; i++) {
                offsets[i] = offset;
                offset += lengths[i];
            }
            in.close();
        } catch (Exception e) {
            DebugLog.addMessage("Can't read " + path + ": " + e.toString());
        }
    }

    private static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Counts bytes the way readUTF encodes them: char 0 and chars up to 0x7FF take 2 bytes
            // and higher chars take 3, so 'é' counts as 2.
            n += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
        }
        return n;
    }

    public final int findIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final int getLength(int index) {
        return lengths[index];
    }

    /**
     * An index of -1 from findIndex throws on offsets and so returns null. The stream is not cut
     * at the entry's end, so reading past getLength(index) bytes runs into the next entry.
     */
    public final DataInputStream openStreamAt(int index) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(stream);
            in.skipBytes(offsets[index]);
            return in;
        } catch (Exception e) {
            DebugLog.addMessage("Can't open entry " + index + " of " + path);
            return null;
        }
    }

    public final DataInputStream openStream(String name) {
        return openStreamAt(findIndex(name));
    }
}
