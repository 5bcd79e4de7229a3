// Stand-in for FFmpeg4Android's Prefs (com.netcompss.ffmpeg4android_client): the library's settings holder; the app
// only hands it its context, and the stand-in BaseWizard needs no settings.
package com.netcompss.ffmpeg4android_client;

import android.content.Context;

public class Prefs {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}
}
