package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The image cache (MainCanvas.cacheImage / loadCachedImage): each picture in a store "i<time>",
 * indexed in store "40". When the phone's record stores are full, the least recently used half
 * of the pictures (or the only one) goes, and the new one is kept.
 */
public class ImageCacheIT {

	/** A phone whose record stores hold at most this many pictures' stores ("i..."). */
	static final class FewStores extends MemoryRecordStoreManager {
		final int pictures;

		FewStores(int pictures) {
			this.pictures = pictures;
		}

		public int getSizeAvailable(RecordStoreImpl store) {
			try {
				int others = -1;
				for (String name : listRecordStores()) {
					others += name.startsWith("i") ? 1 : 0;
				}
				return store.getName().startsWith("i") && others >= pictures ? 0 : super.getSizeAvailable(store);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static Object cached(String url) throws Exception {
		return Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "loadCachedImage", url, true);
	}

	@Test
	public void fullStoresDropTheLeastRecentlyUsedHalf() throws Exception {
		FewStores stores = startWithStores(4);
		String[] url = new String[5];
		for (int i = 0; i < 4; i++) {
			url[i] = "http://pictures.example/" + i + ".png";
			assertEquals(true, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "cacheImage", url[i], png()));
			Thread.sleep(5); // store names and use times are in milliseconds
		}
		assertNotNull(cached(url[0])); // now the most recently used
		Thread.sleep(5);
		url[4] = "http://pictures.example/4.png";
		assertEquals(true, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "cacheImage", url[4], png()));

		assertNull(cached(url[1]));
		assertNull(cached(url[2]));
		for (int i : new int[] {0, 3, 4}) {
			assertNotNull(url[i], cached(url[i]));
		}
		int pictures = 0;
		for (String name : stores.listRecordStores()) {
			pictures += name.startsWith("i") ? 1 : 0;
		}
		assertEquals(3, pictures);
		TreeSet<String> indexed = new TreeSet<String>();
		RecordStore index = RecordStore.openRecordStore("40", false);
		for (int id = 1; id < index.getNextRecordID(); id++) {
			try {
				indexed.add(new DataInputStream(new ByteArrayInputStream(index.getRecord(id))).readUTF());
			} catch (javax.microedition.rms.InvalidRecordIDException deleted) {
				// not in the store
			}
		}
		assertArrayEquals(new String[] {url[0], url[3], url[4]}, indexed.toArray());
	}

	/** Room for one picture only: the one cached goes, and the new one is kept. */
	@Test
	public void fullStoresWithOnePictureDropIt() throws Exception {
		startWithStores(1);
		assertEquals(true, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "cacheImage", "http://pictures.example/a.png", png()));
		Thread.sleep(5);
		assertEquals(true, Emulator.callStatic("com.quavovia.Roshan.MainCanvas", "cacheImage", "http://pictures.example/b.png", png()));
		assertNull(cached("http://pictures.example/a.png"));
		assertNotNull(cached("http://pictures.example/b.png"));
	}

	/** Starts the MIDlet on a phone that holds this many record stores at most; its stores. */
	static FewStores startWithStores(int count) throws Exception {
		Emulator.start();
		FewStores stores = new FewStores(count);
		stores.init(MIDletBridge.getMicroEmulator());
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
		return stores;
	}
}
