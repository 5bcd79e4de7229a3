/*
 * Sends requests to a remote web API and turns its JSON replies into app model objects. There are
 * three transport helpers: a GET, a form-encoded POST, and a multipart upload that reports
 * progress. Most api* methods do the same four steps: build name-value pairs, post them with
 * getSoapResponseByPost to BaseURL plus an "?action=..." query, prepare an ErrorMgmt holding a
 * localized message, then walk the reply into a ParsedResponse. The result carries an error flag
 * and a payload in o. The offline toast is posted through runOnUiThread, so callers may run these
 * blocking methods on a worker thread. Shared state is General.AppContext for resources and the
 * static totalSize used by uploads.
 */
package com.brinolin.app.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brinolin.app.classes.Community;
import com.brinolin.app.classes.FAQ;
import com.brinolin.app.classes.FileUploadListener;
import com.brinolin.app.classes.Genre;
import com.brinolin.app.classes.GreetingText;
import com.brinolin.app.classes.HighScore;
import com.brinolin.app.classes.Language;
import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.classes.QuizCategory;
import com.brinolin.app.classes.Recording;
import com.brinolin.app.classes.Song;
import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.classes.SongSuggestion;
import com.brinolin.app.classes.User;
import com.brinolin.app.classes.Video;
import com.brinolin.app.classes.VideoComment;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.plus.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Soap {
	/**
	 * Log tag passed to the Log.e calls that print raw replies and request URLs.
	 */
	static String TAG = "SOAP";
	/**
	 * Byte count of the multipart body currently being uploaded, read by the progress listener
	 * inside getSoapResponseForVideoAudio. It is a single static value, so each upload call resets
	 * and overwrites it.
	 */
	static long totalSize;
	/**
	 * Every request built by getSoapResponse and getSoapResponseByPost goes to this endpoint with
	 * an action query appended, e.g. "?action=login". It is public and non-final, so reassigning
	 * it before a call redirects all later requests.
	 */
	public static String BaseURL = "http://api.example/api.php";
	/**
	 * Endpoint used only by getSoapResponseForVideoAudio for multipart file uploads. The action
	 * query is appended to it in the same way as BaseURL.
	 */
	public static String AudioVideoBaseURL = "http://api.example/api_save.php";

	/**
	 * Performs a blocking GET and returns the whole reply body as a string. It returns "" when
	 * General.AppContext is null, when the device is offline, or when any exception is raised,
	 * because the catch swallows it after reporting.
	 */
	public static String getSoapResponse(String postFixOfUrl) {
		String s = "";
		try {
			// The null test comes first so that isOnline is never handed a null context. If the
			// test fails the method falls through to the offline branch.
			if (General.AppContext != null && General.isOnline(General.AppContext)) {
				HttpGet httpget = new HttpGet(BaseURL + postFixOfUrl);
				httpget.setHeader("Content-Type", "application/json;charset=utf-8");

				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httpget);
				HttpEntity r_entity = httpResponse.getEntity();
				// EntityUtils.toString reads the entire body into memory, using the charset
				// declared by the reply entity. It falls back to ISO-8859-1 when the reply
				// declares none.
				String xmlString = EntityUtils.toString(r_entity);
				s = xmlString.toString();
			}
			else{
				// The toast needs an Activity to post to; without General.AppActivity the offline
				// case silently returns "".
				if(General.AppActivity!=null){
					// Toast must be created on the UI thread, so it is posted there. This keeps
					// the offline path usable from the worker thread that runs the request.
					General.AppActivity.runOnUiThread(new Runnable() {
			            public void run() {
			        		Toast.makeText(General.AppContext,General.AppContext.getResources().getString(R.string.error_no_internet_connection_message), Toast.LENGTH_LONG).show();
			            }
			        });
					
				}
			}
		} catch (Exception e) {
			// After reporting, s is still "", so callers cannot tell a failed request apart from
			// an empty reply.
			HandleException.catchException(e,true);
		}
		return s;
	}

	/**
	 * Form POST used by almost every api* method; it returns the reply body, or "" when offline or
	 * on failure. Every exception inside the try is caught and reported through HandleException,
	 * so callers receive the empty string rather than a thrown exception, despite the throws
	 * clause.
	 */
	public static String getSoapResponseByPost(String postFixOfUrl,
			ArrayList<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {
		String s = "";
		try {
			// This is the same guard as the GET: a missing context or no connectivity skips the
			// request entirely and leaves the result as "".
			if (General.AppContext != null && General.isOnline(General.AppContext)) {
				HttpPost httppost = new HttpPost(BaseURL + postFixOfUrl);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				// A new DefaultHttpClient is created for each call, so no connection or cookie
				// state carries over between requests.
				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient
						.execute(httppost);
				HttpEntity r_entity = httpResponse.getEntity();
				// The reply is read fully into a string here. The variable name aside, every
				// parser below treats this text as JSON.
				String xmlString = EntityUtils.toString(r_entity);
				s = xmlString.toString();
			}
			else{
				// Same offline notice as the GET helper; it is shown only when an Activity is
				// registered.
				if(General.AppActivity!=null){
					General.AppActivity.runOnUiThread(new Runnable() {
			            public void run() {
			        		Toast.makeText(General.AppContext,General.AppContext.getResources().getString(R.string.error_no_internet_connection_message), Toast.LENGTH_LONG).show();
			            }
			        });
					
				}
			}
		} catch (Exception e) {
			// Any exception is reported through HandleException with the same flag as the GET
			// path, and "" is returned to the caller.
			HandleException.catchException(e,true);
		}
		return s;
	}

	/**
	 * Uploads files and text fields as one multipart POST to AudioVideoBaseURL. It returns the
	 * reply body, or "" when offline or on an IOException. The listener receives percentage
	 * progress, a finish call, and error messages, all on the thread that runs execute.
	 */
	public static String getSoapResponseForVideoAudio(final Context context,
		String postFixOfUrl, List<NameValuePair> nameValuePairs, List<NameValuePair> filenameValuePairs, final FileUploadListener fileUploadListener) {
		
		String s = "";
		try {
			// Unlike the other helpers, this uses the caller's context for the connectivity check
			// and messages, not General.AppContext.
			if (General.isOnline(context)) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(AudioVideoBaseURL + postFixOfUrl);
				
				// totalSize is cleared before the entity exists, so a value left over from an
				// earlier upload is never used.
				totalSize = 0;
				// The listener reads totalSize only when transferred is called, which happens
				// while execute writes the body. By then totalSize holds this upload's full
				// length.
				CustomMultiPartEntity entity = new CustomMultiPartEntity(
						new MultipartProgressListener() {
							public void transferred(long num) {
								// The percentage is num / totalSize * 100, computed in float and
								// truncated by the int cast. For example, 512000 of 2048000 bytes
								// gives 25. The finish callback fires only when num equals
								// totalSize exactly.
								fileUploadListener.onFileUpload((int)(num / (float) totalSize * 100));
								if (num == totalSize)
									fileUploadListener.onFileUploadFinish();
							}
						});
				
				// In each file pair, the name is the form field and the value is a local path. A
				// path that cannot be opened surfaces as an IOException when the body is written,
				// and the catch below handles it.
				for (int index = 0; index < filenameValuePairs.size(); index++) {
					File myFile = new File(filenameValuePairs.get(index).getValue());
					FileBody fileBody = new FileBody(myFile);
					entity.addPart(filenameValuePairs.get(index).getName(), fileBody);
				}

				// Text fields are added after the files, each encoded as UTF-8. Part order in the
				// body follows the order of these two loops.
				for (int index = 0; index < nameValuePairs.size(); index++) {
					entity.addPart(nameValuePairs.get(index).getName(), 
							new StringBody(nameValuePairs.get(index).getValue(), Charset.forName("UTF-8")));
				}

				// progress is measured against the size of all parts
				totalSize = entity.getContentLength();
				// The entity is attached only after totalSize is set, so progress during execute
				// is measured against the final body length.
				httpPost.setEntity(entity);

				
				// execute streams the multipart body, calling transferred as bytes go out, and
				// blocks until the reply arrives.
				HttpResponse response = httpClient.execute(httpPost, localContext);
				HttpEntity r_entity = response.getEntity();
				
				// The reply body becomes the return value. apiUploadSong parses it as a single
				// JSON object.
				s = EntityUtils.toString(r_entity);
			} else {
				// When offline, the listener is told first and then a toast is shown. On this path
				// the context must be an Activity, because it is cast in order to call
				// runOnUiThread.
				fileUploadListener.onError(context.getString(R.string.error_no_internet_connection_message));
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, context.getString(R.string.error_no_internet_connection_message), Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (IOException e) {
			// Only IOException, including ClientProtocolException, is caught here. The listener
			// then receives the upload-failure message, and the method returns "".
			e.printStackTrace();
			fileUploadListener.onError(context.getString(R.string.error_upload_recordings));
		}
		return s.toString();
	}

	/**
	 * Logs in with email and password, marking the client as Android and sending the device id. It
	 * expects a reply of the form [ { "user": [ {...} ] } ]. On success o is a User. Otherwise o
	 * is an ErrorMgmt with login_error when the user array is empty, login_problem when the outer
	 * array is empty, or load_data_fail when the reply is empty or isError flags it.
	 */
	public static ParsedResponse apiLogin(String email, String password,String deviceid)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("email", email));
		alNameValuePairs.add(new BasicNameValuePair("password", password));
		alNameValuePairs.add(new BasicNameValuePair("isAndroid", "1"));
		alNameValuePairs.add(new BasicNameValuePair("device", "0"));
		alNameValuePairs.add(new BasicNameValuePair("iPhoneDeviceId", deviceid));
		String result = getSoapResponseByPost("?action=login", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.load_data_fail));
		// isError is judged on the raw reply before any parsing, and its result seeds p.error. A
		// true value sends control to the final else.
		Boolean error = errMgmt.isError(result);
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals(""))
				&& error == false) {
			// A body that is not a JSON array makes this constructor throw JSONException, which
			// leaves the method because it is declared to throw.
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objResp = arrResp
						.getJSONObject(0);
				// getJSONArray throws when "user" is missing or is not an array, so the reply must
				// carry that key even when the login fails.
				JSONArray arrUser = objResp
						.getJSONArray("user");
				if (arrUser.length() > 0) {
					JSONObject objUser = arrUser.getJSONObject(0);
					User u = new User();
					// isNull is true both for a missing key and for an explicit JSON null. Either
					// way the User field keeps its default value.
					if (objUser.isNull("id") == false) {
						u.id = objUser.getInt("id");
					}
					if (objUser.isNull("activationLink") == false) {
						u.activationLink = objUser.getString("activationLink");
					}

					if (objUser.isNull("active") == false) {
						u.active = objUser.getString("active");
					}					
					if (objUser.isNull("email") == false) {
						u.email = objUser.getString("email");
					}
					if (objUser.isNull("firstName") == false) {
						u.firstName = objUser.getString("firstName");
					}					
					if (objUser.isNull("key") == false) {
						u.key = objUser.getString("key");
					}
					if (objUser.isNull("lastName") == false) {
						u.lastName = objUser.getString("lastName");
					}
					if (objUser.isNull("role") == false) {
						u.role = objUser.getString("role");
					}
					if (objUser.isNull("username") == false) {
						u.username = objUser.getString("username");
					}
					if (objUser.isNull("isSubscribe") == false) {
						// Any positive number counts as subscribed. For example, 1 or 2 gives true
						// and 0 gives false. getInt also accepts numeric strings such as "1".
						u.subscribed = (objUser.getInt("isSubscribe") > 0);
					}

					if (objUser.isNull("vFb_Id") == false) {
						u.vFb_Id = objUser.getString("vFb_Id");
					}

					if (objUser.isNull("vTwitter_Id") == false) {
						u.vTwitter_Id = objUser.getString("vTwitter_Id");
					}
					
					if (objUser.isNull("isOralPurchase") == false) {
						// The same positive-means-true rule applies to the oral purchase flag.
						u.isOralPurchase = (objUser.getInt("isOralPurchase") > 0);
					}
					

					p.o = u;
				} else {
					// An empty user array means the server answered but matched no account, so the
					// login_error message replaces the generic one.
					errMgmt = new ErrorMgmt(General.AppContext
							.getResources().getString(
									R.string.login_error));
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				// An empty outer array gets the separate login_problem message.
				errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(
						R.string.login_problem));
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			// This path keeps the load_data_fail ErrorMgmt built earlier, without calling
			// SetForsedError, unlike the two branches above.
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Asks the server to issue a new password for an email address. The reply shape is [ { "user":
	 * { "success": ... } } ], where user is an object here, not an array as in login. When success
	 * is present, o is the localized success text; otherwise o is the forgot_password_error
	 * ErrorMgmt.
	 */
	public static ParsedResponse apinewPassword(String email)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("email", email));
		
		String result = getSoapResponseByPost("?action=newPassword", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.forgot_password_error));
		Boolean error = errMgmt.isError(result);
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals(""))
				&& error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objResp = arrResp
						.getJSONObject(0);
				JSONObject arrUser = objResp
						.getJSONObject("user");
				// Only the presence of a non-null success key is tested. Its value, whether true,
				// 1 or text, is never examined.
				if (arrUser.isNull("success") == false) {
					p.o = General.AppContext
							.getResources().getString(
									R.string.forgot_password_success);
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Checks a Facebook or Twitter id against the server. It skips isError and accepts statusCode
	 * 200 or 401 as non-errors, returning the whole first JSON object in o so the caller can
	 * branch on the code. Any other code, a missing code, or an empty array gives the
	 * load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apiCheckUserLogin(String id, String email,
			boolean isFacebook, String device_id) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// The same id value is sent under vFb_Id when isFacebook is true and under vTwitter_Id
		// otherwise.
		alNameValuePairs.add(new BasicNameValuePair(
				isFacebook ? "vFb_Id" : "vTwitter_Id", id));
		alNameValuePairs.add(new BasicNameValuePair("device", "0"));
		alNameValuePairs.add(new BasicNameValuePair("iPhoneDeviceId", device_id));
		// Email is optional: a null or empty email is left out of the form rather than sent blank.
		if (email != null && !email.equals(""))
			alNameValuePairs.add(new BasicNameValuePair("email", email));
		String result = getSoapResponseByPost("?action=checkUserLogin", alNameValuePairs);
		// getSoapResponseByPost returns "" rather than null on failure, so a log message is always
		// present here.
		Log.e(TAG, result);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.load_data_fail));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objJson = arrResp.getJSONObject(0);
				if (objJson.isNull("statusCode") == false) {
					// Both 200 and 401 pass through unchanged. The caller reads statusCode from
					// the returned object to tell them apart.
					if (objJson.getInt("statusCode") == 200
							|| objJson.getInt("statusCode") == 401) {
						p.o = objJson;
					} else {
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Registers a new account with profile, how-heard and locale fields, plus an optional social
	 * id. On success o holds the signup_success text and response holds the new id as a string
	 * taken from the first reply object. A missing id, an empty array, or an empty or flagged
	 * reply gives the signup_problem ErrorMgmt.
	 */
	public static ParsedResponse apiSignUp(String firstName, String lastName,
			String email, String password, String id, boolean isFacebook, String vheard,
			String vCountry, String vLanguage,String device_id) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("firstName", firstName));
		alNameValuePairs.add(new BasicNameValuePair("lastName", lastName));
		alNameValuePairs.add(new BasicNameValuePair("email", email));
		alNameValuePairs.add(new BasicNameValuePair("password", password));
		alNameValuePairs.add(new BasicNameValuePair("vheard", vheard));

		alNameValuePairs.add(new BasicNameValuePair("vCountry", vCountry));

		alNameValuePairs.add(new BasicNameValuePair("vLanguage", vLanguage));
		alNameValuePairs.add(new BasicNameValuePair("device", "0"));

		alNameValuePairs.add(new BasicNameValuePair("iPhoneDeviceId", device_id));

		// id must not be null, because equals is called on it. An empty id means a plain email
		// signup, and no social key is sent.
		if (!id.equals(""))
			alNameValuePairs.add(new BasicNameValuePair(isFacebook ? "vFb_Id" : "vTwitter_Id", id));
		String result = getSoapResponseByPost("?action=newUser", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.signup_problem));
		// As in login, isError screens the raw reply before parsing.
		Boolean error = errMgmt.isError(result);
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objJson = arrResp.getJSONObject(0);				
				if (!objJson.isNull("id")) {		
					p.o = General.AppContext.getResources().getString(
							R.string.signup_success);
					// getString converts a numeric id to its decimal text, e.g. 57 becomes "57".
					p.response=objJson.getString("id");
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Fetches the genre list for a language. The code goes into the query string, not the form
	 * body, e.g. "?action=getGenres&lang=en". The reply is [ [ {id, title}, ... ] ]. An empty
	 * inner array, an empty outer array, or an empty reply each give the no_genre_found ErrorMgmt
	 * with SetForsedError called.
	 */
	public static ParsedResponse apiGetGenres(String langCode) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// The form body is empty; langCode is appended to the URL unencoded, so it should be a
		// plain code such as "en".
		String result = getSoapResponseByPost("?action=getGenres&lang=" + langCode, alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_genre_found));
		// This logs the request URL, not the reply.
		Log.e(TAG, BaseURL + "?action=getGenres&lang=" + langCode);
		// error starts false and never changes, so the && error == false test below always passes.
		// Here and in the methods after it, only the reply checks decide the outcome.
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp
						.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Genre> genres = new ArrayList<Genre>();
					for (int i = 0; i < arrJson.length(); i++) {
						Genre genre = new Genre();
						JSONObject objGenre = arrJson.getJSONObject(i);
						if (!objGenre.isNull("id")) {
							genre.id = objGenre.getInt("id");
						}
						if (!objGenre.isNull("title")) {
							genre.title = objGenre.getString("title");
						}					
						// A genre is added even when both keys are null, so the list length always
						// equals the JSON array length.
						genres.add(genre);
					}
					p.o = genres;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Fetches a page of songs, optionally filtered as free, popular or new. The reply is [ [ song,
	 * ... ] ] and becomes an ArrayList<Song> in o. An empty page is not an error here: o is an
	 * empty list with error false. Only an empty outer array or an empty reply gives the
	 * no_song_found ErrorMgmt.
	 */
	public static ParsedResponse apiGetSongs(Boolean isFree, Boolean isPopular,
			Boolean isNew, Integer userId, int is_untranslated, int start, int end) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// At most one filter is sent, chosen in the order isFree, isPopular, isNew. For example,
		// isFree=false and isPopular=true with isNew=true sends only isPopular=1. The Boolean
		// arguments are unboxed, so none may be null.
		if (isFree) {
			alNameValuePairs.add(new BasicNameValuePair("isFree", "1"));
		} else if (isPopular) {
			alNameValuePairs.add(new BasicNameValuePair("isPopular", "1"));
		} else if (isNew) {
			alNameValuePairs.add(new BasicNameValuePair("isNew", "1"));
		}
        // String.valueOf on a null Integer sends the text "null".
        alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("is_untranslated", String.valueOf(is_untranslated)));
		// start and end are sent as given, e.g. "0" and "20". How they bound the page is decided
		// by the server.
		alNameValuePairs.add(new BasicNameValuePair("start", String.valueOf(start)));
		alNameValuePairs.add(new BasicNameValuePair("end", String.valueOf(end)));
		String result = getSoapResponseByPost("?action=getSongs", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				// getJSONArray(0) throws when the first element is an object rather than an array,
				// so a reply shaped like [ {statusCode} ] ends the method with a JSONException.
				JSONArray arrJson = arrResp.getJSONArray(0);
				ArrayList<Song> songs = new ArrayList<Song>();
				if (arrJson.length() > 0) {
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						// The price is read as text and parsed as a float. For example, "0.99"
						// becomes 0.99f, and a value that is not numeric throws
						// NumberFormatException out of the method.
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}

						if (!objSong.isNull("isPurchased")) {
							// getBoolean accepts true or false, or the strings "true" and "false",
							// and throws for anything else, including 0 and 1.
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						// Is_Untranslated defaults to 0 when it is missing or blank. A numeric
						// string such as "1" is parsed to 1, and any other text throws
						// NumberFormatException.
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
			        		song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
			        		else
			        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;
						songs.add(song);
					}
					p.o = songs;
				} else {					
					// An empty page is deliberately successful, so a paging caller sees an empty
					// list rather than an error when it runs past the last song.
					p.error = false;
					p.o = songs;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Same request and song parsing as apiGetSongs, but filtered by GenresId instead of the free,
	 * popular and new flags. An empty page again yields an empty list with error false. The raw
	 * reply is logged first.
	 */
	public static ParsedResponse apigetSongsGenres(String GenresId,
			Integer userId, int is_untranslated, int start, int end) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("GenresId", GenresId));
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("is_untranslated", String.valueOf(is_untranslated)));
		alNameValuePairs.add(new BasicNameValuePair("start", String.valueOf(start)));
		alNameValuePairs.add(new BasicNameValuePair("end", String.valueOf(end)));
		String result = getSoapResponseByPost("?action=getSongsGenres", alNameValuePairs);
		// The entire reply is logged at error level, which can be long for a large page.
		Log.e(TAG, "getSongsGenres:\t" + result);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				ArrayList<Song> songs = new ArrayList<Song>();
				if (arrJson.length() > 0) {
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						if (!objSong.isNull("isPurchased")) {
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
			        		song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
			        		else
			        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;
						songs.add(song);
					}
					p.o = songs;
				}
				else{					
					p.error = false;
					p.o = songs;
				}
				
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Searches songs by keyword, with isSong and isArtist sent as given, e.g. 1 and 0. The song
	 * parsing matches apiGetSongs, but here an empty result is an error: o gets the no_song_found
	 * ErrorMgmt. An empty reply gets a fresh load_data_fail ErrorMgmt instead.
	 */
	public static ParsedResponse apiSearchSongs(Integer isSong,
			Integer isArtist, String keyword, Integer userId, int is_untranslated)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("isSong", String
						.valueOf(isSong)));
		alNameValuePairs.add(new BasicNameValuePair("isArtist", String
						.valueOf(isArtist)));
		// The keyword is percent-encoded by the form entity, so spaces and non-ASCII text are safe
		// to pass as is.
		alNameValuePairs.add(new BasicNameValuePair("keyword", keyword));
		alNameValuePairs.add(new BasicNameValuePair("userId", String
						.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("is_untranslated", String
				.valueOf(is_untranslated)));
		String result = getSoapResponseByPost("?action=searchSongs", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Song> songs = new ArrayList<Song>();
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						if (!objSong.isNull("isPurchased")) {
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
								song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
				        		else
				        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;
						songs.add(song);
					}
					p.o = songs;
				} else {
					// Unlike apiGetSongs, no matches is reported as an error, so callers must
					// check p.error before casting o to a list.
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			// The empty-reply case replaces the message with load_data_fail, distinguishing a
			// failed request from a search with no results.
			errMgmt = new ErrorMgmt(General.AppContext.getResources()
					.getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Lists the songs tied to a user, parsed like apiGetSongs plus the giftedBy name. An empty
	 * list is an error with no_song_found. An empty reply gives a fresh load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apiMySongs(Integer userId) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		String result = getSoapResponseByPost("?action=mySongs", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);

				if (arrJson.length() > 0) {
					ArrayList<Song> songs = new ArrayList<Song>();
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						if (!objSong.isNull("isPurchased")) {
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
			        		song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
			        		else
			        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;

						// The gifting user's name is trimmed before storing. Songs without a
						// GiftedByName keep the default giftedBy value.
						if (!objSong.isNull("GiftedByName")) {
							song.giftedBy = objSong.getString("GiftedByName").trim();
						}
						songs.add(song);
					}
					p.o = songs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt = new ErrorMgmt(General.AppContext.getResources()
					.getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Fetches the available languages as Language objects with id, code, title and status. The
	 * reply is [ [ {...}, ... ] ]. An empty list or an empty array gives the no_language_found
	 * ErrorMgmt.
	 */
	public static ParsedResponse apigetLanguages() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getLanguages", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_language_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Language> languages = new ArrayList<Language>();
					for (int i = 0; i < arrJson.length(); i++) {
						Language lang = new Language();
						JSONObject objLanguage = arrJson.getJSONObject(i);

						if (!objLanguage.isNull("id")) {
							lang.id = objLanguage.getInt("id");
						}

						if (!objLanguage.isNull("code")) {
							lang.code = objLanguage.getString("code");
						}
						if (!objLanguage.isNull("title")) {
							lang.title = objLanguage.getString("title");
						}
						if (!objLanguage.isNull("status")) {
							lang.status = objLanguage.getInt("status");
						}
						languages.add(lang);
					}
					p.o = languages;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Posts the song id and hands the raw reply to parseMultiLangLyricsresponse, which does all
	 * the checking and parsing.
	 */
	public static ParsedResponse apigetMultiLanguageLyrics(Integer songId)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("songId", String
						.valueOf(songId)));
		String result = getSoapResponseByPost("?action=getLanguageById", alNameValuePairs);

		return parseMultiLangLyricsresponse(result);
	}
	
	/**
	 * Parses a [ [ {...}, ... ] ] lyrics reply into MultiLanguageSongLyrics items. It is public
	 * and separate from the request, so any string of this shape can be parsed without a network
	 * call. An empty list or an empty array gives the no_language_found ErrorMgmt. Malformed JSON
	 * throws JSONException.
	 */
	public static ParsedResponse parseMultiLangLyricsresponse(String result) throws JSONException
	{
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_language_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		// A null or empty string falls to the final else, where SetForsedError is not called,
		// unlike the two inner failure branches.
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();
					for (int i = 0; i < arrJson.length(); i++) {
						MultiLanguageSongLyrics lyrics = new MultiLanguageSongLyrics();
						JSONObject objLyrics = arrJson.getJSONObject(i);

						if (!objLyrics.isNull("id")) {
							lyrics.id = objLyrics.getInt("id");
						}

						if (!objLyrics.isNull("songid")) {
							lyrics.songid = objLyrics.getInt("songid");
						}
						if (!objLyrics.isNull("lang")) {
							lyrics.lang = objLyrics.getString("lang");
						}
						if (!objLyrics.isNull("title")) {
							// The reply key "title" is stored in langTitle, not in a field named
							// title.
							lyrics.langTitle = objLyrics.getString("title");
						}
						if (!objLyrics.isNull("unicodeText")) {
							lyrics.unicodeText = objLyrics.getString("unicodeText");
						}
						mLanguages.add(lyrics);
					}
					p.o = mLanguages;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Sends a request for a song that is not in the catalogue. Without an isError check,
	 * statusCode decides the outcome. 200 gives the success text, 401 gives the already-requested
	 * text, both with error false; any other code gives the song_request_problem ErrorMgmt.
	 */
	public static ParsedResponse apisendSongRequest(Integer userId,
			String Songname, String artistName, String Language, String Comments)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String
						.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("artistName", artistName));
		alNameValuePairs.add(new BasicNameValuePair("songName", Songname));
		alNameValuePairs.add(new BasicNameValuePair("language", Language));
		alNameValuePairs.add(new BasicNameValuePair("comments", Comments));
		String result = getSoapResponseByPost("?action=sendSongRequest", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.song_request_problem));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");

					// statusCode is a boxed Integer here, and the comparison with the int literal
					// unboxes it, so values outside the small-integer cache still compare
					// correctly.
					if (statusCode == 200) {
						p.o = General.AppContext.getResources().getString(
								R.string.song_request_success);
					} else if (statusCode == 401) {

						// 401 is treated as a distinct non-error outcome rather than a failure, so
						// the caller shows the message in o without checking error.
						p.o = General.AppContext.getResources().getString(
								R.string.song_request_already);
					} else {

						p.error = true;
						p.o = errMgmt;
					}
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	

	/**
	 * Records a purchase of several songs for one user by posting their ids as one comma-joined
	 * field. On statusCode 200, o is the song_purchase_success text. Any other code, an empty
	 * array, or an empty reply gives the song_purchase_problem ErrorMgmt.
	 */
	public static ParsedResponse sendPurchaseProducts(Integer userId,
			ArrayList<Integer> songIds) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String
						.valueOf(userId)));
		String ids = "";
		// The loop joins the ids with commas, using an empty ids string to spot the first element.
		// For [12, 7, 30] it builds "12", then "12,7", then "12,7,30". An empty list sends "".
		for (int i = 0; i < songIds.size(); i++) {
			if (ids.equals(""))
				ids = "" + String.valueOf(songIds.get(i));
			else
				ids += "," + songIds.get(i);
		}
		alNameValuePairs.add(new BasicNameValuePair("ids", ids));
		String result = getSoapResponseByPost("?action=sendPurchaseProducts",
				alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.song_purchase_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");
					if (statusCode == 200) {
						p.o = General.AppContext.getResources().getString(
								R.string.song_purchase_success);
					} else {
						p.error = true;
						p.o = errMgmt;
					}
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Posts to the same sendPurchaseProducts action as the plain purchase, adding a GiftedById
	 * field. The comma-joined ids and the statusCode handling are identical to
	 * sendPurchaseProducts.
	 */
	public static ParsedResponse sendPurchaseProductsGift(Integer userId,Integer GiftedById,
			ArrayList<Integer> songIds) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String
						.valueOf(GiftedById)));
		
		alNameValuePairs.add(new BasicNameValuePair("GiftedById", String
						.valueOf(userId)));
		String ids = "";
		// The ids are joined exactly as in sendPurchaseProducts, e.g. [4, 9] gives "4,9".
		for (int i = 0; i < songIds.size(); i++) {
			if (ids.equals(""))
				ids = "" + String.valueOf(songIds.get(i));
			else
				ids += "," + songIds.get(i);
		}
		
		
		alNameValuePairs.add(new BasicNameValuePair("ids", ids));
		String result = getSoapResponseByPost("?action=sendPurchaseProducts",
				alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.song_purchase_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");
					if (statusCode == 200) {
						p.o = General.AppContext.getResources().getString(
								R.string.song_purchase_success);
					} else {
						p.error = true;
						p.o = errMgmt;
					}
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Fetches greeting texts, one per language, with ids, the text, and the language name and
	 * code. An empty list or an empty array gives the no_language_found ErrorMgmt.
	 */
	public static ParsedResponse apigetGreetingText() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getGreetingText", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_language_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<GreetingText> greetingTexts = new ArrayList<GreetingText>();
					for (int i = 0; i < arrJson.length(); i++) {
						GreetingText gText = new GreetingText();
						JSONObject objLanguage = arrJson.getJSONObject(i);

						if (!objLanguage.isNull("iId")) {
							gText.iId = objLanguage.getInt("iId");
						}

						if (!objLanguage.isNull("iLangId")) {
							gText.iLangId = objLanguage.getInt("iLangId");
						}
						if (!objLanguage.isNull("vText")) {
							gText.vText = objLanguage.getString("vText");
						}
						if (!objLanguage.isNull("language")) {
							gText.language = objLanguage.getString("language");
						}
						if (!objLanguage.isNull("code")) {
							gText.code = objLanguage.getString("code");
						}

						greetingTexts.add(gText);
					}
					p.o = greetingTexts;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
    /**
     * Fetches community video entries with image, video and title from the youtubeChanel action.
     * Each URL has escaped slashes undone before use. An empty list or an empty array gives the
     * no_community ErrorMgmt.
     */
    public static ParsedResponse apigetComminity() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=youtubeChanel", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_community));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Community> community = new ArrayList<Community>();
					for (int i = 0; i < arrJson.length(); i++) {
						Community comu = new Community();
						JSONObject objLanguage = arrJson.getJSONObject(i);
						if (!objLanguage.isNull("imageUrl")) {
							
							// org.json already decodes \/ escapes when parsing. This replace also
							// strips a backslash still left before a slash in the decoded text,
							// e.g. a\/b becomes a/b.
							comu.imageUrl = objLanguage.getString("imageUrl").replace("\\/", "/");
							// Every decoded image URL is written to the info log under a fixed
							// tag.
							Log.i("comu.imageUrl", comu.imageUrl);
						}
						if (!objLanguage.isNull("videoUrl")) {
							comu.videoUrl = objLanguage.getString("videoUrl").replace("\\/", "/");
						}
						if (!objLanguage.isNull("title")) {
							comu.title = objLanguage.getString("title");
						}
						community.add(comu);
					}
					p.o = community;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches quiz categories in the device language, taken from the default Locale, e.g. "fr" on
	 * a French device. This is otherwise the same as apigetQuizCategoriesWithLanguage. The
	 * language goes into the query string and the form body is empty.
	 */
	public static ParsedResponse apigetQuizCategories() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// Locale.getLanguage returns the lowercase language code without the region, so "en_GB"
		// and "en_US" both send "en".
		String langCode = Locale.getDefault().getLanguage();
		String result = getSoapResponseByPost("?action=getQuizCategories&lang=" + langCode, alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<QuizCategory> cats = new ArrayList<QuizCategory>();
					for (int i = 0; i < arrJson.length(); i++) {
						QuizCategory c = new QuizCategory();
						JSONObject objGenre = arrJson.getJSONObject(i);
						if (!objGenre.isNull("iCategoryId")) {
							c.iCategoryId = objGenre.getInt("iCategoryId");
						}
						if (!objGenre.isNull("iCategoryName")) {
							// The category name is read from a key spelled iCategoryName and
							// stored as a string despite the i prefix.
							c.iCategoryName = objGenre.getString("iCategoryName");
						}					
						if (!objGenre.isNull("iCategoryEnabled")) {
							c.iCategoryEnabled = objGenre.getInt("iCategoryEnabled");
						}					
						cats.add(c);
					}
					p.o = cats;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * A keyword search like apiSearchSongs, on the searchSkillSongs action and without the
	 * is_untranslated field. It uses the same song parsing. No matches gives the no_song_found
	 * ErrorMgmt, and an empty reply gives a fresh load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apisearchSkillSongs(Integer isSong,
			Integer isArtist, String keyword, Integer userId)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("isSong", String.valueOf(isSong)));
		alNameValuePairs.add(new BasicNameValuePair("isArtist", String.valueOf(isArtist)));
		alNameValuePairs.add(new BasicNameValuePair("keyword", keyword));
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		String result = getSoapResponseByPost("?action=searchSkillSongs", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Song> songs = new ArrayList<Song>();
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}
						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}
						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						if (!objSong.isNull("isPurchased")) {
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
			        		song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
			        		else
			        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;
						songs.add(song);
					}
					p.o = songs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt = new ErrorMgmt(General.AppContext.getResources()
					.getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Submits one score. All values except the user id are passed through as strings. Success
	 * requires the first reply object's status to equal "Score inserted", ignoring case, and then
	 * o holds the submit_score_success text. Any other status gives the submit_score_problem
	 * ErrorMgmt.
	 */
	public static ParsedResponse apisubmitScore(Integer iUserId, String iSongId,
			String iScore, String iDateTime, String lang_code) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId)));
		alNameValuePairs.add(new BasicNameValuePair("iSongId", iSongId));
		alNameValuePairs.add(new BasicNameValuePair("iScore", iScore));
		alNameValuePairs.add(new BasicNameValuePair("iDateTime", iDateTime));
		alNameValuePairs.add(new BasicNameValuePair("lang_code", lang_code));
		String result = getSoapResponseByPost("?action=submitScore", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.submit_score_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objScore = arrResp.getJSONObject(0);
				if (!objScore.isNull("status")) {
					// The check matches the whole text, so a status such as "Score inserted." with
					// a trailing period counts as a failure.
					if (objScore.getString("status").equalsIgnoreCase("Score inserted")) {
						p.o = General.AppContext.getResources().getString(
								R.string.submit_score_success);
					} else {
						p.error = true;
						p.o = errMgmt;
					}
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Same as apigetQuizCategories, but the caller picks the language code instead of the device
	 * locale. The code is appended to the query string as given.
	 */
	public static ParsedResponse apigetQuizCategoriesWithLanguage(String langCode) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getQuizCategories&lang=" + langCode, alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<QuizCategory> cats = new ArrayList<QuizCategory>();
					for (int i = 0; i < arrJson.length(); i++) {
						QuizCategory c = new QuizCategory();
						JSONObject objGenre = arrJson.getJSONObject(i);
						if (!objGenre.isNull("iCategoryId")) {
							c.iCategoryId = objGenre.getInt("iCategoryId");
						}
						if (!objGenre.isNull("iCategoryName")) {
							c.iCategoryName = objGenre.getString("iCategoryName");
						}
						if (!objGenre.isNull("iCategoryEnabled")) {
							c.iCategoryEnabled = objGenre.getInt("iCategoryEnabled");
						}
						cats.add(c);
					}
					p.o = cats;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches the songs in one quiz category for a language, sent as the "code" field. The parsing
	 * is a subset of the song parsing elsewhere: isPurchased and Is_Untranslated are not read, so
	 * those fields keep their Song defaults. An empty list is an error with no_song_found.
	 */
	public static ParsedResponse apigetQuizSongsInCategory(Integer iCategoryId, String langCode)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("iCategoryId", String
						.valueOf(iCategoryId)));
		alNameValuePairs.add(new BasicNameValuePair("code", langCode));		

		String result = getSoapResponseByPost("?action=getQuizSongsInCategory", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Song> songs = new ArrayList<Song>();
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						songs.add(song);
					}
					p.o = songs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	
	/**
	 * Looks up name suggestions for a type. The server is asked for at most 20 through the fixed
	 * limit field. Each entry becomes a SongSuggestion with id, title, artist name and added date.
	 * An empty list gives the no_song_found ErrorMgmt.
	 */
	public static ParsedResponse apigetSuggesionByName(String type, String name)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// String.valueOf of a String returns the same text, or "null" when type is null, so a null
		// type is sent as the literal word.
		alNameValuePairs.add(new BasicNameValuePair("type",String.valueOf(type)));
		alNameValuePairs.add(new BasicNameValuePair("name", name));
		alNameValuePairs.add(new BasicNameValuePair("limit", "20"));
		String result = getSoapResponseByPost("?action=getSuggesionByName", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_song_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<SongSuggestion> songs = new ArrayList<SongSuggestion>();
					for (int i = 0; i < arrJson.length(); i++) {
						SongSuggestion song = new SongSuggestion();
						JSONObject objSong = arrJson.getJSONObject(i);
						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}
						if (!objSong.isNull("song_title")) {
							song.song_title = objSong.getString("song_title");
						}
						if (!objSong.isNull("artist_name")) {
							song.artist_name = objSong.getString("artist_name");
						}
						if (!objSong.isNull("dAddedDate")) {
							song.dAddedDate = objSong.getString("dAddedDate");
						}
						songs.add(song);
					}
					p.o = songs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	
	/**
	 * Calls the same getSuggesionByName action without a limit and keeps only the title strings.
	 * Entries with a null title are skipped, so the list can be shorter than the reply and even
	 * empty with error false. An empty reply array gives the language_request_problem ErrorMgmt.
	 */
	public static ParsedResponse apigetLangSuggesionByName(String type, String name)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("type",String.valueOf(type)));
		alNameValuePairs.add(new BasicNameValuePair("name", name));		
		String result = getSoapResponseByPost("?action=getSuggesionByName", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.language_request_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		// The single & evaluates both operands, so result.equals runs even when result is null.
		if (((result != null) & !(result.equals("")))
				&& error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<String> langs = new ArrayList<String>();
					for (int i = 0; i < arrJson.length(); i++) {
						JSONObject objSong = arrJson.getJSONObject(i);
						if (!objSong.isNull("title")) {
							langs.add(objSong.getString("title"));
						}						
					}
					p.o = langs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches every video as Video objects, with URL and image slashes unescaped as in
	 * apigetComminity. An empty list or an empty array gives the no_video ErrorMgmt.
	 */
	public static ParsedResponse apigetAllVideo()
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getAllVideo", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_video));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Video> videos = new ArrayList<Video>();
					for (int i = 0; i < arrJson.length(); i++) {
						Video video = new Video();
						JSONObject objVideo = arrJson.getJSONObject(i);
						if (!objVideo.isNull("id")) {
							video.id = objVideo.getInt("id");
						}
						if (!objVideo.isNull("title")) {
							video.title = objVideo.getString("title");
						}
						if (!objVideo.isNull("URL")) {
							// getString returns the decoded text, and the replace then removes any
							// backslash still standing before a slash.
							video.URL = objVideo.getString("URL").replace("\\/", "/");
						}
						if (!objVideo.isNull("image")) {
							video.image = objVideo.getString("image").replace("\\/", "/");
						}		
						if (!objVideo.isNull("dAddedDate")) {
							video.dAddedDate = objVideo.getString("dAddedDate");
						}
						videos.add(video);
					}
					p.o = videos;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Same parsing as apigetAllVideo, but for the getTodayVideo action and with the no_video_today
	 * message when nothing comes back.
	 */
	public static ParsedResponse apigetTodayVideo()
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getTodayVideo", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_video_today));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Video> videos = new ArrayList<Video>();
					for (int i = 0; i < arrJson.length(); i++) {
						Video video = new Video();
						JSONObject objVideo = arrJson.getJSONObject(i);
						if (!objVideo.isNull("id")) {
							video.id = objVideo.getInt("id");
						}
						if (!objVideo.isNull("title")) {
							video.title = objVideo.getString("title");
						}
						if (!objVideo.isNull("URL")) {
							video.URL = objVideo.getString("URL").replace("\\/", "/");
						}
						if (!objVideo.isNull("image")) {
							video.image = objVideo.getString("image").replace("\\/", "/");
						}		
						if (!objVideo.isNull("dAddedDate")) {
							video.dAddedDate = objVideo.getString("dAddedDate");
						}
						videos.add(video);
					}
					p.o = videos;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Saves a video entry for a user with a title, an id and a comment. On a non-empty reply
	 * array, o is the boxed id from the first object, or -1 when that object has no id. error
	 * stays false in both cases, so callers test for -1 themselves.
	 */
	public static ParsedResponse apiSaveVideo(String title, String videoId,int iUserId, String comment)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("title", title ));
		alNameValuePairs.add(new BasicNameValuePair("videoId", videoId ));
		alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId) ));
		alNameValuePairs.add(new BasicNameValuePair("comment", comment ));
		String result = getSoapResponseByPost("?action=SaveVideo", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objResp = arrResp.getJSONObject(0);
				// -1 marks a reply without an id. Since error is not set, it is the only sign that
				// the save returned no record.
				int id=-1;
				if (!objResp.isNull("id")) {
					id =  objResp.getInt("id");
				}
				p.o = id;
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	
	
	
	/**
	 * Fetches the comments for one video as VideoComment objects. An empty list or an empty array
	 * gives the no_comments ErrorMgmt.
	 */
	public static ParsedResponse apigetCommentByVideoID(int video_id)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("video_id", String.valueOf(video_id) ));		
		String result = getSoapResponseByPost("?action=getCommentByVideoID", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_comments));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<VideoComment> comments = new ArrayList<VideoComment>();
					for (int i = 0; i < arrJson.length(); i++) {
						VideoComment comment = new VideoComment();
						JSONObject objVideo = arrJson.getJSONObject(i);
						if (!objVideo.isNull("id")) {
							comment.id = objVideo.getInt("id");
						}
						if (!objVideo.isNull("description")) {
							comment.description = objVideo.getString("description");
						}
						if (!objVideo.isNull("full_name")) {
							comment.full_name = objVideo.getString("full_name");
						}
						if (!objVideo.isNull("video_id")) {
							comment.video_id = objVideo.getInt("video_id");
						}
						if (!objVideo.isNull("user_id")) {
							comment.user_id = objVideo.getInt("user_id");
						}		
						if (!objVideo.isNull("dAddedDate")) {
							comment.dAddedDate = objVideo.getString("dAddedDate");
						}
						comments.add(comment);
					}
					p.o = comments;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Posts a comment on a video and returns the new id in o, or -1 when the first reply object
	 * has no id, with error false as in apiSaveVideo. Only an empty array or an empty reply gives
	 * the video_comment_fail ErrorMgmt.
	 */
	public static ParsedResponse apiSaveComment(String description, int video_id,int user_id)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("description", description ));
		alNameValuePairs.add(new BasicNameValuePair("video_id", String.valueOf(video_id) ));
		alNameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(user_id) ));
		
		String result = getSoapResponseByPost("?action=SaveComment", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.video_comment_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objResp = arrResp.getJSONObject(0);
				int id=-1;
				if (!objResp.isNull("id")) {
					id =  objResp.getInt("id");
				}
				p.o = id;
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches up to limit high-score rows; the limit is sent as text, e.g. 10 becomes "10". Scores
	 * are kept as strings, and ids as ints. An empty list or an empty array gives the
	 * no_high_score_found ErrorMgmt.
	 */
	public static ParsedResponse apigetHighScore(Integer limit)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit) ));		
		String result = getSoapResponseByPost("?action=getHighScore", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_high_score_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<HighScore> highscores = new ArrayList<HighScore>();
					for (int i = 0; i < arrJson.length(); i++) {
						HighScore highScore = new HighScore();
						JSONObject objScore = arrJson.getJSONObject(i);
						if (!objScore.isNull("iHighScoreId")) {
							highScore.iHighScoreId = objScore.getInt("iHighScoreId");
						}
						if (!objScore.isNull("iUserId")) {
							highScore.iUserId = objScore.getInt("iUserId");
						}
						if (!objScore.isNull("iSongId")) {
							highScore.iSongId = objScore.getInt("iSongId");
						}
						if (!objScore.isNull("iScore")) {
							highScore.iScore = objScore.getString("iScore");
						}
						if (!objScore.isNull("iDateTime")) {
							highScore.iDateTime = objScore.getString("iDateTime");
						}
						if (!objScore.isNull("lang_code")) {
							highScore.lang_code = objScore.getString("lang_code");
						}
						if (!objScore.isNull("songtitle")) {
							highScore.songtitle = objScore.getString("songtitle");
						}
						if (!objScore.isNull("title")) {
							highScore.title = objScore.getString("title");
						}						
						if (!objScore.isNull("user_name")) {
							highScore.user_name = objScore.getString("user_name");
						}
						highscores.add(highScore);
					}
					p.o = highscores;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	

	/**
	 * Fetches the FAQ entries for a language as FAQ objects. No entries gives the no_faq_found
	 * ErrorMgmt. An empty reply gets a fresh load_data_fail ErrorMgmt, separating a failed request
	 * from a language with no entries.
	 */
	public static ParsedResponse apigetFaq(String lang)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("lang", String.valueOf(lang) ));		
		String result = getSoapResponseByPost("?action=getFaq", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_faq_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<FAQ> faqs = new ArrayList<FAQ>();
					for (int i = 0; i < arrJson.length(); i++) {
						FAQ faq = new FAQ();
						JSONObject objFAQ = arrJson.getJSONObject(i);
						if (!objFAQ.isNull("iFaqId")) {
							faq.iFaqId = objFAQ.getInt("iFaqId");
						}
						if (!objFAQ.isNull("tQuestion")) {
							faq.tQuestion = objFAQ.getString("tQuestion");
						}
						if (!objFAQ.isNull("tAnswer")) {
							faq.tAnswer = objFAQ.getString("tAnswer");
						}
						if (!objFAQ.isNull("eStatus")) {
							faq.eStatus = objFAQ.getString("eStatus");
						}						
						faqs.add(faq);
					}
					p.o = faqs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	
	/**
	 * Saves a site language name for a user. The statusCode handling matches apisendSongRequest:
	 * 200 gives success text, 401 gives already-requested text, and other codes give the
	 * language_request_problem ErrorMgmt.
	 */
	public static ParsedResponse apisaveSiteLang(Integer userId,
			String vName) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
	    alNameValuePairs.add(new BasicNameValuePair("vName",
	    		vName));
	    alNameValuePairs.add(new BasicNameValuePair("iUserId",String.valueOf(userId)));				
		String result = getSoapResponseByPost("?action=saveSiteLang", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.language_request_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");
					if (statusCode == 200) {
						p.o = General.AppContext.getResources().getString(
								R.string.language_request_success);
					} else if (statusCode ==401) {
						p.o = General.AppContext.getResources().getString(
								R.string.language_request_already);
					} else {
						p.error = true;
						p.o = errMgmt;
					}
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches every world language name for a display language and keeps only the "lang" strings.
	 * Null entries are skipped, so the list may be shorter than the reply or empty with error
	 * false. An empty reply array gives the language_request_problem ErrorMgmt.
	 */
	public static ParsedResponse apigetWorldAllLanguage(String lang)
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("lang", lang));
		String result = getSoapResponseByPost("?action=getWorldAllLanguage", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.language_request_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if (((result != null) & !(result.equals("")))
				&& error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<String> langs = new ArrayList<String>();
					for (int i = 0; i < arrJson.length(); i++) {
						JSONObject objSong = arrJson.getJSONObject(i);
						if (!objSong.isNull("lang")) {
							langs.add(objSong.getString("lang"));
						}						
					}
					p.o = langs;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	
	
	/**
	 * Records a subscription payment token and price for a user. On statusCode 200, o is
	 * paypal_transcation_success when the reply has an id, and subcribe_success_already when it
	 * does not. Every other outcome gives the subcribe_problem ErrorMgmt with SetForsedError
	 * called.
	 */
	public static ParsedResponse apisaveSubscribe(Integer userId,String token,double price) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("token", token));
		// String.valueOf on a double always prints a decimal part. For example, 4.99 sends "4.99"
		// and 5 sends "5.0".
		alNameValuePairs.add(new BasicNameValuePair("price", String.valueOf(price)));
		String result = getSoapResponseByPost("?action=saveSubscribe",alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.subcribe_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");
					if (statusCode == 200) {
						// A non-null id is taken as a new transaction. Its absence on a 200 reply
						// is read as an existing subscription, so both count as success.
						p.o = !objSong.isNull("id")? General.AppContext.getResources().getString(
								R.string.paypal_transcation_success):General.AppContext.getResources().getString(
										R.string.subcribe_success_already);
					} else {
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				}else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches the subscription price. o becomes a boxed Double from the first reply object, e.g.
	 * 4.99, which getDouble also accepts when the value is a numeric string such as "4.99". A
	 * missing price, an empty array or an empty reply gives the subcribe_problem ErrorMgmt.
	 */
	public static ParsedResponse apigetSubscribePrice() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getSubscribePrice",alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.subcribe_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("price")) {
					double price = objSong.getDouble("price");
					p.o = price ;
				}else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches all song requests. The reply is [ { "urls": [ {...}, ... ] } ], a shape unlike the
	 * nested arrays used elsewhere. Each item becomes a SongRequest, with its detail array kept as
	 * JSON text. An empty urls array or an empty reply gives the no_request_found ErrorMgmt.
	 */
	public static ParsedResponse apiallSongRequest()
			throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=allSongRequest",alNameValuePairs);
		
		Log.d("Log",""+result);
		// The raw reply is also written through Sing2learn_log.writeToLog, in addition to the
		// debug log line above.
		Sing2learn_log.writeToLog(result);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_request_found));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			// This reads the first element without checking that the outer array has one. An empty
			// outer array makes getJSONObject throw JSONException out of the method, and a missing
			// urls key does the same.
			arrResp = arrResp.getJSONObject(0).getJSONArray("urls");
			if (arrResp.length() > 0) {
				ArrayList<SongRequest> requests = new ArrayList<SongRequest>();
				for(int i = 0; i < arrResp.length(); i++){
					SongRequest req = new SongRequest();
					JSONObject objReq = arrResp.getJSONObject(i);
					if (!objReq.isNull("id")) {
						req.id = objReq.getInt("id");
					}
					if (!objReq.isNull("userId")) {
						req.userId = objReq.getInt("userId");
					}
					if (!objReq.isNull("count")) {
						req.count = objReq.getInt("count");
					}					
					if (!objReq.isNull("songName")) {
						req.songName = objReq.getString("songName");
					}
					if (!objReq.isNull("artistName")) {
						req.artistName = objReq.getString("artistName");
					}
					
					if (!objReq.isNull("language")) {
						req.language = objReq.getString("language");
					}
					
					if (!objReq.isNull("Email")) {
						req.Email = objReq.getString("Email");
					}
					if (!objReq.isNull("comments")) {
						req.comments = objReq.getString("comments");
					}					
					if (!objReq.isNull("detail")) {
						// The detail array is not parsed into objects; its JSON text is stored so
						// the caller can decode it later.
						req.JSONdetail = objReq.getJSONArray("detail").toString();
					}
					requests.add(req);
				}
				
					p.o = requests;
				
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Asks whether a song is a favourite of a user. On success o is the boxed isFavourite int from
	 * the first reply object, with error false. A missing flag, an empty array or an empty reply
	 * gives the load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apicheckFavouriteSong(int iUserId, int iSongId) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId)));
		alNameValuePairs.add(new BasicNameValuePair("iSongId", String.valueOf(iSongId)));		
		String result = getSoapResponseByPost("?action=check_favourite_song", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("isFavourite")) {
					// The local is named price, but it holds the isFavourite value, e.g. 1 or 0 as
					// sent by the server.
					int price = objSong.getInt("isFavourite");
					p.o = price;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Posts to the favourite_song action with the same fields and reply handling as
	 * apicheckFavouriteSong. o is the isFavourite int the server returns after the call.
	 */
	public static ParsedResponse apifavouriteSong(int iUserId, int iSongId) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId)));
		alNameValuePairs.add(new BasicNameValuePair("iSongId", String.valueOf(iSongId)));
		String result = getSoapResponseByPost("?action=favourite_song", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("isFavourite")) {
					int price = objSong.getInt("isFavourite");
					p.o = price;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Lists a user's favourite songs, parsed like apiGetSongs. Unlike its neighbours it catches
	 * every exception itself, including JSON and number-format errors, and turns them into a
	 * load_data_fail ErrorMgmt, so it never throws. An empty list gives the no_song_found
	 * ErrorMgmt.
	 */
	public static ParsedResponse apiuserFavouriteSong(int iUserId) {
        ParsedResponse p = new ParsedResponse();
		try {
			ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
			alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId)));
			alNameValuePairs.add(new BasicNameValuePair("iUserId", String.valueOf(iUserId)));

            String result = getSoapResponseByPost("?action=user_favourite_song", alNameValuePairs);
            ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_song_found));
            // This debug line runs after the request returns, whatever the outcome.
            Log.d("soap", "do back");
            Boolean error = false;

            p.error = error;
            if ((result != null && !result.equals("")) && error == false) {

                JSONArray arrResp = new JSONArray(result);
                if (arrResp.length() > 0) {
                    JSONArray arrJson = arrResp.getJSONArray(0);
                    if (arrJson.length() > 0) {
                        ArrayList<Song> songs = new ArrayList<Song>();
                        for (int i = 0; i < arrJson.length(); i++) {
                            Song song = new Song();
                            JSONObject objSong = arrJson.getJSONObject(i);

                            if (!objSong.isNull("id")) {
                                song.id = objSong.getInt("id");
                            }

                            if (!objSong.isNull("songtitle")) {
                                song.songtitle = objSong.getString("songtitle");
                            }

                            if (!objSong.isNull("artistid")) {
                                song.artistid = objSong.getInt("artistid");
                            }
                            if (!objSong.isNull("genreid")) {
                                song.genreid = objSong.getInt("genreid");
                            }
                            if (!objSong.isNull("price")) {
                                song.price = Float
                                        .parseFloat(objSong.getString("price"));
                            }
                            if (!objSong.isNull("songData")) {
                                song.songData = objSong.getString("songData");
                            }
                            if (!objSong.isNull("songWithoutVioce")) {
                                song.songWithoutVioce = objSong.getString("songWithoutVioce");
                            }
                            if (!objSong.isNull("xmlData")) {
                                song.xmlData = objSong.getString("xmlData");
                            }
                            if (!objSong.isNull("imageData")) {
                                song.imageData = objSong.getString("imageData");
                            }
                            if (!objSong.isNull("isFeatured")) {
                                song.isFeatured = objSong.getInt("isFeatured");
                            }
                            if (!objSong.isNull("ContainsExplicitLyrics")) {
                                song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
                            }
                            if (!objSong.isNull("iQuizCategory")) {
                                song.iQuizCategory = objSong.getInt("iQuizCategory");
                            }
                            if (!objSong.isNull("atitle")) {
                                song.atitle = objSong.getString("atitle");
                            }
                            if (!objSong.isNull("isPurchased")) {
                                song.isPurchased = objSong.getBoolean("isPurchased");
                            }
                            if (!objSong.isNull("Is_Untranslated")) {
                                if (objSong.getString("Is_Untranslated").trim().equals("") == false)
                                    song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
                                else
                                    song.Is_Untranslated = 0;

                            } else
                                song.Is_Untranslated = 0;
                            songs.add(song);
                        }
                        p.o = songs;
                    } else {
                        errMgmt.SetForsedError(true);
                        p.error = true;
                        p.o = errMgmt;
                    }
                } else {
                    errMgmt.SetForsedError(true);
                    p.error = true;
                    p.o = errMgmt;
                }
            } else {
                p.error = true;
                p.o = errMgmt;
            }
		}catch(Exception e)    {
		    // Any failure in the request or the parsing lands here. The partly filled p is
		    // overwritten with an error, so a half-built song list is never returned.
		    e.printStackTrace();
		    ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
		    errMgmt.SetForsedError(true);
		    p.error = true;
		    p.o = errMgmt;
        }
		return p;
	}	
	
	/**
	 * Paged version of apisearchSkillSongs; the page number is sent as text, e.g. 2 becomes "2".
	 * Running past the last page gives an empty list, which is reported as an error with the
	 * no_more_song_to_load message. An empty reply gives a fresh load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apisearchSkillSongsPage(Integer isSong,Integer isArtist, String keyword,
			Integer userId, int page) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("isSong", String.valueOf(isSong)));
		alNameValuePairs.add(new BasicNameValuePair("isArtist", String.valueOf(isArtist)));
		alNameValuePairs.add(new BasicNameValuePair("keyword", keyword));
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		String result = getSoapResponseByPost("?action=searchSkillSongsPage", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.no_more_song_to_load));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals("")) ) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Song> songs = new ArrayList<Song>();
					for (int i = 0; i < arrJson.length(); i++) {
						Song song = new Song();
						JSONObject objSong = arrJson.getJSONObject(i);

						if (!objSong.isNull("id")) {
							song.id = objSong.getInt("id");
						}

						if (!objSong.isNull("songtitle")) {
							song.songtitle = objSong.getString("songtitle");
						}

						if (!objSong.isNull("artistid")) {
							song.artistid = objSong.getInt("artistid");
						}
						if (!objSong.isNull("genreid")) {
							song.genreid = objSong.getInt("genreid");
						}
						if (!objSong.isNull("price")) {
							song.price = Float
									.parseFloat(objSong.getString("price"));
						}
						if (!objSong.isNull("songData")) {
							song.songData = objSong.getString("songData");
						}
						if (!objSong.isNull("songWithoutVioce")) {
							song.songWithoutVioce = objSong.getString("songWithoutVioce");
						}
						if (!objSong.isNull("xmlData")) {
							song.xmlData = objSong.getString("xmlData");
						}
						if (!objSong.isNull("imageData")) {
							song.imageData = objSong.getString("imageData");
						}
						if (!objSong.isNull("isFeatured")) {
							song.isFeatured = objSong.getInt("isFeatured");
						}
						if (!objSong.isNull("ContainsExplicitLyrics")) {
							song.ContainsExplicitLyrics = objSong.getInt("ContainsExplicitLyrics");
						}
						if (!objSong.isNull("iQuizCategory")) {
							song.iQuizCategory = objSong.getInt("iQuizCategory");
						}
						if (!objSong.isNull("atitle")) {
							song.atitle = objSong.getString("atitle");
						}
						if (!objSong.isNull("isPurchased")) {
							song.isPurchased = objSong.getBoolean("isPurchased");
						}
						if (!objSong.isNull("Is_Untranslated")) {
							if(objSong.getString("Is_Untranslated").trim().equals("")==false)
			        		song.Is_Untranslated = Integer.parseInt(objSong.getString("Is_Untranslated"));
			        		else
			        			song.Is_Untranslated = 0;
								
						}else
							song.Is_Untranslated =0;
						songs.add(song);
					}
					p.o = songs;
				} else {
					// Here the error carries the no_more_song_to_load text, so a paging caller can
					// show it when the end of the results is reached.
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt = new ErrorMgmt(General.AppContext.getResources()
					.getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	
	
	/**
	 * Looks up whether an email has an account. On statusCode 200, o is the boxed user_id. Code
	 * 404 and any other code give the error_email_not_registered ErrorMgmt, and a missing code or
	 * an empty array gives load_data_fail.
	 */
	public static ParsedResponse apiIsEmailRegistered(String Email) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("Email", Email));
		String result = getSoapResponseByPost("?action=IsEmailRegistered", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objResp = arrResp.getJSONObject(0);
				if (!objResp.isNull("statusCode")) {
					if (objResp.getInt("statusCode") == 200) {
						// getInt throws JSONException when a 200 reply lacks user_id, and the
						// exception leaves the method.
						int user_id = objResp.getInt("user_id");
						p.error = false;
						p.o = user_id;
					}else if (objResp.getInt("statusCode") == 404) {
						errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.error_email_not_registered));
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}else{
						errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.error_email_not_registered));
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.load_data_fail));
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	/**
	 * Sends a referral from a user to an email address. On a "200" status, o is the list of email
	 * ids from the reply joined with ", ". Any other status, an empty array or an empty reply
	 * gives the refer_friend_error ErrorMgmt.
	 */
	public static ParsedResponse apiReferFriend(Integer user_Id,
			String email) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		// Concatenating with "" turns a null user_Id into the text "null", just as String.valueOf
		// does elsewhere.
		alNameValuePairs.add(new BasicNameValuePair("user_Id", user_Id+""));
		alNameValuePairs.add(new BasicNameValuePair("email", email));
		
		String result = getSoapResponseByPost("?action=IsReferFriend", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.refer_friend_error));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objJson = arrResp.getJSONObject(0);
				// statusCode is compared as trimmed text, so both the number 200 and the string
				// "200" pass, since getString renders numbers as their decimal text.
				if (!objJson.isNull("statusCode") && objJson.getString("statusCode").trim().equals("200")) {
					String emailIds = "";
					if (objJson.isNull("email_id") == false && objJson.getJSONArray("email_id").length() > 0) {
						JSONArray emailArray = objJson.getJSONArray("email_id");
						// The addresses are joined with ", ". For example, ["a@x", "b@y"] gives
						// "a@x, b@y". A missing or empty email_id array leaves o as "" with error
						// false.
						for(int e = 0; e < emailArray.length(); e++){
							if(emailIds.equals(""))
								emailIds = emailArray.getString(e);
							else
								emailIds += ", " + emailArray.getString(e);
						}
					}
					p.o = emailIds;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}
	
	/**
	 * Fetches a user's referral discount data. On statusCode 200, o is a HashMap with up to three
	 * int entries: Count_User_Id, noOfSongs and percentage. Keys whose values are null are left
	 * out of the map, not set to 0. Any other outcome gives the language_request_problem
	 * ErrorMgmt.
	 */
	public static ParsedResponse apiIsgetDiscount(Integer user_Id) throws Exception {

		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("user_Id",
				user_Id+""));

		String result = getSoapResponseByPost("?action=IsgetDiscount", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
				.getString(R.string.language_request_problem));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if (((result != null) & !(result.equals(""))) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objJson = arrResp.getJSONObject(0);
				if (!objJson.isNull("statusCode")) {
					Integer statusCode = objJson.getInt("statusCode");
					// The map is created before the status test but is returned only on 200.
					// Callers should use containsKey or check for null before unboxing a value.
					HashMap<String, Integer> hm = new HashMap<String, Integer>();

					if (statusCode == 200) {
						if (!objJson.isNull("Count_User_Id")) {
							hm.put("Count_User_Id",
									objJson.getInt("Count_User_Id"));
						}
						if (!objJson.isNull("noOfSongs")) {
							hm.put("noOfSongs",
									objJson.getInt("noOfSongs"));
						}
						if (!objJson.isNull("percentage")) {
							hm.put("percentage",
									objJson.getInt("percentage"));
						}						
						p.o = hm;
						p.error = false;
					} else {
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}

			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}	
	
	/**
	 * Uploads one recorded file, with song and user details, through getSoapResponseForVideoAudio.
	 * The listener receives progress and failures. The reply is a single JSON object, not an
	 * array. On statusCode 200, o is the new recording id; other codes, a missing code, or an
	 * empty reply give the error_no_recordings ErrorMgmt.
	 */
	public static ParsedResponse apiUploadSong(final Context c, final int userId, final int songId, final String songTitle, 
			final String songArtist, final String isVideo, final String fileData, final FileUploadListener fileUploadListener) 
					throws ClientProtocolException, IOException, JSONException {
		ArrayList<NameValuePair> alNameValuePairsFile = new ArrayList<NameValuePair>();
		// fileData is a local file path. It is sent as the only file part under the field name
		// fileData.
		alNameValuePairsFile.add(new BasicNameValuePair("fileData", fileData));
		
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", "" + userId));
		alNameValuePairs.add(new BasicNameValuePair("songId", "" + songId));
		alNameValuePairs.add(new BasicNameValuePair("songTitle", songTitle));
		alNameValuePairs.add(new BasicNameValuePair("songArtist", songArtist));
		alNameValuePairs.add(new BasicNameValuePair("isVideo", isVideo));

		String result = getSoapResponseForVideoAudio(c, "?action=save_video_audio", 
				alNameValuePairs, alNameValuePairsFile, fileUploadListener);
		
		Log.e("SOAP", "save_video_audio : " + result);
		
		// Messages come from the caller's context c, not General.AppContext, matching the
		// transport call above.
		ErrorMgmt errMgmt = new ErrorMgmt(c.getString(R.string.error_no_recordings));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		try {
			if ((result != null && !result.equals(""))) {
				// This parses a single object. A reply that starts with [ throws here and goes to
				// the catch below.
				JSONObject objJson = new JSONObject(result);
				if (!objJson.isNull("statusCode")) {
					Integer statusCode = objJson.getInt("statusCode");
					if (statusCode == 200) {
						// getInt throws when a 200 reply lacks id, which also ends in the catch.
						Integer id = objJson.getInt("id");
						p.o = id;
						p.error = false;
					} else {
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			fileUploadListener.onError("");
		}
		return p;
	}
	
	/**
	 * Lists a user's uploaded recordings as Recording objects with ids, song details, the isVideo
	 * flag, the file name and the creation date. An empty list or an empty array gives the
	 * error_no_recordings ErrorMgmt.
	 */
	public static ParsedResponse apiGetListAudioVideo(int userId) throws Exception {	
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		String result = getSoapResponseByPost("?action=GetListAudioVideo", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.error_no_recordings));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<Recording> recordings = new ArrayList<Recording>();
					for (int i = 0; i < arrJson.length(); i++) {
						Recording recording = new Recording();
						JSONObject objRecording = arrJson.getJSONObject(i);
						if (!objRecording.isNull("id")) {
							recording.id = objRecording.getInt("id");
						}
						if (!objRecording.isNull("songId")) {
							recording.songId = objRecording.getInt("songId");
						}
						if (!objRecording.isNull("songTitle")) {
							recording.songTitle = objRecording.getString("songTitle");
						}
						if (!objRecording.isNull("songArtist")) {
							recording.songArtist = objRecording.getString("songArtist");
						}
						if (!objRecording.isNull("isVideo")) {
							recording.isVideo = objRecording.getInt("isVideo");
						}					
						if (!objRecording.isNull("fileName")) {
							recording.fileName = objRecording.getString("fileName");
						}		
						if (!objRecording.isNull("userId")) {
							recording.userId = objRecording.getInt("userId");
						}
						if (!objRecording.isNull("createdDate")) {
							recording.createdDate = objRecording.getString("createdDate");
						}
						recordings.add(recording);
					}
					p.o = recordings;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Deletes one recording by id. When the first reply object carries statusCode, o holds that
	 * code whatever its value and error is false, so the caller decides what counts as success. An
	 * empty reply is reported with the no-internet message.
	 */
	public static ParsedResponse apiDeleteMyRecording(Integer id)	throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("id", id + ""));
		String result = getSoapResponseByPost("?action=deleteMyRecording", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.recording_not_deleted));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objJson = arrResp.getJSONObject(0);
				if (!objJson.isNull("statusCode")) {
					Integer statusCode = objJson.getInt("statusCode");
					// No code is treated as failure here: 200, 404 or any other value is returned
					// in o unchanged.
					p.o = statusCode;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			// The empty-reply case uses a separate no-internet ErrorMgmt and does not call
			// SetForsedError on it.
			ErrorMgmt errMgmt1 = new ErrorMgmt(General.AppContext.getResources().getString(R.string.error_no_internet_connection_message));
			p.error = true;
			p.o = errMgmt1;
		}
		return p;
	}

	/**
	 * Updates a user's profile fields, password and confirmation, locale and device id. As in
	 * apiDeleteMyRecording, o holds whatever statusCode the first reply object carries, with error
	 * false. A missing code, an empty array or an empty reply gives the edit_profile_error
	 * ErrorMgmt.
	 */
	public static ParsedResponse apiUserProfile(int userId, String email, String firstName, String lastName,
		String password, String cpassword, String vCountry, String vLanguage,String deviceid) throws Exception {

		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("userId", 
				String.valueOf(userId)));
		alNameValuePairs.add(new BasicNameValuePair("email", email));
		alNameValuePairs.add(new BasicNameValuePair("firstName", firstName));
		alNameValuePairs.add(new BasicNameValuePair("lastName", lastName));
		alNameValuePairs.add(new BasicNameValuePair("password", password));
		alNameValuePairs.add(new BasicNameValuePair("cpassword", cpassword));
		alNameValuePairs.add(new BasicNameValuePair("vCountry", vCountry));
		alNameValuePairs.add(new BasicNameValuePair("vLanguage", vLanguage));
		alNameValuePairs.add(new BasicNameValuePair("device", "0"));
		alNameValuePairs.add(new BasicNameValuePair("iPhoneDeviceId",deviceid));

		String result = getSoapResponseByPost("?action=userProfile", alNameValuePairs);

		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources().getString(R.string.edit_profile_error));
		ParsedResponse p = new ParsedResponse();
		p.error = false;
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONObject objSong = arrResp.getJSONObject(0);
				if (!objSong.isNull("statusCode")) {
					Integer statusCode = objSong.getInt("statusCode");
					p.o = statusCode;
					p.error = false;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}
		return p;
	}

	/**
	 * Fetches the how-did-you-hear options as plain strings. Null or empty names are skipped, so
	 * the list may be shorter than the reply. An empty reply array or an empty reply gives the
	 * load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apigetHearOption() throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		String result = getSoapResponseByPost("?action=getHearOption", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getString(R.string.load_data_fail));
		Boolean error = false;
		ParsedResponse p = new ParsedResponse();
		p.error = error;
		if ((result != null && !result.equals("")) && error == false) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					ArrayList<String> options = new ArrayList<String>();
					for (int i = 0; i < arrJson.length(); i++) {
						JSONObject objOption = arrJson.getJSONObject(i);
						// Both tests are needed: isNull catches missing keys and JSON null, and
						// the equals check drops entries whose name is an empty string.
						if (objOption.isNull("vOptionName") == false 
							&& !objOption.getString("vOptionName").equals("")) {
								options.add(objOption.getString("vOptionName"));
							}
					}
					p.o = options;
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}

		return p;
	}

	
	/**
	 * Fetches the jargon-buster text for one song. Only the first record's tLyrics is used, and
	 * later records are ignored. A null or empty tLyrics, or any empty array or reply, gives the
	 * load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apigetjargonbuster(int SongId) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("SongId", SongId + ""));
		String result = getSoapResponseByPost("?action=getjargonbuster", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getString(R.string.load_data_fail));
		// p.error is not preset here. Every branch below assigns it, so the returned value always
		// has it set.
		ParsedResponse p = new ParsedResponse();
		if ((result != null && !result.equals(""))) {
			JSONArray arrResp = new JSONArray(result);
			if (arrResp.length() > 0) {
				JSONArray arrJson = arrResp.getJSONArray(0);
				if (arrJson.length() > 0) {
					JSONObject objJargonbuster = arrJson.getJSONObject(0);
					if (objJargonbuster.isNull("tLyrics") == false 
							&& !objJargonbuster.getString("tLyrics").equals("")) {
						p.error = false;
						p.o = objJargonbuster.getString("tLyrics");
					} else {
						errMgmt.SetForsedError(true);
						p.error = true;
						p.o = errMgmt;
					}
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
			} else {
				errMgmt.SetForsedError(true);
				p.error = true;
				p.o = errMgmt;
			}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}

		return p;
	}
	
	/**
	 * Marks a user's oral purchase on the server. The reply is one JSON object whose lowercase
	 * statuscode must equal "200". Then o holds a fixed English success sentence rather than a
	 * localized resource. Any other value, or an empty reply, gives the load_data_fail ErrorMgmt.
	 */
	public static ParsedResponse apiuserOralPurchaseUpdate(int UserId) throws Exception {
		ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
		alNameValuePairs.add(new BasicNameValuePair("UserId", UserId + ""));
		String result = getSoapResponseByPost("?action=userOralPurchaseUpdate", alNameValuePairs);
		ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getString(R.string.load_data_fail));
		ParsedResponse p = new ParsedResponse();
		if ((result != null && !result.equals(""))) {
			
				JSONObject objJargonbuster = new JSONObject(result);
				// getString throws JSONException when statuscode is missing, so that case leaves
				// the method as an exception rather than an ErrorMgmt. A numeric 200 still passes,
				// because getString renders it as "200".
				if (objJargonbuster.getString("statuscode") != null
						&& objJargonbuster.getString("statuscode").equals("200")) {
					p.error = false;
					p.o = "You have successfully purchased for Quiz";
				} else {
					errMgmt.SetForsedError(true);
					p.error = true;
					p.o = errMgmt;
				}
		} else {
			errMgmt.SetForsedError(true);
			p.error = true;
			p.o = errMgmt;
		}

		return p;
	}
	
}
