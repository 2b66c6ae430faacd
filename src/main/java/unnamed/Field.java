package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A single id-tagged value, either typed (byte, short, int, long, char, String) or raw binary.
 * Fields read from a stream are always binary, and the typed getters then decode their leading
 * bytes big-endian.
 */
public final class Field {

    /**
     * Field types
     */
    private static final byte _BINARY = 1;
    private static final byte _BYTE = 2;
    private static final byte _INT = 3;
    private static final byte _SHORT = 4;
    private static final byte _LONG = 5;
    private static final byte _CHAR = 6;
    private static final byte _STRING = 7;

    /**
     * Only used in memory and by toString. Packet writes no type code, so a reader gets every
     * field back as binary.
     */
    private byte type;

    private Object value;

    /**
     * Field Id
     */
    public short fieldId;

    /**
     * Field data size
     */
    public int dataSize;

    /**
     * Construct Field with field id and byte value
     * @param id Field id
     * @param data Byte value
     */
    public Field(short id, byte data) {
        fieldId = id;
        setByte(data);
    }

    /**
     * Construct Field with field id and int value
     * @param id Field id
     * @param data int value
     */
    public Field(short id, int data) {
        fieldId = id;
        setInt(data);
    }

    /**
     * Construct Field with field id and short value
     * @param id Field id
     * @param data short value
     */
    public Field(short id, short data) {
        fieldId = id;
        setShort(data);
    }

    /**
     * Construct Field with field id and long value
     * @param id Field id
     * @param data long value
     */
    public Field(short id, long data) {
        fieldId = id;
        setLong(data);
    }

    /**
     * Construct Field with field id and char value
     * @param id Field id
     * @param data char value
     */
    public Field(short id, char data) {
        fieldId = id;
        setChar(data);
    }

    /**
     * Construct Field with field id and String value
     * @param id    Field id
     * @param data  String value
     */
    public Field(short id, String data) {
        fieldId = id;
        setString(data);
    }

    /**
     * Construct Field with field id and raw data
     * @param id        Field id
     * @param rawData   Binary data
     */
    public Field(short id, byte[] rawData) {
        fieldId = id;
        setBytes(rawData);
    }

    /**
     * Get Field size in bytes
     * @return Field size in bytes
     */
    public final int getSize() {
        // The 6 bytes are the 2-byte field id and the 4-byte size that Packet writes before the
        // data, so an int field takes 6 + 4 = 10 bytes.
        return 6 + dataSize;
    }

    /**
     * Returns Byte value
     * <br><b>-or-</b></br>
     * Returns first byte of the buffer
     *
     * @return byte value
     */
    public final Byte getByte() {
        if (type == _BYTE) {
            return (Byte)value;
        } else if (type == _BINARY) {
            // Only the first byte is returned and the rest of the buffer is ignored. An empty
            // buffer gives null, as the other getters give for a short one.
            byte[] data = (byte[])value;
            if (data.length > 0) {
                return new Byte(data[0]);
            }
        }
        return null;
    }

    /**
     * Sets Byte value
     * @param data  byte data
     */
    private void setByte(byte data) {
        type        = _BYTE;
        dataSize    = 1;
        value       = new Byte(data);
    }

