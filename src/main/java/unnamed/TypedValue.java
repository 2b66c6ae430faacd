/*
 * Holds one value keyed by a short, tagged with a type code (1 raw bytes, 2 byte, 3 int, 4 short,
 * 5 long) and a byte size. Strings and byte arrays are stored as a copied byte array with type 1.
 * Each getter returns the stored object when the type matches, decodes it big-endian from the
 * bytes when the type is 1, and otherwise returns null. toBytes writes the value in the same
 * big-endian layout that those getters decode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedValue {
    private byte type;
    private short key;
    /**
     * The number of bytes toBytes produces; it is also used as the initial capacity of the output
     * buffer.
     */
    private int size;
    private Object value;

    public TypedValue(short key, byte b) {
        this.key = key;
        this.type = 2;
        this.size = 1;
        this.value = new Byte(b);
    }

    public TypedValue(short key, int i) {
        this.key = key;
        this.type = 3;
        this.size = 4;
        this.value = new Integer(i);
    }

    public TypedValue(short key, short s) {
        this.key = key;
        this.type = 4;
        this.size = 2;
        this.value = new Short(s);
    }

    public TypedValue(short key, long l) {
        this.key = key;
        this.type = 5;
        this.size = 8;
        this.value = new Long(l);
    }

    public TypedValue(short key, String str) {
        this.key = key;
        try {
            // Example: a one-character string outside ASCII can encode to 2 bytes, giving size 2.
            // If UTF-8 encoding fails, the platform default encoding is used instead.
            byte[] b = str.getBytes("UTF-8");
            storeBytes(b);
        } catch (Exception e) {
            storeBytes(str.getBytes());
        }
    }

    public TypedValue(short key, byte[] b) {
        this.key = key;
        storeBytes(b);
    }

    public final short getKey() {
        return this.key;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * For type 1, only the first stored byte is returned.
     */
    public final Byte getByte() {
        if (this.type == 2) {
            return (Byte) this.value;
        }
        // An empty byte array gives null, as the other getters give for too few bytes.
        if (this.type == 1) {
            byte[] bytes = (byte[]) this.value;
            if (bytes.length > 0) {
                return new Byte(bytes[0]);
            }
        }
        return null;
    }

    public final Integer getInt() {
        if (this.type == 3) {
            return (Integer) this.value;
        }
        if (this.type == 1) {
            try {
                // Reads the first four bytes big-endian and ignores any extra bytes. Example:
                // bytes 00 00 01 00 give 256. Fewer than four bytes raise an EOFException, which
                // is an IOException, so the result is null.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) this.value));
                return new Integer(dis.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public final Long getLong() {
        if (this.type == 5) {
            return (Long) this.value;
        }
        if (this.type == 1) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) this.value));
                // Needs at least 8 stored bytes, or it returns null.
                return new Long(dis.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public final Short getShort() {
        if (this.type == 4) {
            return (Short) this.value;
        }
        if (this.type == 1) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) this.value));
                // Needs at least 2 stored bytes, or it returns null.
                return new Short(dis.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public final String getString() {
        if (this.type == 7) {
            return (String) this.value;
        }
        if (this.type == 1) {
            try {
                // Decodes all the stored bytes, using the default encoding if UTF-8 is
                // unavailable.
                return new String((byte[]) this.value, "UTF-8");
            } catch (Exception e) {
                return new String((byte[]) this.value);
            }
        }
        return null;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(this.size);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            switch (this.type) {
                case 1:
                    byte[] valBytes = (byte[]) this.value;
                    dos.write(valBytes, 0, valBytes.length);
                    break;
                case 2:
                    // The getters here return the stored boxed value directly, because the type
                    // matches the case.
                    dos.writeByte(getByte().byteValue());
                    break;
                case 3:
                    dos.writeInt(getInt().intValue());
                    break;
                case 4:
                    dos.writeShort(getShort().shortValue());
                    break;
                case 5:
                    dos.writeLong(getLong().longValue());
                    break;
                case 7:
                    byte[] strBytes = getString().getBytes("UTF-8");
                    dos.write(strBytes, 0, strBytes.length);
                    break;
            }
            // A type not listed in the switch leaves the buffer empty and returns a zero-length
            // array.
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private void storeBytes(byte[] b) {
        this.type = 1;
        // Copying means later changes to the caller's array do not alter the stored value.
        byte[] valBytes = new byte[b.length];
        System.arraycopy(b, 0, valBytes, 0, b.length);
        this.size = valBytes.length;
        this.value = valBytes;
    }
}
