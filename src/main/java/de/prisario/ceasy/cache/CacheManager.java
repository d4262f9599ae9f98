package de.prisario.ceasy.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import de.prisario.ceasy.SettingsManager;
import de.prisario.ceasy.util.ExceptionMatcher;
import de.prisario.ceasy.util.JsonObjects;
import de.prisario.ceasy.util.UserAgentProvider;
import org.apache.commons.io.IOUtils;
import timber.log.Timber;

/**
 * A simple Cache Manager.
 * <p>
 * This cache manager is responsible for retrieving, processing and save information within the cache database (based on SQLite).
 * To cache a response that should be loaded from the given URL, this cache manager provides a download task, that can be
 * started with {@link #startDownload()}. The task then triggers the background-download of the cache
 * archive, and stores all responses within the database (see {@link CacheDatabaseHelper}).
 */
public class CacheManager {
	/**
	 * Static singleton instance
	 */
	private static CacheManager instance;

	/**
	 * Configuration handler, that compares the "created" entries of the previous
	 * and the current cache archive configuration.
	 */
	static {
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Date previousDate = new Date();
				Date newDate = new Date();

				try {
					JSONObject previousObject = new JSONObject(intent.getStringExtra("previousConfig"));
					JSONObject currentObject = new JSONObject(intent.getStringExtra("config"));

					JSONObject previousInfo = previousObject.getJSONObject("cacheArchive");
					JSONObject newInfo = currentObject.getJSONObject("cacheArchive");

					previousDate = sdf.parse(previousInfo.getString("created"));
					newDate = sdf.parse(newInfo.getString("created"));
				} catch (JSONException | ParseException e) {
					// Errors are ignored, since the date values are initialized with the current date.
				}

				// Check if the new date is after the last update date.
				newDate.after(previousDate);
			}
		};
	}

	/**
	 * Internal application context for using managers.
	 */
	private Context context;
	/**
	 * Instance of the cache database helper
	 */
	protected CacheDatabaseHelper database;

	/**
	 * Internal constructor, that instantiates the current context and an CacheDatabaseHelper.
	 *
	 * @param context The current application context.
	 */
	protected CacheManager(Context context) {
		this.context = context;
		this.database = new CacheDatabaseHelper(this.context);
	}

	/**
	 * Method to facilitate the singleton instantiation of the manager.
	 *
	 * @param context The current application context.
	 *
	 * @return The global registered instance for CacheManager.
	 */
	public static CacheManager getInstance(Context context) {
		// The context from the first call is kept for all later calls.
		if (CacheManager.instance == null) {
			CacheManager.instance = new CacheManager(context);
		}
		return CacheManager.instance;
	}

	/**
	 * Internal utility method to get the cache-rule matching to the given URI.
	 * Returns null, if no rule has been found.
	 *
	 * @param uri The given URI.
	 *
	 * @return The JSON cache rule, that matched the given URI.
	 */
	public JSONObject findMatchingRule(final Uri uri) {
		final SettingsManager settings = SettingsManager.getInstance(this.context);
		final JSONObject rules = (JSONObject) settings.getPath("cache", "rules");
		final JSONObject groups = (JSONObject) settings.getPath("cache", "groups");

		// The first rule whose pattern matches and whose exceptions do not is returned; a rule
		// with missing or malformed fields is skipped.
		for (JSONObject rule : JsonObjects.values(rules)) {
			try {
				Pattern pattern = Pattern.compile(rule.getString("pattern"));
				Matcher matcher = pattern.matcher(uri.toString());

				// find() accepts a match anywhere in the URI, not only a match of the whole
				// string.
				if (matcher.find()) {
					// Only return the rule, if and only if the given URI does not match any exception rule.
					if (!ExceptionMatcher.matches(rule.getJSONArray("except"), uri.toString())) {
						// if a group is given, attach its info to the rule ...
						final JSONObject matchedGroup = (JSONObject) groups.get(rule.getString("group"));
						if (matchedGroup != null) {
							// getTtl reads the TTL from this groupInfo entry.
							rule.put("groupInfo", matchedGroup);
						}

						return rule;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns the TTL (time_to_live) for the given URI.
	 * If no matching rule has been found, the default cache TTL will be returned.
	 *
	 * @param uri URI to check against the cache TTL rules.
	 *
	 * @return The TTL in seconds. To retrieve the expiration-date (or timestamp), add the TTL on the current system time, as if it is seconds.
	 */
	public int getTtl(Uri uri) {
		int defaultTtl = SettingsManager.getInstance(this.context).getInt("cache", "defaultCacheTTL");
		JSONObject matchingRule = this.findMatchingRule(uri);

		if (matchingRule == null) {
			return defaultTtl;
		} else {
			try {
				// JSONObject.get throws when groupInfo is absent, so a rule without a group falls
				// through to the default TTL.
				if (matchingRule.get("groupInfo") != null) {
					return ((JSONObject) matchingRule.get("groupInfo")).getInt("ttl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defaultTtl;
	}

	/**
	 * Imports a streaming json response with cache entities into the cache database.
	 * @param stream The stream, passing over the JSON array of objects.
	 */
	public void importArchive(InputStream stream) {
		JsonReader reader = null;
		final List<CachedResponse> responses = new ArrayList<>();
		final SettingsManager settings = SettingsManager.getInstance(this.context);
		// If "created" cannot be parsed, expiry times are counted from the moment of import
		// instead.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


		Date date = new Date();
		try {
			date = sdf.parse(settings.getString("cacheArchive", "created"));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				String url = null;
				int status = 0;
				byte[] result = null;
				Map<String, String> headers = new HashMap<>();

				while (reader.hasNext()) {
					String cacheReaderName = reader.nextName();
					switch (cacheReaderName) {
						case "url":
							url = reader.nextString();
							break;
						case "status":
							status = reader.nextInt();
							break;
						case "headers":
							try {
								reader.beginObject();
								while (reader.hasNext()) {
									headers.put(
										reader.nextName(),
										reader.nextString()
									);
								}
								reader.endObject();
							} catch (IllegalStateException ex) {
								ex.printStackTrace();
								// A headers value that is not an object is skipped, and the entry
								// keeps an empty header map.
								reader.skipValue();
							}
							break;
						case "response":
							// The raw bytes of the Base64 text are kept here and decoded later in
							// setEncodedResponse.
							result = reader.nextString().getBytes();
							break;
						default:
							reader.skipValue();
							break;
					}
				}
				reader.endObject();

				CachedResponse response = new CachedResponse(url);
				int ttl = this.getTtl(Uri.parse(url));
				// Expiry is the archive creation time plus the TTL in seconds; e.g. a TTL of 3600
				// gives one hour after "created". The 1000L keeps the product in long, so large
				// TTLs do not overflow int.
				response.setExpires(new Timestamp(date.getTime() + ttl * 1000L).toString());
				response.setStatus(status);

				if (result != null && result.length > 0) {
					response.setEncodedResponse(result);
				}

				response.setHeaders(headers);

				responses.add(response);
				// Entries are flushed in batches of 30 to limit memory; these batches keep an
				// existing row whose expiry is later.
				if (responses.size() >= 30) {
					this.database.storeResponses(responses, true);
					responses.clear();
				}
			}
			reader.endArray();
		} catch (IOException | IllegalStateException | SQLiteException ex) {
			// A parse or database error stops the import, but batches already flushed stay stored
			// and the pending entries are still saved below.
			Timber.e(ex, "Error while importing cache archive!");
		} finally {
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}

		try {
			// The remaining entries keep a stored row whose expiry is later, like the full batches.
			this.database.storeResponses(responses, true);
		} catch (SQLiteException e) {
			// Errors while saving the remaining responses are ignored.
		}
	}

	/**
	 * Downloads the cache archive from the given URL and imports it, if the server responds with HTTP 200.
	 * <p>
	 * Triggering this method will <strong>not</strong> check, whether the cache file has already been downloaded or not.
	 */
	void downloadArchive(URL url) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
			InputStream input = urlConnection.getInputStream();

			// For error statuses getInputStream already throws IOException, which ends in the
			// catch below.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				this.importArchive(input);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get's the configured URL from the {@link SettingsManager}, and starts the {@link DownloadTask} in the background to load the responses.
	 * @return The started task, or null if no valid URL is configured.
	 */
	public AsyncTask<URL, Void, Void> startDownload() {
		String strUrl = SettingsManager.getInstance(this.context).getString("cacheArchive", "url");
		// A malformed URL throws MalformedURLException, a subclass of IOException, and the method
		// returns null.
		if (strUrl != null) {
			try {
				URL url = new URL(strUrl);

				return new DownloadTask().execute(url);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Internal asynchronous task for downloading the cache files from the configured host.
	 */
	private class DownloadTask extends AsyncTask<URL, Void, Void> {
		@Override
		protected Void doInBackground(URL... params) {
			URL url = params[0];
			CacheManager.this.downloadArchive(url);

			return null;
		}
	}
}
