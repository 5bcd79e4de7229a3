package com.brinolin.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mp3FengeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cutsWholeFramesBetweenTwoTimes() throws Exception {
		File src = new File(tmp.getRoot(), "song.mp3");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
				"-i", "sine=frequency=440:duration=3", "-ac", "1", "-b:a", "32k", src.getPath())
				.inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());

		File cut = new File(tmp.getRoot(), "cut.mp3");
		new Mp3Fenge(src).generateNewMp3ByTime(cut, 1000, 2000);

		// the frames are copied as they are, in one run from inside the song
		String all = new String(Files.readAllBytes(src.toPath()), "ISO-8859-1");
		String part = new String(Files.readAllBytes(cut.toPath()), "ISO-8859-1");
		assertTrue(part.length() > 0 && all.indexOf(part) > 0);
		assertEquals(1000, durationMs(cut), 30);
	}

	// frames as the mp3 decoder reads them
	private static float durationMs(File mp3) throws Exception {
		Bitstream bitstream = new Bitstream(new FileInputStream(mp3));
		float ms = 0;
		Header header;
		while ((header = bitstream.readFrame()) != null) {
			ms += header.ms_per_frame();
			bitstream.closeFrame();
		}
		bitstream.close();
		return ms;
	}
}
