package de.prisario.ceasy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.prisario.ceasy.busgruppeninfo.R;
import de.prisario.ceasy.util.ExceptionMatcher;
import de.prisario.ceasy.util.JsonObjects;
import de.prisario.ceasy.util.UserAgentProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Provides access to the settings data
 */
public class SettingsManager {


	/**
	 * Application context
	 */
	protected Context context;

	/**
	 * Contains the settings data as JSONObject
	 *
	 * Key        => section (e.g. 'views')
	 * + sub key  => sub section keys
	 * + value    => section content
	 */
	protected JSONObject settings = new JSONObject();

	/**
	 * SettingsManager instance
	 */
	private static SettingsManager instance;

	/**
	 * Private constructor
	 */
	private SettingsManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns a instance of the SettingsManager
	 */
	public static SettingsManager getInstance(Context context) {
		if(SettingsManager.instance == null) {
			SettingsManager.instance = new SettingsManager(context);
		}
		return SettingsManager.instance;
	}


	/**
	 * Stores the current config file in a separate backup file
	 * The backup file serves as fallback if new downloaded is invalid
	 * (e.g. invalid format)
	 *
	 * @return success
	 */
	protected boolean backupCurrent() {
		// This is a move: afterwards no settings file exists until a download writes one.
		return this.getSettingsFile().renameTo(this.getBackupFile());
	}



	public void load() {
		this.load(false);
	}

	/**
	 * Load the settings
	 * - If there is no config file fallback configuration is loaded
	 * - If there is a config file, then it is checked if it is expired:
	 *   - if not: just config stored in the file is loaded
	 *   - if it is expired: remote config is loaded an stored on device
	 *     during that loading: fallback configuration stored on device is loaded, if an error occured
	 *     when the next try occurs it will load the remote config again -> during that status app will not work
	 *     since it has no valid config file
	 *
	 * In each case, if there remote config can not be loaded and there is no config file stored on device
	 * fallback configuration is loaded and written
	 */
	public void load(boolean reload) {
		AppServices services = Application.getComponents();

		File file = this.getSettingsFile();

		// Stays true when "expires" cannot be parsed, so an unreadable expiry forces a download.
		boolean load = true;
		// After a reload or on first start, the bundled config is written and read first. A
		// download is then always attempted, because load stays true.
		if(reload || !file.exists()) {
			this.loadFallback(false);
			this.readConfig();
		} else {
			this.readConfig();
			// "expires" is read in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject meta = (JSONObject) this.getTopLevel("meta");
			Date expiresAt;
			try {
				// Without a meta section load stays true, as for an unreadable expiry.
				if (meta != null) {
					expiresAt = sdf.parse(meta.getString("expires"));
					load = expiresAt.before(new Date());
				}
			} catch (ParseException e) {
			} catch (JSONException e) {
			}
		}

		if(load) {
			// Offline with an existing file, the cached config is kept even when expired.
			if (services.isOnline()) {
				String url = "https://app.settings-host.example/rest/app/settings/app-de";
				this.downloadConfig(url);
			} else if (!file.exists()) {
				this.restoreFallback();
			}
		}

		// Reads the downloaded file. If the download left no file, readConfig restores the
		// fallback first.
		this.readConfig();
	}

	public void clear() {
		this.getSettingsFile().delete();
		this.getBackupFile().delete();
	}

	/**
	 * Drops the stored configuration and loads it afresh
	 */
	public void invalidate() {
		this.load(true);
	}


