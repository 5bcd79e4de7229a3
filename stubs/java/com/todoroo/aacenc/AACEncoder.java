// Stand-in for android-aac-enc's AACEncoder (com.todoroo.aacenc, a JNI encoder): PCM in, AAC file (ADTS) out,
// encoded by Debian's ffmpeg program. init takes what the app's wav_to_aac passes: the PCM's bits per sample,
// channels and sample rate, the AAC bit rate in kbit/s, and the output file.
package com.todoroo.aacenc;

import java.io.IOException;

public class AACEncoder {
	private Process ffmpeg;

	public void init(int bitsPerSample, int channels, int sampleRate, int bitRate, String outputFile) throws IOException {
		ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error",
				"-f", bitsPerSample == 8 ? "u8" : "s" + bitsPerSample + "le", "-ac", "" + channels, "-ar", "" + sampleRate,
				"-i", "pipe:0", "-c:a", "aac", "-b:a", bitRate + "k", "-f", "adts", outputFile)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	public void encode(byte[] pcm) throws IOException {
		ffmpeg.getOutputStream().write(pcm);
	}

	public void uninit() throws IOException, InterruptedException {
		ffmpeg.getOutputStream().close();
		int exitCode = ffmpeg.waitFor();
		if (exitCode != 0) {
			throw new IOException("ffmpeg exited with " + exitCode);
		}
	}
}
