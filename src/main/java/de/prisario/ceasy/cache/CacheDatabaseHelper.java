package de.prisario.ceasy.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * An SQLite database helper to store and retrieve serialized, cached responses.
 * This helper automatically handles the creation and upgrading of the underlying database file.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {
	public CacheDatabaseHelper(Context context) {
		super(context, "cache", null, 1);

		// Opening a readable database runs onCreate or onUpgrade as needed, so the responses table
		// exists before any later query.
		getReadableDatabase().close();
	}

	/**
	 * Stores the given items in the database. Items that do not exist in the database will be inserted,
	 * existing items with the same URL will be replaced.
	 *
	 * @param responses A list of responses that should be inserted into the database.
	 */
	public void save(final List<CachedResponse> responses) {
		this.storeResponses(responses, false);
	}

	/**
	 * Internal method to store a bunch of cached responses into the database.
	 *
	 * @param responses List of cached responses that should be inserted.
	 * @param checkExpires True, if the expiration of a response entry should be checked before inserting. If this value is true, every response will be tested if it already exists
	 *                     within the database and the current expiration date is newer than the responses expiration date; such responses are skipped.
	 */
	public void storeResponses(final List<CachedResponse> responses, boolean checkExpires) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = db.compileStatement("REPLACE INTO responses (url, encoding, expires, status, headers, response) VALUES (?, ?, ?, ?, ?, ?)");

		// All rows of one call are committed together in a single transaction.
		db.beginTransaction();

		// The transaction ends, and the statement is closed, even when a row fails.
		try {
			for (CachedResponse response : responses) {
				if (checkExpires) {
					// In case that the expiration of the responses should be checked before saving it, find the cached item first.
					CachedResponse otherResponse = findResponse(response.getUrl());
					// A stored entry with a strictly later expiry wins; with equal expiries the new
					// response replaces it.
					if (otherResponse != null && otherResponse.getExpires().after(response.getExpires())) {
						continue;
					}
				}
				// Bindings are cleared for every row because encoding and response are bound only when
				// non-null; a null then stays NULL instead of reusing the previous row's value.
				statement.clearBindings();

				statement.bindString(1, response.getUrl());
				if (response.getEncoding() != null) {
					statement.bindString(2, response.getEncoding());
				}
				// Timestamp.toString writes the text form that findResponse parses back with
				// Timestamp.valueOf and that deleteExpired compares against date().
				statement.bindString(3, response.getExpires().toString());
				statement.bindLong(4, response.getStatus());

				statement.bindBlob(5, response.serializeHeaders());
				if (response.getResponse() != null) {
					statement.bindBlob(6, response.getResponse());
				}

				statement.execute();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			statement.close();
		}
	}

	/**
	 * Returns the number of deleted rows, or 0 if SQLite reports an error.
	 */
	int deleteExpired(int retentionDays) {
		try {
			// The cutoff is built from retentionDays, e.g. 30 gives date('now', '-30 day'); rows
			// whose expires text sorts at or before that date string are deleted.
			return this.getWritableDatabase().delete("responses", "expires <= date('now', '-" + String.valueOf(retentionDays) + " day')", new String[0]);
		} catch (SQLiteException e) {
			Timber.e(e, "Error while cleaning outdated responses");
		}

		return 0;
	}

	/**
	 * Find, and return a cached response from the database, identified by the URL.
	 *
	 * @param url The URL that identifies the cached response.
	 *
	 * @return The cached response, or null if none was found or it could not be read.
	 */
	public CachedResponse findResponse(final String url) {
		CachedResponse response = null;
		Cursor cursor = null;
		try
		{
			cursor = this
				.getReadableDatabase()
				.rawQuery("SELECT url, encoding, expires, status, headers, response FROM responses WHERE url = ?", new String[]{url});

			// Only the first row is read; url is the primary key, so at most one row matches.
			if (cursor != null && cursor.moveToFirst()) {
				response = new CachedResponse();
				response.setUrl(
					cursor.getString(cursor.getColumnIndex("url"))
				);
				response.setEncoding(
					cursor.getString(cursor.getColumnIndex("encoding"))
				);
				response.setExpires(
					cursor.getString(cursor.getColumnIndex("expires"))
				);
				response.setStatus(
					cursor.getInt(cursor.getColumnIndex("status"))
				);
				response.setResponse(
					cursor.getBlob(cursor.getColumnIndex("response"))
				);

				// The headers blob holds a Java-serialized map written by serializeHeaders; if it
				// cannot be read back, including an empty blob, the whole lookup returns null.
				ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("headers")));
				ObjectInputStream ois = new ObjectInputStream(bais);
				response.setHeaders(
					(Map<String, String>) ois.readObject()
				);
			}
		}
		catch (Exception e)
		{
			response = null;
			Timber.w(e, "Cache item cannot retrieved from database");
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}

		return response;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// url is the primary key, which is what lets REPLACE INTO in storeResponses overwrite an
		// existing entry for the same URL.
		db.execSQL("CREATE TABLE IF NOT EXISTS responses (" +
			"url TEXT," +
			"encoding TEXT," +
			"expires DATETIME," +
			"status INTEGER," +
			"headers BLOB," +
			"response BLOB," +
			"PRIMARY KEY(url)" +
			")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every cached response and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS responses");
		this.onCreate(db);
	}
}
