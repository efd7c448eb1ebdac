/*
 * Decodes one tagged value from a stream into a Packet. The header is a 2-byte name, a 1-byte type
 * and a 4-byte length, all little-endian. The data bytes that follow are then converted according
 * to the type. Packet.isValidSize checks the length before the data buffer is allocated. A short
 * read at any stage raises EOFException naming the field being read, and an unknown type raises
 * IOException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkReader {

    private ChunkReader() {}

    /**
     * Returns the buffer length once every byte is filled, or -1 if the stream ends first; any
     * bytes read before the end are then dropped.
     */
    private static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int readCount = 0;
        int offset = 0;
        // Keeps reading into the unfilled tail until it is full or read reports end of stream.
        while ((readCount = inputStream.read(buffer, offset, buffer.length - offset)) >= 0) {
            offset += readCount;
            if (offset < buffer.length) continue;
            break;
        }
        if (readCount < 0) return -1;
        return buffer.length;
    }

    public static Packet readChunk(InputStream inputStream) throws IOException, EOFException {
        byte[] buffer = new byte[2];
        if (readFully(inputStream, buffer) < 0) throw new EOFException("EOF while chunk NAME reading");
        // Little-endian: bytes 0x34 then 0x12 give name 0x1234.
        int chunk_name = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
        buffer = new byte[1];
        if (readFully(inputStream, buffer) < 0) throw new EOFException("EOF while chunk TYPE reading");
        int chunk_type = buffer[0] & 0xFF;
        buffer = new byte[4];
        if (readFully(inputStream, buffer) < 0) throw new EOFException("EOF while chunk LENGTH reading");
        // A top byte of 0x80 or more makes chunk_size negative, and that value goes to
        // Packet.isValidSize unchanged.
        int chunk_size = ((buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24));
        // A rejected length fails here, before any data is read, with the name, type name and size
        // in the message.
        if (!Packet.isValidSize(chunk_type, chunk_size)) throw new IOException("Invalid chunk size; chunk name: " + chunk_name + ", chunk type: " + Packet.typeName(chunk_type) + ", chunk size: " + chunk_size);
        buffer = new byte[chunk_size];
        if (readFully(inputStream, buffer) < 0) throw new EOFException("EOF while chunk DATA reading");
        Packet chunk = null;
        switch (chunk_type) {
        case 2:
            chunk = new Packet(chunk_name, buffer[0]);
            break;
        case 3:
            // The cast keeps only the low 16 bits, so bytes 0xFF 0xFF give -1.
            short _short = (short)((buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8));
            chunk = new Packet(chunk_name, _short);
            break;
        case 4:
            int _int = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
            chunk = new Packet(chunk_name, _int);
            break;
        case 1:
            // Only a data byte of exactly 1 means true; 0, 2 or any other value means false.
            boolean _boolean = buffer[0] == 1 ? true : false;
            chunk = new Packet(chunk_name, _boolean);
            break;
        case 6:
            String _string = CodecUtils.decodeUtf(buffer);
            chunk = new Packet(chunk_name, _string);
            break;
        case 7:
            chunk = new Packet(chunk_name, buffer);
            break;
        case 5:
            long _long = buffer[0] & 0xFF;
            // Masking with 0xFFL widens each byte to long before the shift; with an int, a shift
            // of 32 or more would wrap the shift count.
            for (int i = 1; i < 8; i++) _long |= ((buffer[i] & 0xFFL) << i*8);
            chunk = new Packet(chunk_name, _long);
            break;
        default: throw new IOException("Invalid chunk type: " + chunk_type);
        }
        return chunk;
    }

}
