/*
 * Stands in for the app's server scripts api.php and api_save.php and the database behind them: every action that
 * com.brinolin.app.utils.Soap calls, answered in the JSON shapes its parsers read (notes/api.md). The catalogue comes
 * from data/catalogue.json; accounts, purchases, favourites, requests, comments, scores and recordings live in memory.
 */
package replacement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state in this one object: the catalogue and seed rows are read once from
 * catalogue.json, each call changes the maps and lists under the object's lock, and only the files
 * written to the uploads folder outlive the process, so a restart brings back just the seed data
 * where a database-backed server would keep what users added.
 */
class Api {
	static final String[] SONG_KEYS = { "id", "songtitle", "artistid", "genreid", "price", "songData", "songWithoutVioce",
			"xmlData", "imageData", "isFeatured", "ContainsExplicitLyrics", "iQuizCategory", "Is_Untranslated" };
	static final int LATEST = 17, PAGE = 20;
	static final SecureRandom RANDOM = new SecureRandom();

	final File uploads;
	final JSONObject cat;
	final Map<Integer, JSONObject> songs = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, String> artists = new HashMap<Integer, String>();
	final Map<String, String> languages = new LinkedHashMap<String, String>();
	final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>();
	final Map<String, String> videoFiles = new HashMap<String, String>();
	final Map<String, String> outbox = new HashMap<String, String>();
	final List<JSONObject> purchases = new ArrayList<JSONObject>(), referrals = new ArrayList<JSONObject>(),
			subscriptions = new ArrayList<JSONObject>(), langRequests = new ArrayList<JSONObject>(),
			recordings = new ArrayList<JSONObject>(), requests, videos, comments, scores;

	Api(File data, File uploads) throws IOException, JSONException {
		this.uploads = uploads;
		cat = new JSONObject(new String(Files.readAllBytes(new File(data, "catalogue.json").toPath()), StandardCharsets.UTF_8));
		for (JSONObject s : rows("songs", "id"))
			songs.put(s.getInt("id"), s);
		for (JSONObject a : rows("artists", "id"))
			artists.put(a.getInt("id"), a.getString("name"));
		for (JSONObject l : rows("languages", "id"))
			languages.put(l.getString("code"), l.getString("title"));
		for (JSONObject u : rows("users", "id"))
			account(u);
		requests = rows("songRequests", "id");
		videos = rows("videos", "id");
		comments = rows("comments", "id");
		scores = rows("scores", "iHighScoreId");
		for (JSONObject v : videos)
			videoFiles.put(v.getString("youtubeId"), v.getString("file"));
	}

