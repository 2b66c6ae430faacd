/*
 * Three tests build packets from TypedValue entries, turn them into bytes with toBytes and read
 * them back with parseAll, checking packet ids, values by key, missing keys, empty input and a
 * corrupted value length.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The framing that the gateway protocol and the bundled resource files share. */
public class DataPacketTest {

	@Test
	public void packetsBackToBackKeepTheirValues() throws Exception {
		DataPacket login = new DataPacket((short) 200);
		login.putEntry(new TypedValue((short) 1, "alice"));
		login.putEntry(new TypedValue((short) 5, 42));
		DataPacket ping = new DataPacket((short) 2);
		byte[] a = login.toBytes();
		byte[] b = ping.toBytes();
		// Both packets share one buffer, so parseAll must find where the first ends from its own
		// framing.
		byte[] both = new byte[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);

		DataPacket[] read = DataPacket.parseAll(both);
		assertEquals(2, read.length);
		assertEquals(200, read[0].packetId);
		assertEquals("alice", read[0].getStringValue((short) 1));
		assertEquals(42, read[0].getIntValue((short) 5).intValue());
		// A key that was never put gives null, not an exception.
		assertNull(read[0].getStringValue((short) 9));
		assertEquals(2, read[1].packetId);
		assertEquals(0, read[1].getEntryCount());
		// Empty input yields null, not an empty array.
		assertNull(DataPacket.parseAll(new byte[0]));
	}

	@Test
	public void shortAndLongValuesKeepTheirKeys() throws Exception {
		DataPacket packet = new DataPacket((short) 500);
		// Keys are put out of order; lookups go by key, not by position.
		packet.putEntry(new TypedValue((short) 6, (short) 1));
		packet.putEntry(new TypedValue((short) 4, (short) 7));
		packet.putEntry(new TypedValue((short) 3, 1234567890123L));
		assertEquals(7, packet.getShortValue((short) 4).shortValue());
		assertEquals(1, packet.getShortValue((short) 6).shortValue());
		assertNull(packet.getShortValue((short) 9));
		DataPacket read = DataPacket.parseAll(packet.toBytes())[0];
		assertEquals(1234567890123L, read.getLongValue((short) 3).longValue());
	}

	@Test
	public void aValueLongerThanItsPacketIsRefused() throws Exception {
		DataPacket packet = new DataPacket((short) 3);
		packet.putEntry(new TypedValue((short) 1, "abc"));
		byte[] bytes = packet.toBytes();
		bytes[bytes.length - 4] = 9; // the value's length now points past the packet
		// Any exception counts as the refusal; only a parse that returns normally fails the test.
		try {
			DataPacket.parseAll(bytes);
			fail("a bad value length was read");
		} catch (Exception expected) {
		}
	}
}
