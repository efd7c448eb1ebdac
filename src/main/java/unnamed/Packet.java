/*
 * Models one tag-type-length-value field: each public constructor fixes a type code from 1
 * (boolean) to 7 (byte array) and a payload length, and toBytes writes a 7-byte little-endian
 * header followed by the payload. isValidSize checks a received type and length pair, and typeName
 * turns a type code into a readable name. Strings are UTF-encoded by CodecUtils twice, once in the
 * constructor to measure them and again in toBytes.
 */
package unnamed;

import java.io.IOException;

public final class Packet {
    public final int tag;
    public final int typeCode;
    public final int length;
    public final Object value;

    /**
     * Private, so the type code and length always come from one of the typed constructors below.
     */
    private Packet(final int TAG, final int TYPE, final int LENGTH, final Object VALUE) {
        this.tag = TAG;
        this.typeCode = TYPE;
        this.length = LENGTH;
        this.value = VALUE;
    }

    public Packet(final int TAG, final boolean value) {
        this(TAG, 1, 1, new Boolean(value));
    }

    public Packet(final int TAG, final byte value) {
        this(TAG, 2, 1, new Byte(value));
    }

    public Packet(final int TAG, final short value) {
        this(TAG, 3, 2, new Short(value));
    }

    public Packet(final int TAG, final int value) {
        this(TAG, 4, 4, new Integer(value));
    }

    public Packet(final int TAG, final long value) {
        this(TAG, 5, 8, new Long(value));
    }

    public Packet(final int TAG, final byte[] value) {
        // A null array throws here. The array is kept as passed, so later changes to it show up in
        // toBytes.
        this(TAG, 7, value.length, value);
    }

    public Packet(final int TAG, final String value) {
        this.tag = TAG;
        this.typeCode = 6;
        byte[] bytes = null;
        try {
            bytes = CodecUtils.encodeUtf(value);
        } catch (final IOException exc) {
        }

        // If encoding fails the length is 0 while value keeps the string; toBytes encodes again
        // and puts the fresh payload length, not this field, in its header.
        this.length = bytes != null ? bytes.length : 0;
        this.value = value;
    }

    /**
     * Types 1 to 5 need their exact size (1, 1, 2, 4, 8); strings and arrays allow 0 to 524288
     * bytes. Example: type 4 with length 2 gives false, and any type outside 1 to 7 gives false.
     */
    public static boolean isValidSize(final int type, final int length) {
        switch (type) {
        case 1:
            if (length != 1) {
                return false;
            }
            break;

        case 2:
            if (length != 1) {
                return false;
            }
            break;

        case 3:
            if (length != 2) {
                return false;
            }
            break;

        case 4:
            if (length != 4) {
                return false;
            }
            break;

        case 5:
            if (length != 8) {
                return false;
            }
            break;

        case 6:
        case 7:
            if (length < 0 || length > 524288) {
                return false;
            }
            break;

        default:
            return false;
        }
        return true;
    }

    /**
     * Throws ClassCastException when the packet does not hold a String.
     */
    public final String getString() throws ClassCastException {
        return (String)this.value;
    }

    public final byte[] getBytes() throws ClassCastException {
        return (byte[])this.value;
    }

    public static String typeName(final int typeCode) {
        switch (typeCode) {
        case 1:
            return "Boolean";

        case 2:
            return "Byte";

        case 3:
            return "Short";

        case 4:
            return "Integer";

        case 5:
            return "Long";

        case 6:
            return "String";

        case 7:
            return "Byte Array";

        default:
            return "Unknown: " + typeCode;
        }
    }

    public final byte[] toBytes() {
        byte[] payload = null;

        switch (this.typeCode) {
        case 1:
            payload = new byte[1];
            payload[0] = (byte)(((Boolean)this.value).booleanValue() ? 0x1 : 0x0);
            break;

        case 2:
            payload = new byte[1];
            payload[0] = ((Byte)this.value).byteValue();
            break;

        case 3:
            // Masking keeps only the low 16 bits of the widened short, so -2 (0xFFFE) becomes FE
            // FF.
            long val = ((Short)this.value).shortValue();
            payload = new byte[2];
            payload[0] = (byte)(val & 0xff);
            payload[1] = (byte)((val & 0xff00) >>> 8);
            break;

        case 4:
            // Bytes come out low first; for example 804 (0x324) becomes 24 03 00 00.
            val = ((Integer)this.value).intValue();
            payload = new byte[4];
            payload[0] = (byte)(val & 0xff);
            payload[1] = (byte)((val & 0xff00) >>> 8);
            payload[2] = (byte)((val & 0xff0000) >>> 16);
            payload[3] = (byte)((val & 0xff000000) >>> 24);
            break;

        case 5:
            final long longValue = ((Long)this.value).longValue();
            payload = new byte[8];
            // Each byte cast keeps only the low 8 bits of the shifted value.
            payload[0] = (byte)(longValue);
            payload[1] = (byte)(longValue >>> 8);
            payload[2] = (byte)(longValue >>> 16);
            payload[3] = (byte)(longValue >>> 24);
            payload[4] = (byte)(longValue >>> 32);
            payload[5] = (byte)(longValue >>> 40);
            payload[6] = (byte)(longValue >>> 48);
            payload[7] = (byte)(longValue >>> 56);
            break;

        case 6:
            try {
                payload = CodecUtils.encodeUtf((String)this.value);
            } catch (final Exception exc) {
                final StringBuffer buf = new StringBuffer();
                buf.append("String->bytes:").append(exc.toString());
                // A failed encoding leaves payload null, so toBytes returns null instead of a
                // packet.
                payload = null;
            }
            break;

        case 7:
            payload = (byte[])this.value;
            break;
        }
        // Returns null whenever no payload was built.
        byte[] packet = null;
        if (payload != null) {
            // header: 2-byte tag, 1-byte type, 4-byte payload length, all little-endian
            final int length = payload.length;
            // Example: Packet(4, 804) becomes 04 00 | 04 | 04 00 00 00 | 24 03 00 00, 11 bytes in
            // all; tag bits above 16 are dropped.
            packet = new byte[7 + length];
            packet[0] = (byte)this.tag;
            packet[1] = (byte)(this.tag >>> 8);
            packet[2] = (byte)this.typeCode;
            packet[3] = (byte)(length & 0xff);
            packet[4] = (byte)((length & 0xff00) >>> 8);
            packet[5] = (byte)((length & 0xff0000) >>> 16);
            packet[6] = (byte)((length & 0xff000000) >>> 24);
            for (int i = 0; i < length; ++i) {
                packet[7 + i] = payload[i];
            }
        }
        return packet;
    }
}
