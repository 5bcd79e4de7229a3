package com.todoroo.aacenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AACEncoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// half a second of a 440 Hz tone, 16-bit mono 8 kHz PCM, as wav_to_aac hands it over
	public static byte[] tone() {
		byte[] pcm = new byte[8000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	@Test
	public void encodesPcmToAnAacFile() throws Exception {
		File out = new File(tmp.getRoot(), "rec.aac");
		AACEncoder encoder = new AACEncoder();
		encoder.init(16, 1, 8000, 16, out.getPath());
		encoder.encode(tone());
		encoder.uninit();
		byte[] aac = Files.readAllBytes(out.toPath());
		assertTrue(aac.length > 100);
		assertEquals(0xFFF, ((aac[0] & 0xFF) << 4) | ((aac[1] & 0xF0) >> 4)); // ADTS sync word
	}
}
