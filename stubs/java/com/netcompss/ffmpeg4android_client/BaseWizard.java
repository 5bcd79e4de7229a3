// Stand-in for FFmpeg4Android's BaseWizard (com.netcompss.ffmpeg4android_client), the Activity the app's
// BaseActivityWithVideoMix extends. runTranscoing() runs the ffmpeg command line given to setCommand on Debian's
// ffmpeg program (split at blanks, quotes keep an argument whole and are dropped, as a shell does; each input is read
// with -noautorotate, as the library's ffmpeg left a video's rotation tag to the app's own rotate) in the background
// under a progress dialog, then dismisses the dialog and calls the finish listener on the UI thread. ffmpeg runs as a
// child process, so there is no licence file to copy and no service to release or stop.
package com.netcompss.ffmpeg4android_client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseWizard extends Activity {
	private static final String TAG = "ffmpeg4android";
	protected Prefs _prefs;
	private String command;
	private String progressDialogTitle;
	private String progressDialogMessage;
	private RunningFinishListner runningFinishListner;

	public void copyLicenseAndDemoFilesFromAssetsToSDIfNeeded() {
	}

	public void releaseService() {
	}

	public void stopService() {
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setProgressDialogTitle(String title) {
		progressDialogTitle = title;
	}

	public void setProgressDialogMessage(String message) {
		progressDialogMessage = message;
	}

	public void setRunningFinishListner(RunningFinishListner listner) {
		runningFinishListner = listner;
	}

	public void runTranscoing() {
		final List<String> args = new ArrayList<String>();
		Matcher m = Pattern.compile("(?:[^\\s'\"]+|'[^']*'|\"[^\"]*\")+").matcher(command);
		while (m.find()) {
			String arg = m.group().replaceAll("'([^']*)'", "$1").replaceAll("\"([^\"]*)\"", "$1");
			if (arg.equals("-i"))
				args.add("-noautorotate");
			args.add(arg);
		}
		final RunningFinishListner listner = runningFinishListner;
		final ProgressDialog dialog = ProgressDialog.show(this, progressDialogTitle, progressDialogMessage, true, false);
		new Thread() {
			@Override
			public void run() {
				try {
					Process ffmpeg = new ProcessBuilder(args).redirectErrorStream(true).start();
					ffmpeg.getOutputStream().close();
					BufferedReader output = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
					for (String line; (line = output.readLine()) != null;) {
						Log.d(TAG, line);
					}
					Log.i(TAG, "ffmpeg exited with " + ffmpeg.waitFor());
				} catch (Exception e) {
					Log.e(TAG, "ffmpeg did not run", e);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						listner.finishRunning();
					}
				});
			}
		}.start();
	}
}
