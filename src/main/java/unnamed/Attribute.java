/*
 * Holds one keyed value of a packet, either as a typed number (byte, int or short) or as a raw
 * byte array, and converts it both ways. Packet builds attributes from received raw bytes and
 * reads them back through the typed getters, and it serialises them with size() and toBytes(). The
 * getters return the stored object when the type matches. For raw bytes they decode big-endian
 * numbers or UTF-8 text on each call, and any other type gives null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Attribute  
{

	// Fields
	public short key;
	/**
	 * Byte count of the encoded value: 1, 4 or 2 for the numeric constructors, or the array length
	 * for raw values.
	 */
	public int length;
	/**
	 * Type code tested by every getter and by toBytes: 1 is a raw byte array, 2 a Byte, 3 an
	 * Integer, 4 a Short.
	 */
	private byte type;
	private Object value;

	// Constructors
	public Attribute(short nkey, byte nvalue)
	{
		key = nkey;
		type = 2;
		length = 1;
		value = new Byte(nvalue);
	}

	public Attribute(short nkey, int nvalue)
	{
		key = nkey;
		type = 3;
		length = 4;
		value = new Integer(nvalue);
	}


	public Attribute(short nkey, short nvalue)
	{
		key = nkey;
		type = 4;
		length = 2;
		value = new Short(nvalue);
	}

	public Attribute(short nkey, String nvalue)
	{
		key = nkey;
		try {
			// A string is kept as raw UTF-8 bytes (type 1), so getString decodes it again; the
			// platform default encoding is used if UTF-8 is not supported.
			storeBytes(nvalue.getBytes("UTF-8"));
		} catch (Exception e) {
			storeBytes(nvalue.getBytes());
		}
	}
	public Attribute(short nkey, byte[] nvalue)
	{
		key = nkey;
		storeBytes(nvalue);
	}

	// Methods
	// Encoded size: 2-byte key and 4-byte length header plus the value
	public final int size()
	{
		return length + 6;
	}
	
	public final Byte getByte()
	{
		if(type == 2)
			return (Byte)value;
		else if(type == 1)
		{
			byte bytes[] = (byte[])value;
			return new Byte(bytes[0]);
		} else
		{
			return null;
		}
	}

	
	public final Integer getInt()
	{
		if(type == 3)
			return (Integer)value;
		else if(type == 1)
		{
			DataInputStream stream;
			try
			{
				// The raw bytes are read big-endian. With fewer than four bytes readInt throws
				// EOFException and null is returned, and bytes past the fourth are ignored.
				stream = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Integer(stream.readInt());
			}
			catch(IOException e)
			{
				return null;
			}
		} else
		{
			return null;
		}
	}


	private Long getLong()
	{
		if(type == 5)
			return (Long)value;
		else if(type == 1)
		{
			DataInputStream stream;
			try
			{
				stream = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Long(stream.readLong());
			}
			catch(IOException e)
			{
				return null;
			}
		} else
		{
			return null;
		}
	}


	public final Short getShort()
	{
		if(type == 4)
			return (Short)value;
		else if(type == 1)
		{
			DataInputStream stream;
			try
			{
				stream = new DataInputStream(new ByteArrayInputStream((byte[])value));
				return new Short(stream.readShort());
			}
			catch(IOException e)
			{
				return null;
			}
		} else
		{
			return null;
		}
	}

	
	public final String getString()
	{
		if(type == 7)
			return (String)value;
		else if(type == 1)
		{
			try {
				return new String((byte[])value,"UTF-8");
			} catch (Exception e) {
				return new String((byte[])value);
			} 
		} else {
			return null;
		}
	}

	
	/**
	 * Yields only the value bytes, without the key or length header, because Packet.toBytes writes
	 * that header itself.
	 */
	public final byte[] toBytes()
	{
		byte[] stringBytes = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream(length);
		DataOutputStream o = new DataOutputStream(bo);
		try
		{
			switch(type)
			{
			case 1:
				byte[] bytes = (byte[])value;
				o.write(bytes, 0, bytes.length);
				break;

			case 2:
				o.writeByte(getByte().byteValue());
				break;

			case 3:
				o.writeInt(getInt().intValue());
				break;

			case 4:
				o.writeShort(getShort().shortValue());
				break;
			case 5:
				o.writeLong(getLong().longValue());
				break;

			default:
				break;

			case 7:
				stringBytes = getString().getBytes("UTF-8");
				o.write(stringBytes, 0, stringBytes.length);
				break;
			}
		}
		catch(IOException e)
		{
			return null;
		}
		return bo.toByteArray();
	}
	
	
	private void storeBytes(byte[] nvalue)
	{
			type = 1;
			// The array is copied, so later changes to the caller's array do not alter the stored
			// value or its length.
			byte copy[] = new byte[nvalue.length];
			System.arraycopy(nvalue, 0, copy, 0, nvalue.length);
			length = copy.length;
			value = copy;
	}

}