	/** One action of api.php / api_save.php; null for an unknown action. */
	synchronized Object call(String action, Map<String, String> p, String fileName, byte[] file) throws Exception {
		int user = num(p, "userId");
		switch (action) {
		// accounts
		case "login": {
			JSONObject u = byEmail(str(p, "email"));
			JSONArray found = new JSONArray();
			if (u != null && u.getString("password").equalsIgnoreCase(str(p, "password"))) {
				u.put("iPhoneDeviceId", str(p, "iPhoneDeviceId"));
				found.put(user(u));
			}
			return one("user", found);
		}
		case "newPassword": {
			JSONObject u = byEmail(str(p, "email")), r = new JSONObject();
			if (u != null) {
				String password = Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
				u.put("password", sha1(password));
				// Unlike a server that mails it, the new password only goes into the in-memory
				// outbox, keyed by the lowercased address; nothing leaves this process.
				outbox.put(u.getString("email").toLowerCase(), "Your new password: " + password);
				r.put("success", "A new password was sent to " + u.getString("email"));
			}
			return one("user", r);
		}
		case "checkUserLogin": {
			String key = p.containsKey("vFb_Id") ? "vFb_Id" : "vTwitter_Id", id = str(p, key);
			for (JSONObject u : users.values())
				if (!id.equals("") && id.equals(u.optString(key))) {
					u.put("iPhoneDeviceId", str(p, "iPhoneDeviceId"));
					return one("statusCode", 200, "user", new JSONArray().put(user(u)));
				}
			return one("statusCode", 401);
		}
		case "newUser": {
			String email = str(p, "email").trim(), social = p.containsKey("vFb_Id") ? "vFb_Id" : "vTwitter_Id";
			if (email.equals("") || str(p, "password").equals("") || byEmail(email) != null || taken(social, str(p, social)))
				return one("statusCode", 401);
			JSONObject u = obj("id", users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1, "email", email,
					"password", str(p, "password").toLowerCase());
			for (String k : new String[] { "firstName", "lastName", "vheard", "vCountry", "vLanguage", "iPhoneDeviceId", "vFb_Id", "vTwitter_Id" })
				u.put(k, str(p, k));
			account(u);
			return one("id", u.getInt("id"));
		}
		case "userProfile": {
			JSONObject u = users.get(user), other = byEmail(str(p, "email"));
			if (u == null || str(p, "email").trim().equals(""))
				return one("statusCode", 404);
			if (other != null && other != u)
				return one("statusCode", 203);
			if (!str(p, "cpassword").equals("") && !sha1(str(p, "password")).equalsIgnoreCase(u.getString("password")))
				return one("statusCode", 202);
			if (!str(p, "cpassword").equals(""))
				u.put("password", sha1(str(p, "cpassword")));
			for (String k : new String[] { "email", "firstName", "lastName", "vCountry", "vLanguage", "iPhoneDeviceId" })
				u.put(k, str(p, k).trim());
			return one("statusCode", 200);
		}
		case "IsEmailRegistered": {
			JSONObject u = byEmail(str(p, "Email"));
			return u == null ? one("statusCode", 404) : one("statusCode", 200, "user_id", u.getInt("id"));
		}
		case "IsReferFriend": {
			int from = num(p, "user_Id");
			if (!users.containsKey(from))
				return one("statusCode", 404);
			JSONArray known = new JSONArray();
			for (String e : str(p, "email").split(",")) {
				e = e.trim();
				if (e.equals(""))
					continue;
				if (byEmail(e) != null || referred(e) != null)
					known.put(e);
				else
					referrals.add(obj("userId", from, "email", e, "dAddedDate", now()));
			}
			return one("statusCode", 200, "email_id", known);
		}
		case "IsgetDiscount": {
			int from = num(p, "user_Id"), joined = 0;
			if (!users.containsKey(from))
				return one("statusCode", 404);
			for (JSONObject r : referrals)
				if (r.getInt("userId") == from && byEmail(r.getString("email")) != null)
					joined++;
			JSONObject d = cat.getJSONObject("discount");
			return one("statusCode", 200, "Count_User_Id", joined, "noOfSongs", d.getInt("noOfSongs"), "percentage", d.getInt("percentage"));
		}
		case "userOralPurchaseUpdate": {
			JSONObject u = users.get(num(p, "UserId"));
			if (u == null)
				return obj("statuscode", "404");
			u.put("isOralPurchase", 1);
			return obj("statuscode", "200");
		}
		case "saveSubscribe": {
			JSONObject u = users.get(user);
			if (u == null)
				return one("statusCode", 404);
			if (u.getInt("isSubscribe") > 0)
				return one("statusCode", 200);
			JSONObject s = obj("id", subscriptions.size() + 1, "userId", user, "token", str(p, "token"), "price", str(p, "price"), "dAddedDate", now());
			subscriptions.add(s);
			u.put("isSubscribe", 1);
			return one("statusCode", 200, "id", s.getInt("id"));
		}
		case "getSubscribePrice":
			return one("price", cat.getDouble("subscribePrice"));
		case "getHearOption": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Object o : list(cat.getJSONArray("hearOptions")))
				l.add(obj("vOptionName", o));
			return rows(l);
		}
		// catalogue
		case "getLanguages":
			return rows(rows("languages", "id"));
		case "getGreetingText": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject g : rows("greetings", "iId"))
				for (JSONObject lang : rows("languages", "id"))
					if (lang.getInt("id") == g.getInt("iLangId"))
						l.add(obj("iId", g.getInt("iId"), "iLangId", g.getInt("iLangId"), "vText", g.getString("vText"),
								"language", lang.getString("title"), "code", lang.getString("code")));
			return rows(l);
		}
		case "getGenres": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject g : rows("genres", "id"))
				l.add(obj("id", g.getInt("id"), "title", local(g.getJSONObject("title"), str(p, "lang"))));
			return rows(l);
		}
		case "getSongs": {
			List<JSONObject> l = catalogue(p);
			if (str(p, "isFree").equals("1"))
				for (Iterator<JSONObject> i = l.iterator(); i.hasNext();)
					if (i.next().getDouble("price") != 0)
						i.remove();
			if (str(p, "isNew").equals("1"))
				newestFirst(l);
			if (str(p, "isPopular").equals("1"))
				popularFirst(l);
			return songs(page(l, num(p, "start"), num(p, "end")), user);
		}
		case "getSongsGenres": {
			int genre = num(p, "GenresId");
			List<JSONObject> l = catalogue(p);
			if (genre == LATEST)
				newestFirst(l);
			else
				for (Iterator<JSONObject> i = l.iterator(); i.hasNext();)
					if (i.next().getInt("genreid") != genre)
						i.remove();
			return songs(page(l, num(p, "start"), num(p, "end")), user);
		}
		case "searchSongs":
			return songs(search(catalogue(p), p, false), user);
		case "searchSkillSongs":
			return songs(search(new ArrayList<JSONObject>(songs.values()), p, true), user);
		case "searchSkillSongsPage": {
			int page = Math.max(num(p, "page"), 1);
			return songs(page(search(new ArrayList<JSONObject>(songs.values()), p, true), (page - 1) * PAGE, PAGE), user);
		}
		case "getQuizSongsInCategory": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject s : songs.values())
				if (s.getInt("iQuizCategory") == num(p, "iCategoryId") && s.getJSONObject("lyrics").has(str(p, "code")))
					l.add(s);
			return songs(l, -1);
		}
		case "getLanguageById": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			JSONObject s = songs.get(num(p, "songId"));
			int n = 0;
			if (s != null)
				for (String code : languages.keySet())
					if (s.getJSONObject("lyrics").has(code))
						l.add(obj("id", s.getInt("id") * 100 + ++n, "songid", s.getInt("id"), "lang", code, "title", languages.get(code),
								"unicodeText", join(s.getJSONObject("lyrics").getJSONArray(code), "\n")));
			return rows(l);
		}
		case "getjargonbuster": {
			JSONObject s = songs.get(num(p, "SongId"));
			List<JSONObject> l = new ArrayList<JSONObject>();
			if (s != null && s.has("jargon"))
				l.add(obj("SongId", s.getInt("id"), "tLyrics", join(s.getJSONArray("jargon"), "\n")));
			return rows(l);
		}
		case "getFaq": {
			List<JSONObject> l = new ArrayList<JSONObject>(), en = new ArrayList<JSONObject>();
			for (JSONObject f : rows("faq", "iFaqId")) {
				if (f.getString("lang").equalsIgnoreCase(str(p, "lang")))
					l.add(f);
				if (f.getString("lang").equals("en"))
					en.add(f);
			}
			return rows(l.isEmpty() ? en : l);
		}
		case "getQuizCategories": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : rows("quizCategories", "iCategoryId"))
				l.add(obj("iCategoryId", c.getInt("iCategoryId"), "iCategoryName", local(c.getJSONObject("iCategoryName"), str(p, "lang")),
						"iCategoryEnabled", c.getInt("iCategoryEnabled")));
			return rows(l);
		}
		case "getWorldAllLanguage": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Object o : list(cat.getJSONArray("worldLanguages")))
				if (!str(p, "lang").trim().equals("") && o.toString().toLowerCase().startsWith(str(p, "lang").trim().toLowerCase()))
					l.add(obj("lang", o));
			return rows(l);
		}
		case "getSuggesionByName": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			String type = str(p, "type"), name = str(p, "name").trim().toLowerCase();
			if (type.equals("language")) {
				for (String title : languages.values())
					if (title.toLowerCase().startsWith(name))
						l.add(obj("title", title));
			} else if (type.equals("artist")) {
				for (Map.Entry<Integer, String> a : artists.entrySet())
					if (a.getValue().toLowerCase().contains(name))
						l.add(obj("id", a.getKey(), "artist_name", a.getValue()));
			} else
				for (JSONObject s : songs.values())
					if (s.getString("songtitle").toLowerCase().contains(name))
						l.add(obj("id", s.getInt("id"), "song_title", s.getString("songtitle"), "artist_name", artists.get(s.getInt("artistid")),
								"dAddedDate", s.getString("dAddedDate")));
			return rows(page(l, 0, p.containsKey("limit") ? num(p, "limit") : l.size()));
		}
		// per user
		case "mySongs": {
			JSONArray l = new JSONArray();
			Set<Integer> seen = new LinkedHashSet<Integer>();
			for (JSONObject b : purchases)
				if (b.getInt("userId") == user && seen.add(b.getInt("songId"))) {
					JSONObject giver = users.get(b.getInt("GiftedById"));
					l.put(song(songs.get(b.getInt("songId")), user).put("GiftedByName",
							giver == null ? "" : giver.getString("firstName") + " " + giver.getString("lastName")));
				}
			return new JSONArray().put(l);
		}
		case "sendPurchaseProducts": {
			int giver = num(p, "GiftedById");
			List<Integer> ids = new ArrayList<Integer>();
			for (String id : str(p, "ids").split(","))
				if (id.trim().matches("\\d+") && songs.containsKey(Integer.valueOf(id.trim())))
					ids.add(Integer.valueOf(id.trim()));
				else
					return one("statusCode", 400);
			if (!users.containsKey(user) || (p.containsKey("GiftedById") && !users.containsKey(giver)))
				return one("statusCode", 404);
			for (int id : ids)
				if (!owns(user, id))
					purchases.add(obj("userId", user, "songId", id, "GiftedById", giver, "dAddedDate", now()));
			return one("statusCode", 200);
		}
		case "check_favourite_song":
		case "favourite_song": {
			int u = num(p, "iUserId"), s = num(p, "iSongId");
			if (!users.containsKey(u) || !songs.containsKey(s))
				return new JSONArray();
			if (!favourites.containsKey(u))
				favourites.put(u, new LinkedHashSet<Integer>());
			Set<Integer> f = favourites.get(u);
			if (action.equals("favourite_song") && !f.remove(s))
				f.add(s);
			return one("isFavourite", f.contains(s) ? 1 : 0);
		}
		case "user_favourite_song": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			if (favourites.containsKey(num(p, "iUserId")))
				for (int s : favourites.get(num(p, "iUserId")))
					l.add(songs.get(s));
			return songs(l, num(p, "iUserId"));
		}
		case "sendSongRequest": {
			if (!users.containsKey(user) || str(p, "songName").trim().equals(""))
				return one("statusCode", 400);
			for (JSONObject r : requests)
				if (r.getInt("userId") == user && r.getString("songName").equalsIgnoreCase(str(p, "songName").trim())
						&& r.getString("artistName").equalsIgnoreCase(str(p, "artistName").trim()))
					return one("statusCode", 401);
			requests.add(obj("id", next(requests, "id"), "userId", user, "songName", str(p, "songName").trim(), "artistName",
					str(p, "artistName").trim(), "language", str(p, "language").trim(), "comments", str(p, "comments").trim(), "dAddedDate", now()));
			return one("statusCode", 200);
		}
		case "allSongRequest": {
			Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
			for (JSONObject r : requests) {
				String key = r.getString("songName").toLowerCase();
				JSONObject d = obj("id", r.getInt("id"), "userId", r.getInt("userId"), "songName", r.getString("songName"), "artistName",
						r.getString("artistName"), "language", r.getString("language"), "Email", users.get(r.getInt("userId")).getString("email"),
						"comments", r.getString("comments"), "dAddedDate", r.getString("dAddedDate"));
				if (!groups.containsKey(key))
					groups.put(key, new JSONObject(d.toString()).put("count", 0).put("detail", new JSONArray()));
				JSONObject g = groups.get(key);
				g.put("count", g.getInt("count") + 1).getJSONArray("detail").put(d);
			}
			List<JSONObject> l = new ArrayList<JSONObject>(groups.values());
			Collections.sort(l, (a, b) -> b.optInt("count") - a.optInt("count"));
			return one("urls", new JSONArray(l));
		}
		case "saveSiteLang": {
			int u = num(p, "iUserId");
			if (!users.containsKey(u) || str(p, "vName").trim().equals(""))
				return one("statusCode", 400);
			for (JSONObject r : langRequests)
				if (r.getInt("userId") == u && r.getString("vName").equalsIgnoreCase(str(p, "vName").trim()))
					return one("statusCode", 401);
			langRequests.add(obj("userId", u, "vName", str(p, "vName").trim(), "dAddedDate", now()));
			return one("statusCode", 200);
		}
		case "submitScore": {
			if (!users.containsKey(num(p, "iUserId")) || !songs.containsKey(num(p, "iSongId")) || !str(p, "iScore").trim().matches("\\d+"))
				return one("status", "Score not inserted");
			scores.add(obj("iHighScoreId", next(scores, "iHighScoreId"), "iUserId", num(p, "iUserId"), "iSongId", num(p, "iSongId"),
					"iScore", str(p, "iScore").trim(), "iDateTime", str(p, "iDateTime"), "lang_code", str(p, "lang_code")));
			return one("status", "Score inserted");
		}
		case "getHighScore": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject s : scores) {
				JSONObject u = users.get(s.getInt("iUserId"));
				l.add(new JSONObject(s.toString()).put("songtitle", songs.get(s.getInt("iSongId")).getString("songtitle"))
						.put("title", languages.containsKey(s.getString("lang_code")) ? languages.get(s.getString("lang_code")) : s.getString("lang_code"))
						.put("user_name", u.getString("firstName") + " " + u.getString("lastName")));
			}
			Collections.sort(l, (a, b) -> Integer.parseInt(b.optString("iScore")) - Integer.parseInt(a.optString("iScore")));
			return rows(page(l, 0, p.containsKey("limit") ? num(p, "limit") : l.size()));
		}
		// videos and comments
		case "getAllVideo":
		case "getTodayVideo": {
			List<JSONObject> l = new ArrayList<JSONObject>(videos);
			newestFirst(l);
			String today = l.isEmpty() ? "" : l.get(0).getString("dAddedDate").substring(0, 10);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject v : l)
				if (action.equals("getAllVideo") || v.getString("dAddedDate").startsWith(today))
					out.add(obj("id", v.getInt("id"), "title", v.getString("title"), "URL", watchUrl(v.getString("youtubeId")),
							"image", imageUrl(v.getString("youtubeId")), "dAddedDate", v.getString("dAddedDate")));
			return rows(out);
		}
		case "youtubeChanel": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : rows("channels", "id"))
				l.add(obj("imageUrl", imageUrl(c.getString("youtubeId")), "videoUrl", watchUrl(c.getString("youtubeId")), "title", c.getString("title")));
			return rows(l);
		}
		case "SaveVideo": {
			int u = num(p, "iUserId");
			if (!users.containsKey(u) || str(p, "videoId").trim().equals(""))
				return new JSONArray();
			JSONObject v = obj("id", next(videos, "id"), "title", str(p, "title"), "youtubeId", str(p, "videoId").trim(), "iUserId", u, "dAddedDate", now());
			videos.add(v);
			if (!str(p, "comment").trim().equals(""))
				comments.add(obj("id", next(comments, "id"), "video_id", v.getInt("id"), "user_id", u, "description", str(p, "comment").trim(), "dAddedDate", now()));
			return one("id", v.getInt("id"));
		}
		case "SaveComment": {
			int u = num(p, "user_id"), v = num(p, "video_id");
			if (!users.containsKey(u) || byId(videos, "id", v) == null || str(p, "description").trim().equals(""))
				return new JSONArray();
			JSONObject c = obj("id", next(comments, "id"), "video_id", v, "user_id", u, "description", str(p, "description").trim(), "dAddedDate", now());
			comments.add(c);
			return one("id", c.getInt("id"));
		}
		case "getCommentByVideoID": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : comments)
				if (c.getInt("video_id") == num(p, "video_id")) {
					JSONObject u = users.get(c.getInt("user_id"));
					l.add(new JSONObject(c.toString()).put("full_name", u.getString("firstName") + " " + u.getString("lastName")));
				}
			return rows(l);
		}
		// recordings
		case "save_video_audio": {
			if (!users.containsKey(user) || file == null)
				return obj("statusCode", 400);
			int id = next(recordings, "id");
			String name = "rec" + id + "_" + new File(fileName == null ? "recording" : fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
			Files.write(new File(uploads, name).toPath(), file);
			recordings.add(obj("id", id, "songId", num(p, "songId"), "songTitle", str(p, "songTitle"), "songArtist", str(p, "songArtist"),
					"isVideo", num(p, "isVideo"), "fileName", name, "userId", user, "createdDate", now()));
			return obj("statusCode", 200, "id", id);
		}
		case "GetListAudioVideo": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject r : recordings)
				if (r.getInt("userId") == user)
					l.add(0, r);
			return rows(l);
		}
		case "deleteMyRecording": {
			JSONObject r = byId(recordings, "id", num(p, "id"));
			if (r == null)
				return one("statusCode", 404);
			recordings.remove(r);
			new File(uploads, r.getString("fileName")).delete();
			return one("statusCode", 200);
		}
		default:
			return null;
		}
	}

	/** The video host's upload: stores the bytes, answers the new video id. */
	synchronized String storeVideo(byte[] body, String contentType) throws IOException {
		String id;
		// The id imitates the video host's: 11 characters from the 64-character URL-safe alphabet,
		// drawn again while it clashes with an id already stored.
		do {
			id = "";
			for (int i = 0; i < 11; i++)
				id += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(RANDOM.nextInt(64));
		} while (videoFiles.containsKey(id));
		// The upload is kept byte for byte, not converted as the video host converts it. Only the
		// extension follows the content type: .avi or .3gp when the type names them, and .mp4
		// otherwise, including when no type is given.
		String name = "yt_" + id + (contentType != null && contentType.contains("avi") ? ".avi" : contentType != null && contentType.contains("3gp") ? ".3gp" : ".mp4");
		Files.write(new File(uploads, name).toPath(), body);
		videoFiles.put(id, name);
		return id;
	}

	synchronized String videoFile(String id) {
		return videoFiles.get(id);
	}

	static String watchUrl(String id) {
		return "http://www.youtube.com/watch?v=" + id;
	}

	static String imageUrl(String id) {
		return "http://img.youtube.com/vi/" + id + "/0.jpg";
	}

	void account(JSONObject u) throws JSONException {
		u.put("key", sha1(u.getString("email") + RANDOM.nextLong()));
		if (!u.has("isSubscribe"))
			u.put("isSubscribe", 0);
		if (!u.has("isOralPurchase"))
			u.put("isOralPurchase", 0);
		users.put(u.getInt("id"), u);
	}

	JSONObject user(JSONObject u) throws JSONException {
		return obj("id", u.getInt("id"), "activationLink", "", "active", "1", "email", u.getString("email"), "firstName", u.optString("firstName"),
				"key", u.getString("key"), "lastName", u.optString("lastName"), "role", "user", "username", u.getString("email"),
				"isSubscribe", u.getInt("isSubscribe"), "vFb_Id", u.optString("vFb_Id"), "vTwitter_Id", u.optString("vTwitter_Id"),
				"isOralPurchase", u.getInt("isOralPurchase"));
	}

	JSONObject byEmail(String email) throws JSONException {
		for (JSONObject u : users.values())
			if (u.getString("email").equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	boolean taken(String key, String id) {
		for (JSONObject u : users.values())
			if (!id.equals("") && id.equals(u.optString(key)))
				return true;
		return false;
	}

	JSONObject referred(String email) throws JSONException {
		for (JSONObject r : referrals)
			if (r.getString("email").equalsIgnoreCase(email))
				return r;
		return null;
	}

	boolean owns(int user, int song) throws JSONException {
		for (JSONObject b : purchases)
			if (b.getInt("userId") == user && b.getInt("songId") == song)
				return true;
		return false;
	}

	JSONObject song(JSONObject s, int user) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : SONG_KEYS)
			o.put(k, s.get(k));
		return o.put("atitle", artists.get(s.getInt("artistid"))).put("isPurchased", owns(user, s.getInt("id")));
	}

	JSONArray songs(List<JSONObject> l, int user) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject s : l)
			a.put(song(s, user));
		return new JSONArray().put(a);
	}

	/** Songs of the catalogue, kept to those whose Is_Untranslated equals the is_untranslated sent. */
	List<JSONObject> catalogue(Map<String, String> p) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject s : songs.values())
			if (!p.containsKey("is_untranslated") || s.getInt("Is_Untranslated") == num(p, "is_untranslated"))
				l.add(s);
		return l;
	}

	/** Title or artist search; quiz = songs with a quiz category only, an empty keyword then lists them all. */
	List<JSONObject> search(List<JSONObject> l, Map<String, String> p, boolean quiz) throws JSONException {
		String k = str(p, "keyword").trim().toLowerCase();
		boolean byTitle = str(p, "isSong").equals("1") || !str(p, "isArtist").equals("1"), byArtist = str(p, "isArtist").equals("1") || !str(p, "isSong").equals("1");
		for (Iterator<JSONObject> i = l.iterator(); i.hasNext();) {
			JSONObject s = i.next();
			boolean hit = (byTitle && s.getString("songtitle").toLowerCase().contains(k))
					|| (byArtist && artists.get(s.getInt("artistid")).toLowerCase().contains(k));
			if ((k.equals("") && !quiz) || !hit || (quiz && s.getInt("iQuizCategory") == 0))
				i.remove();
		}
		return l;
	}

	void newestFirst(List<JSONObject> l) {
		Collections.sort(l, (a, b) -> b.optString("dAddedDate").compareTo(a.optString("dAddedDate")));
	}

	void popularFirst(List<JSONObject> l) {
		final Map<Integer, Integer> n = new HashMap<Integer, Integer>();
		for (JSONObject b : purchases)
			n.merge(b.optInt("songId"), 1, Integer::sum);
		for (Set<Integer> f : favourites.values())
			for (int s : f)
				n.merge(s, 1, Integer::sum);
		Collections.sort(l, (a, b) -> n.getOrDefault(b.optInt("id"), 0) - n.getOrDefault(a.optInt("id"), 0));
	}

	List<JSONObject> rows(String key, String id) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = cat.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (!o.has(id))
				o.put(id, i + 1);
			l.add(o);
		}
		return l;
	}

	static List<JSONObject> page(List<JSONObject> l, int start, int size) {
		start = Math.min(Math.max(start, 0), l.size());
		return new ArrayList<JSONObject>(l.subList(start, size <= 0 ? l.size() : Math.min(l.size(), start + size)));
	}

	static JSONObject byId(List<JSONObject> l, String key, int id) {
		for (JSONObject o : l)
			if (o.optInt(key) == id)
				return o;
		return null;
	}

	static int next(List<JSONObject> l, String key) {
		int max = 0;
		for (JSONObject o : l)
			max = Math.max(max, o.optInt(key));
		return max + 1;
	}

	static String local(JSONObject titles, String lang) {
		return titles.has(lang) ? titles.optString(lang) : titles.optString("en");
	}

	static List<Object> list(JSONArray a) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.opt(i));
		return l;
	}

	static String join(JSONArray a, String sep) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length(); i++)
			b.append(i > 0 ? sep : "").append(a.optString(i));
		return b.toString();
	}

	/** LIST shape: [[ {...}, ... ]] */
	static JSONArray rows(List<JSONObject> l) {
		return new JSONArray().put(new JSONArray(l));
	}

	/** ONE shape: [ {...} ] */
	static JSONArray one(Object... kv) throws JSONException {
		return new JSONArray().put(obj(kv));
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String str(Map<String, String> p, String k) {
		return p.containsKey(k) ? p.get(k) : "";
	}

	static int num(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(str(p, k).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String sha1(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
