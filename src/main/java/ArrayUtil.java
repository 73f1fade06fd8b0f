/**
 * Array helpers, the 16.16 fixed-point angle tables, small animations and the byte stream that
 * the canvas saves its state through.
 *
 * An animation is a small array whose element 0 is the current value. A byte animation holds
 * {value, from, to, step, direction, stopAtEnd, mode}: mode 1 starts again at from, mode 0 turns
 * back. A short animation holds {value, from, to, phase}: it goes out to to, back to from, then rests.
 */
public final class ArrayUtil {
	static final int[] cosTable = new int[361];
	static final int[] sinTable = new int[361];

	static {
		for (int angle = 0; angle <= 360; angle++) {
			cosTable[angle] = (int) (Math.cos(Math.toRadians(angle)) * 65536);
			sinTable[angle] = (int) (Math.sin(Math.toRadians(angle)) * 65536);
		}
	}

	byte[] buffer;
	int position;

	/** More rows, the old rows kept. */
	static byte[][] resize(byte[][] rows, int length, boolean unused) {
		byte[][] result = new byte[length][];
		System.arraycopy(rows, 0, result, 0, Math.min(rows.length, length));
		return result;
	}

	/** The first n rows. */
	static byte[][] truncate(byte[][] rows, int n) {
		return resize(rows, n, false);
	}

	/** A new array of that length holding the old bytes that fit. */
	static byte[] grow(byte[] data, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, 0, Math.min(data.length, length));
		return result;
	}

	static byte[] copyPrefix(byte[] data, int length) {
		return grow(data, length);
	}

	static short clamp(int min, int max, int value) {
		return (short) Math.max(min, Math.min(max, value));
	}

	static byte[] createByteAnimation(int from, int to, int step, int direction, boolean stopAtEnd, int mode) {
		return new byte[] {(byte) from, (byte) from, (byte) to, (byte) step, (byte) direction, (byte) (stopAtEnd ? 1 : 0), (byte) mode};
	}

	static void stepByteAnimation(byte[] a) {
		int value = a[0] + a[3] * a[4];
		if (a[4] > 0 && value > a[2] || a[4] < 0 && value < a[1]) {
			int end = a[4] > 0 ? a[2] : a[1];
			if (a[5] != 0) {
				value = end;
			} else if (a[6] == 1) {
				value = a[1];
			} else {
				a[4] = (byte) -a[4];
				value = end + a[3] * a[4];
			}
		}
		a[0] = (byte) value;
	}

	static short[] createShortAnimation(int from, int to) {
		return new short[] {(short) from, (short) from, (short) to, 0};
	}

	static void stepShortAnimation(short[] a) {
		if (a[3] < 2) {
			int target = a[3] == 0 ? a[2] : a[1];
			int step = Math.abs(a[2] - a[1]) + 1 >> 1;
			if (Math.abs(target - a[0]) <= step) {
				a[0] = (short) target;
				a[3]++;
			} else {
				a[0] += target > a[0] ? step : -step;
			}
		}
	}

	private void ensure(int count) {
		if (position + count > buffer.length) {
			buffer = grow(buffer, (position + count) * 2);
		}
	}

	short readShort() {
		position += 2;
		return (short) ((buffer[position - 2] << 8) | (buffer[position - 1] & 0xff));
	}

	void writeShort(short value) {
		ensure(2);
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) value;
	}

	/** A short length, then the bytes. */
	byte[] readBytes() {
		byte[] data = new byte[readShort()];
		System.arraycopy(buffer, position, data, 0, data.length);
		position += data.length;
		return data;
	}

	void writeBytes(byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		writeShort((short) data.length);
		ensure(data.length);
		System.arraycopy(data, 0, buffer, position, data.length);
		position += data.length;
	}
}