	/**
	 * Returns a top level section or null if not exists
	 */
	Object getTopLevel(String key) {
		try {
			return settings.get(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns section or sub section or null if not exists
	 * Path is given as method parameters which simulates
	 * indexes within a multidimensional array
	 * e.g.
	 *   settings = {
	 *       'my' : {
	 *           'sub': {
	 *           }
	 *       }
	 *   }
	 * getPath('my', 'sub') // containing keys of sub section
	 */
	public Object getPath(Object... sections) {
		return this.getValueAt(sections, true);
	}

	/**
	 * String elements index JSON objects and Integer elements index arrays. Any other element type
	 * yields null, and an empty path returns config itself.
	 */
	public Object resolvePath(Object[] path , Object config) throws JSONException {
		Object setting = null;

		if(path.length == 0) {
			setting = config;
		} else if(path[0] instanceof String) {
			setting = this.resolveObject(path, (JSONObject) config);
		} else if(path[0] instanceof Integer) {
			setting = this.resolveArray(path, (JSONArray) config);
		}
		return setting;
	}

	protected Object resolveArray(Object[] path, JSONArray config) throws JSONException {
		return this.resolvePath(
			Arrays.copyOfRange(path, 1, path.length), config.get((Integer) path[0]));
	}

	protected Object resolveObject(Object[] path, JSONObject config) throws JSONException {
		return this.resolvePath(
			Arrays.copyOfRange(path, 1, path.length), config.get((String) path[0]));
	}

	/**
	 * Any failure (missing key, wrong type, empty path) yields null. Because the first element is
	 * always cast to String, a path with no elements returns null, not the whole settings.
	 */
	protected Object getValueAt(Object[] path, boolean throwExceptionOnInvalidConfig) {
		Object setting = null;
		try {
			setting = this.resolveObject(path, this.settings);
		} catch (Exception e) {
			if(throwExceptionOnInvalidConfig) {
				setting = null;
			}
		}
		return setting;
	}

	public int getInt(Object... sections) {
		Object value = this.getValueAt(sections, true);
		// Missing values give 0. Text that is not an integer, such as "1.5", throws
		// NumberFormatException.
		return value == null ? 0 : Integer.valueOf(value.toString());
	}

	public String getString(Object... sections) {
        return getStringAt(sections, true);
	}

    public String getStringAt(Object[] sections, boolean throwExceptionOnInvalidConfig) {
        Object value = this.getValueAt(sections, true);
        // Missing values give "".
        return value == null ? "" : String.valueOf(value);
    }

	protected File getBackupFile() {
		File settingsFile = this.getSettingsFile();
		// For example, files/settings/settings.json.bak.
		return new File(settingsFile.toString() + ".bak");
	}

	/**
	 * Returns the file the remote config is stored
	 */
	protected File getSettingsFile() {
		File dir = new File(context.getFilesDir() + File.separator + "settings");
		// Called on every lookup so the directory exists before any file is written.
		dir.mkdirs();
		return new File(dir, "settings.json");
	}

	/**
	 * Builds the entries of views.<viewName>.menu. Each entry has a title (default "") and an
	 * order (default 0), plus url, icon and disabled when present. Entries that are not objects
	 * are logged and skipped. The list is sorted by ascending order, and since the sort is stable,
	 * ties keep key iteration order. It is empty when there is no menu.
	 */
	public List<Map<String, String>> getMenuItems(String viewName) {
		List<Map<String, String>> items = new LinkedList<Map<String, String>>();
		JSONObject menu = (JSONObject) this.getPath("views", viewName, "menu");
		if (menu != null) {
			Iterator<String> menuKeys = menu.keys();
			if (menuKeys != null) {
				while (menuKeys.hasNext()) {
					String key = menuKeys.next();

					try {
						JSONObject menuItem = menu.getJSONObject(key);
						Map<String, String> item = new HashMap<String, String>();
						if (menuItem.has("url")) {
							item.put("url", menuItem.getString("url"));
						}
						item.put("title", menuItem.optString("title", ""));
						if (menuItem.has("icon")) {
							item.put("icon", menuItem.getString("icon"));
						}
						// optInt gives 0 for a missing or non-numeric order, so the comparator's
						// Integer.valueOf always parses.
						item.put("order", String.valueOf(menuItem.optInt("order")));
						if (menuItem.has("disabled")) {
							item.put("disabled", menuItem.getString("disabled"));
						}

						items.add(item);
					} catch (JSONException e) {
						Timber.e(e);
					}
				}
			}
		}
		Collections.sort(items, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				if (Integer.valueOf(lhs.get("order")) > Integer.valueOf(rhs.get("order"))) {
					return 1;
				} else if (Integer.valueOf(lhs.get("order")) < Integer.valueOf(rhs.get("order"))) {
					return -1;
				} else return 0;
			}
		});
		return items;
	}

	/**
	 * Falls back to the key itself, so a missing text shows its key.
	 */
	public String getText(String key) {
		JSONObject texts = (JSONObject)this.getTopLevel("texts");
		if(texts != null) {
			try {
				return texts.getString(key);
			}catch (JSONException e) {
				Timber.w(e, "Text for given key %s not found", key);
			}
		}
		return key;
	}

	public JSONObject getTextObject(String key) {
		JSONObject texts = (JSONObject)this.getTopLevel("texts");
		if(texts != null) {
			try {
				return texts.getJSONObject(key);
			}catch (JSONException e) {
				Timber.w(e, "Texts for given key %s not found", key);
			}
		}
		return null;
	}

    /**
     * Rules are tried in list order and the first match wins. find() accepts a match anywhere in
     * the URL. A matching rule is skipped when one of its "except" entries matches. Rules without
     * "pattern" or "view" are logged and skipped. Returns null when no rule applies.
     */
    public String findViewName(Uri uri) {
        String url = uri.toString();

        List<JSONObject> viewRules = JsonObjects.values(
            (JSONObject) this.getTopLevel("viewRules"));

        for(JSONObject rule : viewRules) {
            try {
                Pattern ptr = Pattern.compile(rule.getString("pattern"));
                Matcher matcher = ptr.matcher(url);
                if (matcher.find()) {
                    JSONArray exceptions = rule.optJSONArray("except");
                    if (exceptions == null || !ExceptionMatcher.matches(exceptions, url)) {
                        return rule.getString("view");
                    }
                }
            } catch (JSONException e) {
                Timber.w(e);
                continue;
            }
        }

        return null;
    }

	/**
	 * Restores the fallback configuration, preferring the backup file if it exists
	 */
	protected void restoreFallback() {
		this.loadFallback(true);
	}

	/**
	 * Loads fallback configuration
	 * If preferBackup is set and a readable backup file exists, it is used -
	 * else the bundled fallback configuration is used.
	 *
	 * @param preferBackup use the backup file if available
	 */
	protected void loadFallback(boolean preferBackup) {
		File backupFile = this.getBackupFile();
		File settingsFile = this.getSettingsFile();

		InputStream in = null;
		if(preferBackup && backupFile.exists() && backupFile.canRead()) {
			try {
				in = FileUtils.openInputStream(backupFile);
			} catch (IOException e) {
				Timber.w(e, "Erro while loading fallback configuration from backup file");
				in = context.getResources().openRawResource(R.raw.settings);
			}
		} else {
			in = context.getResources().openRawResource(R.raw.settings);
		}

		if(in != null) {
			try {
				FileUtils.copyInputStreamToFile(in, settingsFile);
			} catch (IOException e) {
				Timber.e(e, "Error while copying fallback configuration");

			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * Downloads the configuration
	 */
	protected void downloadConfig(String url) {

		// write downloaded to config file
		File settingsFile = this.getSettingsFile();

		// first backup current
		this.backupCurrent();

		// start downloading
		Thread t = new Thread(new ConfigDownloader(url, settingsFile));
		t.setPriority(Thread.MAX_PRIORITY);
		try {
			t.start();
			t.join();
		} catch (InterruptedException e) {
			Timber.w(e, "Error while loading remote config -> loading fallback configuration");
			restoreFallback();
		}
	}

	/**
	 * Reads the config in the settings file to the configuration object
	 * If the file cannot be opened, the fallback config is restored first
	 */
	protected void readConfig() {

		File settingsFile = this.getSettingsFile();

		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFile)));
		} catch (Exception e1) {
			try {
				this.restoreFallback();
				br = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFile)));
			} catch (IOException e) {
				Timber.wtf(e, "Error while parsing config -> app remains in unusable state!");
				return;
			}
		}

		try {
			StringBuilder sb = new StringBuilder();

			String line;
			// Lines are joined without separators. Inside JSON, newlines are only whitespace, so
			// parsing is unaffected.
			while((line = br.readLine()) != null) {
				sb.append(line);
			}

			// check if settings updated
			JSONObject oldSettings = null;
			// On the first load the settings are empty, so no update broadcast is sent. Later
			// loads broadcast only when the serialized config changed.
			if(this.settings.length() > 0) {
				oldSettings = new JSONObject(this.settings.toString());
			}
			this.settings = new JSONObject(sb.toString());

			if(oldSettings != null && !oldSettings.toString().equals(this.settings.toString())) {
				Intent intent = new Intent("onConfigDidUpdate");
				intent.putExtra("previousConfig", oldSettings.toString());
				intent.putExtra("config", this.settings.toString());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

		} catch (IOException | JSONException e) {
			Timber.wtf(e, "Error while parsing config -> app remains in unusable state!");

			// A file that does not parse, such as a cut-off download, is replaced by the backup and read again.
			if (e instanceof JSONException && this.getBackupFile().renameTo(settingsFile)) {
				this.readConfig();
			}
		} finally {
			IOUtils.closeQuietly(br);
		}
	}


	/**
	 * Downloads remote configuration to the given file
	 */
	protected class ConfigDownloader implements Runnable {

		String url;
		File target;
		ConfigDownloader(String url, File target) {
			this.url = url;
			this.target = target;
		}

		@Override
		public void run() {
			Timber.d("fetch remote config from: %s", url);
			InputStream in = null;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
				con.setRequestProperty("Accept", "application/json");
				in = con.getInputStream();
				FileUtils.copyInputStreamToFile(in, target);
			} catch(Exception e) {
				Timber.w(e, "Error while loading remote config -> loading fallback configuration");
			} finally {
				// in stays null when the connection or request failed.
				if(in != null) {
					IOUtils.closeQuietly(in);
				}
			}
		}
	}
}
