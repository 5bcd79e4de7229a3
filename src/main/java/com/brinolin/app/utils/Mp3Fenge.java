package com.brinolin.app.utils;

import com.google.code.mp3fenge.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;

/**
 * Cuts an mp3 file by time, whole frames at a time.
 */
public class Mp3Fenge {

	private File sourceFile;

	public Mp3Fenge(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * Writes to out the frames of the source that start from startMs up to endMs, and returns out.
	 * A leading Xing/Info frame (a tag of the whole file, no sound) is left out.
	 */
	public File generateNewMp3ByTime(File out, int startMs, int endMs) throws IOException, JavaLayerException {
		byte[] data = readFile(sourceFile);
		Bitstream bitstream = new Bitstream(new ByteArrayInputStream(data));
		List<byte[]> frames = new ArrayList<byte[]>();
		// the frames follow the ID3v2 tag, if there is one
		int pos = Math.max(bitstream.header_pos(), 0);
		float time = 0;
		boolean first = true;
		try {
			Header header;
			while (time < endMs && (header = bitstream.readFrame()) != null) {
				pos = findSync(data, pos);
				int size = header.framesize + 4;
				if (pos < 0 || pos + size > data.length)
					break;
				byte[] frame = new byte[size];
				System.arraycopy(data, pos, frame, 0, size);
				pos += size;
				bitstream.closeFrame();
				if (first && isInfoFrame(frame)) {
					first = false;
					continue;
				}
				first = false;
				if (time >= startMs)
					frames.add(frame);
				time += header.ms_per_frame();
			}
		} finally {
			bitstream.close();
		}
		if (!FileUtil.generateFile(out, frames))
			throw new IOException("cannot write " + out);
		return out;
	}

	// the next frame header (11 set sync bits) from pos on, -1 when none is left
	private static int findSync(byte[] data, int pos) {
		for (int i = pos; i < data.length - 1; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0)
				return i;
		}
		return -1;
	}

	private static boolean isInfoFrame(byte[] frame) {
		String head = new String(frame, 0, Math.min(frame.length, 64), StandardCharsets.ISO_8859_1);
		return head.contains("Xing") || head.contains("Info");
	}

	private static byte[] readFile(File f) throws IOException {
		byte[] data = new byte[(int) f.length()];
		InputStream is = new FileInputStream(f);
		try {
			int off = 0, count;
			while (off < data.length && (count = is.read(data, off, data.length - off)) > 0) {
				off += count;
			}
		} finally {
			is.close();
		}
		return data;
	}
}
