package com.brinolin.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinolin.app.AppTestBase;
import com.brinolin.app.classes.FileUploadListener;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.Video;
import com.brinolin.app.plus.BaseActivityWithVideoMix;
import com.brinolin.app.plus.CommunityActivity;
import com.brinolin.app.plus.JargonBusterActivity;
import com.brinolin.app.plus.JargonBusterOfflineActivity;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.MySongsActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RecordingActivity;
import com.brinolin.app.plus.SongDetailsActivity;
import com.brinolin.app.plus.SongDetailsOfflineActivity;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.plus.VideosListActivity;
import com.brinolin.app.plus.YoutubeUploadActivity;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.sqlite.RecordingHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 10, the recording jobs: record a video or audio while singing along (mixed with the backing track when a
 * headset is in), upload and save it; keep it on the device when offline; list, play and delete my recordings;
 * share a video to the video host and the showcase.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest extends AppTestBase {

	@After
	public void removeMedia() throws Exception {
		for (String dir : new String[] { General.MediaPath, General.TempImagePath, General.LyricsPath })
			if (new File(dir).exists())
				try (var files = Files.walk(new File(dir).toPath())) {
					files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
	}

	/** Job 1: front camera with a headset in: mixed with the cut backing track, watermarked, turned, uploaded, saved. */
	@Test
	public void videoOfFrontCameraWithHeadsetIsMixedTurnedUploadedAndSaved() throws Exception {
		login();
		SongDetailsActivity details = openSong();
		plugHeadset(true);
		File video = recordVideo(details, true);

		Recording saved = new RecordingHandler(app).getAllData().get(0);
		assertEquals(1, saved.isVideo);
		assertTrue(saved.filePath, saved.filePath.startsWith("final_") && saved.filePath.endsWith(".avi") && video.exists());
		assertTrue("mixed with the cut backing track", new File(General.TempImagePath, "mixed.aac").length() > 0);
		assertEquals("240x320 left marked audio", probe(video.getPath()));
		assertUploaded(details, saved, video, 1);
	}

	/** Job 1 without a headset: not mixed; the back camera (the default) is turned by its own angle. */
	@Test
	public void videoOfBackCameraWithoutHeadsetIsTurnedForTheBackCamera() throws Exception {
		login();
		File video = recordVideo(openSong(), false);
		assertEquals("240x320 right marked audio", probe(video.getPath()));
		assertFalse("no mix without a headset", new File(General.TempImagePath, "mixed.aac").exists());
	}

	/** Job 1's rule on the other song screens: a front-camera video is turned by the front camera's angle, with a headset or not. */
	@Test
	public void frontCameraVideoIsTurnedForTheFrontCameraOnEachSongScreen() throws Exception {
		login();
		for (boolean headset : new boolean[] { false, true }) {
			plugHeadset(headset);
			assertEquals("jargon buster, headset " + headset, "240x320 left marked audio",
					probe(recordVideo(open(JargonBusterActivity.class, "51", "Office Talk", R.id.btnPreview), true).getPath()));
		}
		downloaded(2, "River Song", "Asha Rao");
		downloaded(5, "Office Talk", "Asha Rao");
		for (boolean headset : new boolean[] { false, true }) {
			plugHeadset(headset);
			assertEquals("song offline, headset " + headset, "240x320 left marked audio",
					probe(recordVideo(open(SongDetailsOfflineActivity.class, "17", "River Song", R.id.btnPreview), true).getPath()));
			assertEquals("jargon buster offline, headset " + headset, "240x320 left marked audio",
					probe(recordVideo(open(JargonBusterOfflineActivity.class, "51", "Office Talk", R.id.btnPreview), true).getPath()));
		}
	}

	/** Job 1's rule on each song screen: a take that runs to the song's end is saved then, and the next takes can be made, a back-camera one turned as such after a front-camera one. */
	@Test
	public void takeRunningToTheSongsEndIsSavedAndTheNextTakeWorks() throws Exception {
		login();
		twoTakes(openSong());
		twoTakes(open(JargonBusterActivity.class, "51", "Office Talk", R.id.btnPreview));
		downloaded(2, "River Song", "Asha Rao");
		downloaded(5, "Office Talk", "Asha Rao");
		twoTakes(open(SongDetailsOfflineActivity.class, "17", "River Song", R.id.btnPreview));
		twoTakes(open(JargonBusterOfflineActivity.class, "51", "Office Talk", R.id.btnPreview));
	}

	private void twoTakes(BaseActivityWithVideoMix screen) throws Exception {
		RecordingHandler db = new RecordingHandler(app);
		int before = db.getAllData().size();
		singAlong(screen);
		tap(screen.findViewById(R.id.btnRecordVideo));
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.radioFrontCam));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogOk));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		recorderWrites(screen, 270);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000)); // the song ends
		waitLong(() -> db.getAllData().size() == before + 1);

		View player = screen.findViewById(R.id.player);
		tap(player.findViewById(R.id.btnPlay));
		waitFor(() -> Boolean.TRUE.equals(ReflectionHelpers.callInstanceMethod(player, "isPlaying")));
		View record = screen.findViewById(R.id.btnRecordAudio);
		tap(record);
		recorderWrites(screen, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(record);
		waitLong(() -> db.getAllData().size() == before + 2);
		assertEquals(0, db.getAllData().get(0).isVideo);
		Thread.sleep(1000); // the screens name a video take by the second it starts in
		shadowOf(Looper.getMainLooper()).idle(); // the audio take's upload ends, on the main thread, before the next take
		assertEquals("240x320 right marked audio", probe(recordVideo(screen, false).getPath()));
	}

	/** Job 2: audio with a headset in (recording waits for the song to play): mixed with the cut backing track, uploaded, saved. */
	@Test
	public void audioWithHeadsetIsMixedUploadedAndSaved() throws Exception {
		login();
		plugHeadset(true);
		SongDetailsActivity details = openSong();
		View record = details.findViewById(R.id.btnRecordAudio);
		assertFalse(record.isEnabled());
		singAlong(details);
		tap(record);
		recorderWrites(details, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(record);

		Recording saved = savedRecording(details);
		assertEquals(0, saved.isVideo);
		File audio = new File(General.MediaPath, saved.filePath);
		assertTrue(saved.filePath, saved.filePath.startsWith("final_Audiorec") && saved.filePath.endsWith(".mp3") && audio.exists());
		assertEquals("audio", probe(audio.getPath()));
		assertUploaded(details, saved, audio, 0);
	}

	/** Job 2's error path on each song screen: a guest's upload is refused by the server; the user is told, the dialog closes. */
	@Test
	public void failedAudioUploadTellsTheUserAndClosesItsDialog() throws Exception {
		failedUpload(open(SongDetailsActivity.class, "17", "Morning Sun", R.id.btnFree));
		failedUpload(open(JargonBusterActivity.class, "51", "Office Talk", R.id.btnPreview));
		downloaded(2, "River Song", "Asha Rao");
		downloaded(5, "Office Talk", "Asha Rao");
		failedUpload(open(SongDetailsOfflineActivity.class, "17", "River Song", R.id.btnPreview));
		failedUpload(open(JargonBusterOfflineActivity.class, "51", "Office Talk", R.id.btnPreview));
	}

	private void failedUpload(BaseActivityWithVideoMix screen) throws Exception {
		singAlong(screen);
		View record = screen.findViewById(R.id.btnRecordAudio);
		tap(record);
		recorderWrites(screen, 0);
		tap(record);
		waitLong(() -> screen.getString(R.string.error_upload_recordings).equals(ShadowToast.getTextOfLatestToast()));
		ProgressDialog upload = ReflectionHelpers.getField(screen, "uploadDialog");
		waitFor(() -> !upload.isShowing());
		assertTrue(new RecordingHandler(screen).getAllData().isEmpty());
		ShadowToast.reset();
		screen.onBackPressed(); // leaves the screen, which stops its song
	}

	/** Job 3: offline, a song from My Songs is sung along and recorded (sound, then video): kept on the device, not uploaded. */
	@Test
	public void offlineRecordingIsKeptOnTheDeviceAndNotUploaded() throws Exception {
		login();
		Song song = downloaded(1, "Morning Sun", "The Bright Notes");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.downloadPath), new ShadowMediaPlayer.MediaInfo(6000, 0));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class).setup().get();
		ListView list = (ListView) mySongs.findViewById(R.id.llSongs);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnPlay).performClick();
		SongDetailsOfflineActivity details = next(mySongs, SongDetailsOfflineActivity.class);
		waitFor(() -> !details.progressDialog.isShowing());
		singAlong(details);
		View record = details.findViewById(R.id.btnRecordAudio);
		tap(record);
		String recorded = recorderWrites(details, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(record);

		waitLong(() -> details.getString(R.string.success_create_recording).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(recorded).length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		tap(details.findViewById(R.id.btnRecordVideo));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogOk));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		File video = new File(recorderWrites(details, 90));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(details.findViewById(R.id.btnStopVideo));
		waitLong(() -> details.getString(R.string.success_create_recording).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("240x320 right marked audio", probe(new File(video.getParent(), "final_" + video.getName().replace(".mp4", ".avi")).getPath()));
		assertTrue(Soap.apiGetListAudioVideo(1).error);
		assertTrue(new RecordingHandler(app).getAllData().isEmpty());
	}

	/** Job 4: my recordings (none yet, then the server's list merged with the device's); play (downloading first); delete after asking. */
	@Test
	public void myRecordingsListPlayAndDelete() throws Exception {
		login();
		RecordingActivity none = openMyRecordings();
		assertEquals(0, ((ListView) none.findViewById(R.id.llSongs)).getAdapter().getCount());
		assertEquals(none.getString(R.string.error_no_recordings), ShadowToast.getTextOfLatestToast());

		File video = recordingOnDevice("final_final_rec1.avi");
		int videoId = upload(video, "1"), audioId = upload(recordingOnDevice("Audiorec2.aac"), "0");
		new File(General.MediaPath, "Audiorec2.aac").delete(); // made on another device: only on the server
		Recording local = new Recording();
		local.id = videoId;
		local.filePath = video.getName();
		local.songTitle = "Morning Sun";
		local.isVideo = 1;
		new RecordingHandler(app).addData(local);

		RecordingActivity recordings = openMyRecordings();
		ListView list = (ListView) recordings.findViewById(R.id.llSongs);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(recordings.getString(R.string.audio), text(list, 0, R.id.txtSongtype));
		assertEquals(recordings.getString(R.string.video), text(list, 1, R.id.txtSongtype));

		option(list, 0, R.id.btnPlay);
		File downloaded = new File(General.MediaPath, "rec" + audioId + "_Audiorec2.aac");
		waitFor(() -> downloaded.exists() && shadowOf(recordings).peekNextStartedActivity() != null);
		assertPlayer(shadowOf(recordings).getNextStartedActivity(), downloaded, "audio/*");
		assertEquals(new File("stubs/server/data/uploads/song.mp3").length(), downloaded.length());
		option(list, 1, R.id.btnPlay);
		assertPlayer(shadowOf(recordings).getNextStartedActivity(), video, "video/*");

		option(list, 1, R.id.btnDelete);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you want to delete this video?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		option(list, 1, R.id.btnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> recordings.getString(R.string.recording_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(video.exists());
		List<Recording> rows = new RecordingHandler(app).getAllData();
		assertEquals(1, rows.size());
		assertEquals(audioId, rows.get(0).id);
		List<Recording> onServer = (List<Recording>) Soap.apiGetListAudioVideo(1).o;
		assertEquals(1, onServer.size());
		assertEquals(audioId, onServer.get(0).id);
	}

	/** Job 5: share a video (downloaded first): to the video host, then saved as a showcase video; a guest must log in. */
	@Test
	public void shareVideoToTheShowcaseAndGuestIsSentToLogin() throws Exception {
		upload(recordingOnDevice("final_final_rec3.avi"), "1");
		new File(General.MediaPath, "final_final_rec3.avi").delete();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(General.PREFS_id, 1).commit(); // free try-out after a login
		RecordingActivity guest = openMyRecordings();
		option((ListView) guest.findViewById(R.id.llSongs), 0, R.id.btnShare);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(guest.getString(R.string.share_video_login_error), shadowOf(login).getMessage().toString());
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginSelectActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guest.isFinishing());

		login();
		RecordingActivity recordings = openMyRecordings();
		option((ListView) recordings.findViewById(R.id.llSongs), 0, R.id.btnShare);
		File downloaded = new File(General.MediaPath, "rec1_final_final_rec3.avi");
		waitFor(() -> shadowOf(recordings).peekNextStartedActivity() != null);
		YoutubeUploadActivity share = next(recordings, YoutubeUploadActivity.class);
		assertEquals("Morning Sun by The Bright Notes, sung by me", ((TextView) share.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(((List<Recording>) Soap.apiGetListAudioVideo(1).o).get(0).createdDate, ((TextView) share.findViewById(R.id.txtSongDate)).getText().toString());
		((TextView) share.findViewById(R.id.txtComment)).setText("My first take");
		share.findViewById(R.id.btnShare).performClick();
		waitFor(share::isFinishing);
		assertEquals(share.getString(R.string.youtube_video_upload_success), ShadowToast.getTextOfLatestToast());

		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		clickText(community, R.string.s2l_video_showcase);
		VideosListActivity showcase = next(community, VideosListActivity.class);
		ListView videos = (ListView) showcase.findViewById(R.id.listVideos);
		waitFor(() -> videos.getAdapter() != null);
		assertEquals(4, videos.getAdapter().getCount());
		assertEquals("Morning Sun by The Bright Notes, sung by me", text(videos, 0, R.id.txtTitle));
		Video hosted = ((List<Video>) Soap.apigetAllVideo().o).get(0);
		assertEquals(downloaded.length(), new java.net.URL(hosted.URL).openStream().readAllBytes().length);
	}

	// ---- the way to the screens

	private void login() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(General.PREFS_login, true).putInt(General.PREFS_id, 1)
				.putString(General.PREFS_email, "asha@example.com").commit();
	}

	/** The song list of the Latest tab, then Morning Sun (free) with the player ready to stream it. */
	private SongDetailsActivity openSong() {
		return open(SongDetailsActivity.class, "17", "Morning Sun", R.id.btnFree);
	}

	/** A genre's song list (51: Jargon Buster), then a song's button, with the player ready for the song. */
	private <T extends BaseActivityWithVideoMix> T open(Class<T> screen, String genre, String title, int button) {
		Intent intent = new Intent(app, SongsActivity.class).putExtra("isNew", true).putExtra("is_untranslated", 0)
				.putExtra("jargon_buster", genre.equals("51")).putExtra("GenresId", genre).putExtra("GenresName", "Latest");
		SongsActivity songs = Robolectric.buildActivity(SongsActivity.class, intent).setup().get();
		ListView list = (ListView) songs.findViewById(R.id.llSongs);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0;; i++)
			if (text(list, i, R.id.txtSongInfo).equals(title)) {
				list.getAdapter().getView(i, null, list).findViewById(button).performClick();
				break;
			}
		Intent started = shadowOf(songs).peekNextStartedActivity();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(General.ServerUploadDirPath + "song.mp3"), new ShadowMediaPlayer.MediaInfo(6000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(General.MediaPath + "/Song_" + started.getIntExtra("id", 0) + ".mp3"),
				new ShadowMediaPlayer.MediaInfo(6000, 0));
		T details = next(songs, screen);
		waitFor(() -> !details.progressDialog.isShowing());
		return details;
	}

	/** A song bought and downloaded in My Songs: its row with its translations, the song, its no-vocal track, its lyrics. */
	private Song downloaded(int id, String title, String artist) throws Exception {
		Song song = new Song();
		song.id = id;
		song.songtitle = title;
		song.atitle = artist;
		song.songData = "song.mp3";
		song.songWithoutVioce = "novocal_" + id + ".mp3";
		song.xmlData = "lyrics_" + id + ".xml";
		song.imageData = "cover_" + id + ".png";
		song.isPurchased = true;
		song.downloadPath = General.MediaPath + "/Song_" + id + ".mp3";
		for (String[] f : new String[][] { { "song.mp3", song.downloadPath }, { song.songWithoutVioce, General.MediaPath + "/" + song.songWithoutVioce },
				{ song.xmlData, General.LyricsPath + "/" + song.xmlData } }) {
			new File(f[1]).getParentFile().mkdirs();
			Files.copy(new File("stubs/server/data/uploads", f[0]).toPath(), new File(f[1]).toPath());
		}
		MySongsHandler mySongs = new MySongsHandler(app);
		mySongs.addSongs(new ArrayList<Song>(List.of(song)), 1);
		mySongs.updateOtherLanguageLyrics(id, Soap.getSoapResponseByPost("?action=getLanguageById",
				new ArrayList<NameValuePair>(List.of(new BasicNameValuePair("songId", "" + id)))));
		return song;
	}

	private RecordingActivity openMyRecordings() {
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
		clickText(community, R.string.my_recordings);
		RecordingActivity recordings = next(community, RecordingActivity.class);
		ListView list = (ListView) recordings.findViewById(R.id.llSongs);
		waitFor(() -> list.getAdapter() != null);
		return recordings;
	}

	/** Plays the song, as one sings along, with the host's two cameras ready. */
	private void singAlong(Activity details) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		for (int id = 0; id < 2; id++) // 320x240 MPEG-4 video with AAC sound, whatever the quality asked
			for (int quality : new int[] { CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_CIF })
				ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(10, quality, 2, 2, 8000000, 30, 320, 240, 3, 128000, 44100, 2));
		tap(details.findViewById(R.id.btnPlaySong));
		waitFor(() -> details.findViewById(R.id.btnPlaySong).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void plugHeadset(boolean in) {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sings along on camera for 1.5 s (the front or the back one) and stops; the video the screen saved once uploaded. */
	private File recordVideo(BaseActivityWithVideoMix screen, boolean front) throws Exception {
		int before = new RecordingHandler(app).getAllData().size();
		singAlong(screen);
		tap(screen.findViewById(R.id.btnRecordVideo));
		Dialog cameras = ShadowDialog.getLatestDialog();
		if (front)
			touch(cameras.findViewById(R.id.radioFrontCam));
		tap(cameras.findViewById(R.id.dialogOk));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		recorderWrites(screen, front ? 270 : 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(screen.findViewById(R.id.btnStopVideo));
		RecordingHandler db = new RecordingHandler(app);
		waitLong(() -> db.getAllData().size() > before);
		screen.onBackPressed(); // leaves the screen, which stops its song
		return new File(General.MediaPath, db.getAllData().get(0).filePath);
	}

	// ---- the host's part: what the recorder writes and what the platform reads from it

	/**
	 * Writes the file the screen's MediaRecorder records to: 1.5 s of AAC sound, and for a video (given the rotation
	 * hint the recorder sets) a picture with a red top half and a blue bottom half.
	 */
	private static String recorderWrites(Activity screen, int rotation) throws Exception {
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "mrec");
		String path = shadowOf(recorder).getOutputPath();
		if (path.endsWith(".aac")) {
			ffmpeg("-f lavfi -i sine=f=440 -t 1.5 -c:a aac " + path);
			return path;
		}
		ffmpeg("-f lavfi -i color=red:s=320x120:r=10 -f lavfi -i color=blue:s=320x120:r=10 -f lavfi -i sine=f=440 -filter_complex [0][1]vstack"
				+ " -t 1.5 -c:v mpeg4 -c:a aac " + path + ".tmp.mp4");
		ffmpeg("-i " + path + ".tmp.mp4 -c copy -metadata:s:v:0 rotate=" + rotation + " " + path);
		new File(path + ".tmp.mp4").delete();
		File f = new File(path);
		for (String p : new String[] { path, new File(f.getParent(), "final_" + f.getName()).getPath() }) {
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_BITRATE, "400000");
		}
		return path;
	}

	/** "WxH side marked audio" of a video as a player shows it (side: where the recording's red top ended), "audio" for sound. */
	private static String probe(String file) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "compact=p=0:nk=1", file).start();
		String streams = new String(p.getInputStream().readAllBytes()).trim();
		if (!streams.contains("video"))
			return streams;
		String size = streams.replaceAll("(?s).*video\\|(\\d+)\\|(\\d+).*", "$1x$2");
		int w = Integer.parseInt(size.split("x")[0]), h = Integer.parseInt(size.split("x")[1]);
		p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
		byte[] frame = p.getInputStream().readAllBytes();
		boolean[] red = new boolean[4]; // at the middles of the top left, top right, bottom left and bottom right quarters
		for (int i = 0; i < 4; i++) {
			int at = 3 * ((i / 2 * 2 + 1) * h / 4 * w + (i % 2 * 2 + 1) * w / 4);
			red[i] = (frame[at] & 0xff) > 150 && (frame[at + 2] & 0xff) < 100;
		}
		String side = red[0] && red[1] ? "top" : red[2] && red[3] ? "bottom" : red[0] && red[2] ? "left" : red[1] && red[3] ? "right" : "none";
		boolean marked = false; // the app's mark (orange or teal, not the recording's pure red or blue) at a corner, 34 px in
		for (int i = 0; i < 4; i++) {
			int at = 3 * ((i / 2 == 0 ? 34 : h - 34) * w + (i % 2 == 0 ? 34 : w - 34));
			marked |= (frame[at + 1] & 0xff) > 60;
		}
		return size + " " + side + (marked ? " marked" : "") + (streams.contains("audio") ? " audio" : "");
	}

	private static void ffmpeg(String args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-y", "-v", "error"));
		cmd.addAll(List.of(args.split(" ")));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	// ---- checks and small steps

	private static Recording savedRecording(Activity screen) {
		RecordingHandler db = new RecordingHandler(screen);
		waitLong(() -> !db.getAllData().isEmpty());
		return db.getAllData().get(0);
	}

	/** The upload showed its progress to 100 and closed, and the server holds the file under the saved id. */
	private static void assertUploaded(Activity screen, Recording saved, File file, int isVideo) throws Exception {
		ProgressDialog upload = ReflectionHelpers.getField(screen, "uploadDialog");
		waitFor(() -> !upload.isShowing());
		assertEquals(100, upload.getProgress());
		List<Recording> onServer = (List<Recording>) Soap.apiGetListAudioVideo(1).o;
		assertEquals(1, onServer.size());
		assertEquals(saved.id, onServer.get(0).id);
		assertEquals(isVideo, onServer.get(0).isVideo);
		assertEquals("Morning Sun", onServer.get(0).songTitle);
		byte[] stored = new java.net.URL(General.ServerUploadDirPath + onServer.get(0).fileName).openStream().readAllBytes();
		assertEquals(file.length(), stored.length);
	}

	private File recordingOnDevice(String name) throws Exception {
		File f = new File(General.MediaPath, name);
		f.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/uploads", name.endsWith(".avi") ? "video.mp4" : "song.mp3").toPath(), f.toPath());
		return f;
	}

	/** A recording sent to the server as the song screens send it (Morning Sun by The Bright Notes); its id. */
	private int upload(File file, String isVideo) throws Exception {
		FileUploadListener quiet = new FileUploadListener() {
			public void onFileUploadFinish() {
			}

			public void onFileUpload(int progress) {
			}

			public void onError(String message) {
			}
		};
		return (Integer) Soap.apiUploadSong(app, 1, 1, "Morning Sun", "The Bright Notes", isVideo, file.getPath(), quiet).o;
	}

	private static void assertPlayer(Intent intent, File file, String type) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + file.getPath(), intent.getDataString());
		assertEquals(type, intent.getType());
	}

	/** Taps row i of my recordings, then the given button of its option dialog. */
	private static void option(ListView list, int i, int button) {
		shadowOf(list).performItemClick(i);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	private static void clickText(Activity screen, int text) {
		assertTrue(clickText(screen.getWindow().getDecorView(), screen.getString(text)));
	}

	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** A tap on an enabled button, as a user can make it. */
	private static void tap(View v) {
		assertTrue(v.isEnabled());
		v.performClick();
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** waitFor over the app's ffmpeg steps, which pause between them. */
	private static void waitLong(BooleanSupplier condition) {
		for (int i = 0;; i++)
			try {
				waitFor(condition);
				return;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
	}
}
