/*
 * Links a pair of board squares, with a crossed flag, and turns such links to and from a compact
 * byte record. toBytes writes a type tag chosen by subclass, both square indexes, the crossed flag
 * and one extra field for each subclass. fromStream reads the same layout back and rebuilds the
 * matching subclass, with squares that carry only their index. Both methods return null when the
 * stream fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Connection2 {
    public Square first;
    public Square second;
    public boolean crossed;

    public Connection2(Square first, Square second, boolean crossed) {
        this.first = first;
        this.second = second;
        this.crossed = crossed;
    }

    /**
     * Two links match when sameAs holds for both ends in the same order, so A-B does not match
     * B-A; the crossed flag and any subclass fields are ignored.
     */
    public final boolean matches(Connection2 connection) {
        if (connection.first.sameAs(first) && connection.second.sameAs(second)) {
            return true;
        }
        return false;
    }

    public String toString() {
        String separator = " - ";
        if (crossed) {
            separator = " X ";
        }
        return new StringBuffer().append(first.name()).append(separator).append(second.name()).toString();
    }

    public static final byte[] toBytes(Connection2 connection) {
        int type;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        byte[] bytes = null;
        try {
            // Tag 0 is a plain link, and the subclass tests decide which extra field follows. A
            // plain link takes 1+4+4+1 = 10 bytes, a TripleLink or ByteEntry 11, and a TargetLink
            // 14.
            if (connection instanceof TripleLink) {
                type = 1;
            } else
            if (connection instanceof TargetLink) {
                type = 2;
            } else
            if (connection instanceof ByteEntry) {
                type = 3;
            } else {
                type = 0;
            }
            dataStream.writeByte(type);
            dataStream.writeInt(connection.first.index);
            dataStream.writeInt(connection.second.index);
            dataStream.writeByte(connection.crossed ? 1 : 0);
            switch (type) {
                case 1:
                    dataStream.writeByte(((TripleLink) connection).queenSide ? 1 : 0);
                    break;
                    case 2:
                    dataStream.writeInt(((TargetLink) connection).target.index);
                    break;
                    case 3:
                    dataStream.writeByte(((ByteEntry) connection).kind);
                    break;
                }
            // The array is taken only after every write succeeds; if a write throws, bytes stays
            // null and null is returned.
            bytes = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
        } catch (IOException ex) {
        }
        return bytes;
    }

    public static final Connection2 fromStream(DataInputStream dataInput) {
        Connection2 connection = null;
        try {
            byte type = dataInput.readByte();
            int startIndex = dataInput.readInt();
            int endIndex = dataInput.readInt();
            // The crossed byte is consumed for every tag so that the extra field after it is read
            // from the right offset; an unknown tag leaves the result null.
            boolean crossed = dataInput.readByte() == 1;
            switch (type) {
                case 0:
                    connection = new Connection2(new Square(startIndex),
                            new Square(endIndex), crossed);
                    break;
                case 1:
                    connection = new TripleLink(new Square(startIndex),
                            new Square(endIndex), dataInput.readByte() == 1);
                    break;
                    case 2:
                    connection = new TargetLink(new Square(startIndex),
                            new Square(endIndex), new Square(dataInput.readInt()));
                    break;
                    case 3:
                    connection = new ByteEntry(new Square(startIndex),
                            new Square(endIndex), dataInput.readByte(), crossed);
                    break;
                }
        } catch (IOException ex) {
        }
        return connection;
    }
}
