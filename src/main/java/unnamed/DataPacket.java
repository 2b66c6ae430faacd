/*
 * Encodes and decodes a keyed record of typed values in a length-prefixed binary layout. The
 * layout is a type byte that must be 2, a short packet id, a short flags word and an int byte
 * count, followed by each entry as a short key, an int length and that many value bytes. toBytes
 * writes this layout, readFrom parses one record into the instance, and parseAll reads records
 * back to back from one array. The typed getters look a key up and return null when it is absent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataPacket {
        /**
         * Maps a boxed Short key to its TypedValue, one value per key, so putEntry and readFrom
         * replace an earlier entry that has the same key.
         */
        private Hashtable entries;
        public short packetId;
        private short flags;

        public DataPacket() {
                this.entries = new Hashtable();
        }

        public DataPacket(short packetId) {
                this.entries = new Hashtable();
                this.packetId = packetId;
        }

        public final short getFlags() {
                return this.flags;
        }

        public final void setFlags(short flags) {
                this.flags = flags;
        }

        public final TypedValue getEntry(short key) {
                return (TypedValue) this.entries.get(new Short(key));
        }

        public final void putEntry(TypedValue value) {
                this.entries.put(new Short(value.getKey()), value);
        }

        /**
         * Each typed getter looks the key up and leaves the conversion to the TypedValue; a
         * missing key gives null rather than a default value.
         */
        public final Byte getByteValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.getByte();
                }
        }

        public final Short getShortValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.getShort();
                }
        }

        public final Integer getIntValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.getInt();
                }
        }

        public final Long getLongValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.getLong();
                }
        }

        public final String getStringValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.getString();
                }
        }

        public final byte[] getBytesValue(short key) {
                TypedValue value = this.getEntry(key);
                if (value == null) {

                        return null;
                } else {
                        return value.toBytes();
                }
        }

        public final int getEntryCount() {
                return this.entries.size();
        }

        /**
         * Sums the bytes toBytes writes after its 9-byte header: 6 per entry (2 for the key, 4 for
         * the length) plus the value size. Two entries of 3 and 10 bytes give 6 + 3 + 6 + 10 = 25,
         * and no entries give 0.
         */
        private int computeDataSize() {
                int total = 0;
                Enumeration list = this.entries.elements();

                while (list.hasMoreElements()) {
                        TypedValue value = (TypedValue) list.nextElement();
                        total += 6 + value.getSize();
                }

                return total;
        }

        /**
         * Replaces this packet's id, flags and entries with one record read from the stream;
         * earlier entries are dropped because the table is recreated. A wrong type byte, a bad
         * length or end of stream leaves through rethrow as an unchecked exception.
         */
        public final void readFrom(InputStream is) {
                try {
                        DataInputStream dis = new DataInputStream(is);
                        byte packetTypeId = dis.readByte();
                        if (packetTypeId != 2) {
                                throw new IOException("Invalid packet id:2");
                        } else {
                                this.packetId = dis.readShort();
                                this.flags = dis.readShort();
                                this.entries = new Hashtable();
                                // The count covers all entries; each pass subtracts 6 plus the
                                // value length, and a count of zero or less reads no entries.
                                int dataLen = dis.readInt();
                                short key = 0;
                                int valueLen = 0;

                                while (dataLen > 0) {
                                        key = dis.readShort();
                                        valueLen = dis.readInt();
                                        // The value must fit in what remains after its own 6-byte
                                        // header. With 20 bytes left, lengths 0 to 14 pass; a
                                        // leftover under 6 bytes makes the bound negative, so any
                                        // length fails.
                                        if (valueLen < 0 || valueLen > dataLen - 6) {
                                                throw new IOException("Invalid value length:" + valueLen);
                                        }
                                        byte[] valueBytes = readBytes(dis, valueLen);
                                        this.putEntry(new TypedValue(key, valueBytes));
                                        dataLen -= 6 + valueLen;
                                }
                        }
                } catch (Throwable thrown) {
                        throw rethrow(thrown);
                }
        }

        /**
         * DataInputStream does not read ahead, so each readFrom leaves the shared stream at the
         * start of the next record. An empty array gives null rather than an empty array, and one
         * malformed record throws, losing the records already read.
         */
        public static DataPacket[] parseAll(byte[] data) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                Vector packetList = new Vector();

                while (bais.available() > 0) {
                        DataPacket packet = new DataPacket();
                        packet.readFrom(bais);
                        packetList.addElement(packet);
                }

                int count = packetList.size();
                if (count == 0) {

                        return null;
                } else {
                        DataPacket[] result = new DataPacket[count];
                        packetList.copyInto(result);

                        return result;
                }
        }

        /**
         * Presizes the buffer to the 9 header bytes plus computeDataSize. Entries follow the
         * table's enumeration order, and readFrom keys each value again as it reads, so it does
         * not rely on that order.
         */
        public final byte[] toBytes() throws IOException {

                ByteArrayOutputStream bos = new ByteArrayOutputStream(9 + this.computeDataSize());
                DataOutputStream dos = new DataOutputStream(bos);
                byte packetTypeId = 2;
                dos.write(packetTypeId);
                dos.writeShort(this.packetId);
                dos.writeShort(this.flags);
                dos.writeInt(this.computeDataSize());
                Enumeration entryList = this.entries.elements();

                while (entryList.hasMoreElements()) {
                        TypedValue value = (TypedValue) entryList.nextElement();
                        dos.writeShort(value.getKey());
                        dos.writeInt(value.getSize());
                        byte[] valueBytes = value.toBytes();
                        dos.write(valueBytes, 0, valueBytes.length);
                }

                return bos.toByteArray();
        }

        /**
         * Reads exactly length bytes in chunks of at most 4096, so a large declared length
         * allocates no large buffer before the data arrives. A short read just loops, end of
         * stream throws EOFException, and length 0 returns an empty array.
         */
        private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
                byte[] buffer = new byte[Math.min(length, 4096)];
                ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);
                int remaining = length;
                while (remaining > 0) {
                        int read = dis.read(buffer, 0, Math.min(remaining, buffer.length));
                        if (read < 0) {
                                throw new EOFException();
                        }
                        bos.write(buffer, 0, read);
                        remaining -= read;
                }
                return bos.toByteArray();
        }

        // Passes unchecked exceptions and errors through; a checked one is wrapped unchecked.
        private static RuntimeException rethrow(Throwable thrown) {
                if (thrown instanceof Error) {
                        throw (Error) thrown;
                }
                return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
        }
}