    /**
     * Returns char value
     * <b>-or-</b>
     * Returns first char of the buffer
     *
     * @return  Char data
     */
    public final Character getChar() {
        if (type == _CHAR) {
            return (Character)value;
        } else if (type == _BINARY) {
            DataInputStream dataIS  = null;
            char result = 0;
            try {
                dataIS = new DataInputStream(new ByteArrayInputStream((byte[])value));
                // Needs at least 2 bytes. A shorter buffer raises EOFException, which is caught,
                // so the method returns null. Extra bytes are ignored.
                result = dataIS.readChar();
                return new Character(result);
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Sets char value
     * @param data  char data
     */
    private void setChar(char data) {
        type        = _CHAR;
        dataSize    = 2;
        value       = new Character(data);
    }

    /**
     * Returns int value
     * <b>-or-</b>
     * Returns first 4 bytes of the Field
     * @return  int data
     */
    public final Integer getInt() {
        if (type == _INT) {
            return (Integer)value;
        } else if (type == _BINARY) {
            DataInputStream dataIS  = null;
            int result = 0;
            try {
                dataIS = new DataInputStream(new ByteArrayInputStream((byte[])value));
                // Reads the first 4 bytes big-endian, e.g. 00 00 01 02 gives 258. Fewer than 4
                // bytes ends in EOFException and a null result.
                result = dataIS.readInt();
                return new Integer(result);
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Sets int value
     * @param data  int data
     */
    private void setInt(int data) {
        type        = _INT;
        dataSize    = 4;
        value       = new Integer(data);
    }

    /**
     * Returns long value
     * <b>-or-</b>
     * Returns first 8 bytes of the Field
     * @return  long data
     */
    public final Long getLong() {
        if (type == _LONG) {
            return (Long)value;
        } else if (type == _BINARY) {
            DataInputStream dataIS  = null;
            long result = 0l;
            try {
                dataIS = new DataInputStream(new ByteArrayInputStream((byte[])value));
                // Needs at least 8 bytes, read big-endian. A shorter buffer gives null.
                result = dataIS.readLong();
                return new Long(result);
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Sets long value
     * @param data    long data
     */
    private void setLong(long data) {
        type        = _LONG;
        dataSize    = 8;
        value       = new Long(data);
    }

    /**
     * Returns short value
     * <br><b>-or-</b></br>
     * Returns first 2 bytes of the Field
     * @return  short value
     */
    public final Short getShort() {
        if (type == _SHORT) {
            return (Short)value;
        } else if (type == _BINARY) {
            DataInputStream dataIS  = null;
            short result = 0;
            try {
                dataIS = new DataInputStream(new ByteArrayInputStream((byte[])value));
                // Needs at least 2 bytes, read big-endian. A shorter buffer gives null.
                result = dataIS.readShort();
                return new Short(result);
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Sets short value
     * @param data  short data
     */
    private void setShort(short data) {
        type        = _SHORT;
        dataSize    = 2;
        value       = new Short(data);
    }

    /**
     * Returns String value
     * <b>-or-</b>
     * Returns all bytes of the Field decoded as ISO8859_1
     * @return  String data
     */
    public final String getString() {
        if (type == _STRING) {
            return (String)value;
        } else if (type == _BINARY) {
            String result = "";
            try {
                // ISO8859_1 maps each byte to exactly one char, so the string length equals the
                // byte count.
                result = new String((byte[])value, "ISO8859_1");
            } catch (Exception e) {
                return null;
            }
            return result;
        }

        return null;
    }

    /**
     * Sets string value
     * @param data  String data
     */
    private void setString(String data) {
        type        = _STRING;
        value       = data;
        // The char count equals the encoded byte count only because getBytes encodes ISO8859_1 at
        // one byte per char. A null string fails here with NullPointerException.
        dataSize    = data.length();
    }

    /**
     * Returns Field data bytes
     * @return  byte array
     */
    public final byte[] getBytes() {
        // Encodes big-endian as DataOutputStream writes. Typed cases go through the getters, which
        // return the stored value because the type matches. Returns null if encoding fails.
        ByteArrayOutputStream bos   = new ByteArrayOutputStream(dataSize);
        DataOutputStream dos        = new DataOutputStream(bos);
        try {
            byte[] data;
            switch (type) {
                case _BYTE:
                    dos.writeByte(getByte().byteValue());
                    break;
                case _SHORT:
                    dos.writeShort(getShort().shortValue());
                    break;
                case _INT:
                    dos.writeInt(getInt().intValue());
                    break;
                case _LONG:
                    dos.writeLong(getLong().longValue());
                    break;
                case _CHAR:
                    dos.writeChar(getChar().charValue());
                    break;
                case _STRING:
                    data = getString().getBytes("ISO8859_1");
                    dos.write(data, 0, data.length);
                    break;
                case _BINARY:
                    data = (byte[])value;
                    dos.write(data, 0, data.length);
                    break;
            }
        } catch (IOException ioe) {
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Sets Binary value
     * @param data  Binary data
     */
    private void setBytes(byte[] data) {
        type        = _BINARY;
        // Copies the caller's array so that later changes to it alter neither this field's value
        // nor its dataSize. A null array throws NullPointerException.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        dataSize    = copy.length;
        value       = copy;
    }

    public final String toString() {
        StringBuffer res = new StringBuffer();
        // Output looks like "Field 7 3[4] 258", with the type shown as its numeric code.
        res.append("Field ").append(fieldId).append(" ").append(type);

        res.append("[").append(dataSize).append("] ");
        switch (type) {
            case _BYTE:
                res.append(getByte());
                break;
            case _SHORT:
                res.append(getShort());
                break;
            case _INT:
                res.append(getInt());
                break;
            case _CHAR:
                res.append(getChar());
                break;
            case _LONG:
                res.append(getLong());
                break;
            case _STRING:
                res.append(getString());
                break;
            case _BINARY:
                // For empty binary data toHex returns null, and "null" is appended.
                res.append(toHex(getBytes()));
                break;
        }
        return res.toString();
    }

    private static String toHex (byte[] bb) {

        if (bb != null && bb.length > 0) {
            String digits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "A", "B", "C", "D", "E", "F" };
            StringBuffer result = new StringBuffer(2 * bb.length);
            for (int i = 0; i < bb.length; i++) {
                byte c = (byte)(bb[i] & 0xF0);
                // c is a sign-extended byte, e.g. 0xAB gives -96. After promotion to int the shift
                // keeps high bits set, so the & 0x0F is needed to get 10, which prints as "A".
                byte d = (byte)(c >>> 4 & 0x0F);
                result.append(digits[d]);
                result.append(digits[(byte)(bb[i] & 0x0F)]);
                // Every byte, including the last, is followed by a space: {0x0A, 0xFF} gives "0A
                // FF ".
                result.append(' ');
            }
            return new String(result);
        }
        return null;

    }
}
