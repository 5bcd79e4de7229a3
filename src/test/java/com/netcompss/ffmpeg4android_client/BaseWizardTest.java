package com.netcompss.ffmpeg4android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.todoroo.aacenc.AACEncoderTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheCommandThenTellsTheListenerOnTheUiThread() throws Exception {
		byte[] pcm = AACEncoderTest.tone();
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(pcm.length);
		File wav = new File(tmp.getRoot(), "rec.wav");
		FileOutputStream o = new FileOutputStream(wav);
		o.write(h.array());
		o.write(pcm);
		o.close();
		File mixed = new File(tmp.getRoot(), "mixed.aac");
		final boolean[] finished = new boolean[1];

		BaseWizard wizard = Robolectric.buildActivity(BaseWizard.class).setup().get();
		wizard.setRunningFinishListner(new RunningFinishListner() {
			@Override
			public void finishRunning() {
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				finished[0] = true;
			}
		});
		// the kind of command SongDetailsActivity builds to mix the voice into the song
		wizard.setCommand("ffmpeg -i " + wav + " -i \"" + wav + "\" -filter_complex 'amix=inputs=2:duration=shortest'"
				+ " -strict experimental -ab 128k -ar 48000 " + mixed);
		wizard.setProgressDialogTitle("Processing");
		wizard.setProgressDialogMessage("Creating Video Step 2/3");
		wizard.runTranscoing();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < 600 && !finished[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(finished[0]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(mixed.length() > 100);
	}
}
