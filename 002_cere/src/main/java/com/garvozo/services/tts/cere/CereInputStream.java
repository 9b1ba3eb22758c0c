package com.garvozo.services.tts.cere;

import java.io.IOException;
import java.io.InputStream;

public class CereInputStream extends InputStream {

	private static final int READ_SIZE = 1024;

	byte[] buffer;
	
	int pos = -1;

	boolean doRead = true;

	private void checkBuffer() throws IOException {
		// pos is reset to 0 only when there is no buffer or the buffer has been read to its end.
		if (buffer == null || pos == buffer.length) {
			try {
				pos = 0;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	//helper function to convert short array into byte array
	private byte[] toByteArray(short[] data) {

		if(data==null){
			return null;
		}

		// ----------
		// Short to byte
		// ----------
		byte[] bytes = new byte[data.length * 2];

		// Little-endian: the low byte comes first, so the short 0x1234 becomes 0x34, 0x12. A null
		// array gives null.
		for (int i = 0, j = 0; i < data.length; i++, j += 2) {

			// convert a short to a two bytes (16 bit)
			short x = data[i];

			// byte (first 8 bit)
			final byte a = (byte) ((x >>> 0) & 0xff);

			// byte (last 8 bit)
			final byte b = (byte) ((x >>> 8) & 0xff);

			// little endian
			bytes[j + 0] = a;
			bytes[j + 1] = b;
	    }

	    return bytes;
	}
	
	
	/*
	 * Checks the buffer state before returning the next byte,
	 * or -1 if there is no buffer. 
	 */
	
	public synchronized int read()
	throws IOException {
		checkBuffer();
		// Masked to 0..255 so a byte such as 0xFF is not returned as -1, which would mean end of
		// stream.
		return buffer == null ? -1 : buffer[pos++] & 0xFF;
	}
	
	
	public void close() throws IOException {
		super.close();

	}
	
}
