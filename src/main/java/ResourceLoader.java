import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources that ship with the MIDlet from its class path.
 */
public final class ResourceLoader {
	static ResourceLoader instance;
	/** The key xorCycle is given for hidden text: none is held, so such data stays as it is. */
	static final byte[] xorKey = new byte[0];

	static void createInstance() {
		instance = new ResourceLoader();
	}

	static void clearInstance() {
		instance = null;
	}

	private static String path(String name) {
		return name.startsWith("/") ? name : "/" + name;
	}

	/** The bytes of a resource, the first length of them or all for -1; null where there is none. */
	byte[] loadResource(String name, int length) {
		InputStream in = ResourceLoader.class.getResourceAsStream(path(name));
		if (in == null) {
			return null;
		}
		byte[] data = new byte[length < 0 ? 1024 : length];
		int count = 0;
		try {
			for (int n; count < data.length && (n = in.read(data, count, data.length - count)) > 0; ) {
				count += n;
				if (length < 0 && count == data.length) {
					data = ArrayUtil.grow(data, data.length * 2);
				}
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return ArrayUtil.copyPrefix(data, count);
	}

	/** The byte count of a resource, 0 where there is none. */
	int getResourceLength(String name) {
		byte[] data = loadResource(name, -1);
		return data == null ? 0 : data.length;
	}

	static Image loadImage(String name) throws IOException {
		return Image.createImage(path(name));
	}

	/** XORs the data with the key's bytes in turn. */
	static byte[] xorCycle(byte[] data, byte[] key) {
		for (int i = 0; key.length > 0 && i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		return data;
	}
}
