/*
 * Frames and unframes binary messages made of keyed Attribute values. A message is a marker byte
 * of 2, then a short packet id, a short version, an int payload length, and then for each
 * attribute a short key, an int value length and the value bytes. write and toBytes build that
 * layout from the attribute table. read, and parse for several messages in a row, rebuild it as
 * raw-byte attributes that the typed getters decode on request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Packet
{
	// Fields
	public short packetId;
	public short version;

	public Hashtable attributes;

	// Constructors
	public Packet()
	{
		attributes = new Hashtable();
	}
	public Packet(short nPacketId)
	{
		attributes = new Hashtable();
		packetId = nPacketId;
	}

	// Methods
	private Attribute findAttribute(short key)
	{
		// Attributes are keyed by their short key, so adding a second attribute with the same key
		// replaces the first.
		return (Attribute)attributes.get(new Short(key));
	}
	
	public final void addAttribute(Attribute attr)
	{
		attributes.put(new Short(attr.key), attr);
	}
	
	public final Byte getByte(short key)
	{
		Attribute attr = findAttribute(key);
		if(attr == null)
			return null;
		else
			return attr.getByte();
	}
	
	public final Short getShort(short key)
	{
		Attribute attr = findAttribute(key);
		if(attr == null)
			return null;
		else
			return attr.getShort();
	}
	
	public final Integer getInt(short key)
	{
		Attribute attr = findAttribute(key);
		if(attr == null)
			return null;
		else
			return attr.getInt();
	}

	public final String getString(short key)
	{
		Attribute attr = findAttribute(key);
		if(attr == null)
			return null;
		else
			return attr.getString();
	}

	private int payloadSize()
	{
		int result = 0;
		for(Enumeration e = attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			result += attr.size();
		}

		return result;
	}
	
	// Header: id byte, packet id, version and payload length
	private int totalSize()
	{
		// Header of 9 bytes: 1 marker, 2 id, 2 version, 4 length. A packet with one int attribute
		// has a payload of 6+4=10 bytes and 19 bytes in all.
		return payloadSize() + 9;
	}
	
	public final void read(InputStream in) throws IOException
	{
		final byte packetIdSymbol = 2;
		
		DataInputStream dis = new DataInputStream(in);
		byte marker = dis.readByte();
		if(marker != packetIdSymbol)
			throw new IOException("Invalid packet id:" + packetIdSymbol);
		packetId = dis.readShort();
		version = dis.readShort();
		attributes = new Hashtable();
		// Each attribute uses its 6-byte header plus its value, and reading ends when the declared
		// body is used up.
		for(int bodyLength = dis.readInt(); bodyLength > 0;)
		{
			short key = dis.readShort();
			int length = dis.readInt();
			// Keeps each value inside the remaining body. With 10 body bytes left, a value may be
			// at most 4 bytes long.
			if(length < 0 || length > bodyLength - 6)
				throw new IOException("Invalid attribute length:" + length);
			byte value[] = readValue(dis, length);
			// Received values are stored raw (type 1). getInt, getShort and the other getters
			// convert them only when asked.
			addAttribute(new Attribute(key, value));
			bodyLength -= length + 6;
		}

	}

	private static byte[] readValue(DataInputStream in, int length) throws IOException
	{
		// Reads at most 4096 bytes at a time, so a large declared length does not set the buffer
		// size up front. readFully throws EOFException if the stream ends early.
		int chunk = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte buf[] = new byte[chunk];
		int remaining = length;
		while(remaining > 0)
		{
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public final void write(OutputStream out) throws IOException
	{
		out.write(toBytes());
		out.flush();
	}
	
	public static Packet[] parse(byte data[]) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		Vector packets = new Vector();
		// Packets are read back to back until no data is left. A truncated last packet makes read
		// throw, and none of the packets are returned.
		while(in.available() > 0)
		{
			Packet packet = new Packet();
			packet.read(in);
			packets.addElement(packet);
		}
		int count = packets.size();
		if(count != 0)
		{
			Packet result[] = new Packet[count];
			packets.copyInto(result);
			return result;
		} else
		{
			// Empty input yields null, not an empty array.
			return null;
		}
	}

	public final byte[] toBytes() throws IOException
	{
		final byte packetIdSymbol = 2;
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream(totalSize());
		DataOutputStream o = new DataOutputStream(bo);

		o.write(packetIdSymbol);
		o.writeShort(packetId);
		o.writeShort(version);
		o.writeInt(payloadSize());
		
		// Attributes are written in Hashtable order, not insertion order. Each value must be
		// exactly attr.length bytes or the payload length written above is wrong.
		for(Enumeration e = attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			o.writeShort(attr.key);
			o.writeInt(attr.length);
			byte value[] = attr.toBytes();
			o.write(value, 0, value.length);
		}

		return bo.toByteArray();
	}
}
