/*
 * Wraps the stream a multipart body is written to in a counter, so each write passes the running
 * byte total to the listener.
 */
package com.brinolin.app.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final MultipartProgressListener listener;

	public CustomMultiPartEntity(MultipartProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter per writeTo call, so the total starts at zero each time the body is
		// written.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final MultipartProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, MultipartProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The total is cumulative: three 4096-byte writes report 4096, 8192 and 12288.
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
