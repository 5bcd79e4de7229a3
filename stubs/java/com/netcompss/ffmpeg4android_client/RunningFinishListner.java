// Stand-in for FFmpeg4Android's RunningFinishListner (com.netcompss.ffmpeg4android_client): told when a command has run.
package com.netcompss.ffmpeg4android_client;

public interface RunningFinishListner {
	void finishRunning();
}
