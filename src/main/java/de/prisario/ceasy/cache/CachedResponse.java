/*
 * Holds one cached HTTP response: its URL, status, optional encoding, expiry time, header map and
 * raw body bytes. Headers stay a map in memory and are turned into a Java-serialized byte array by
 * serializeHeaders for storage. Expiry is given as a string and parsed into a Timestamp, and
 * setEncodedResponse Base64-decodes a body before keeping it.
 */
package de.prisario.ceasy.cache;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class CachedResponse {
	protected String encoding;
	/**
	 * A new instance expires at the moment it is created until setExpires is called.
	 */
	protected Timestamp expires = new Timestamp(System.currentTimeMillis());
	protected Map<String, String> headers = new HashMap<>();
	protected byte[] response;
	protected int status;
	protected String url;

	public String getEncoding() {
		return encoding;
	}

	public Timestamp getExpires() {
		return expires;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Returns an empty array instead of throwing if serialization fails with an IOException.
	 */
	public byte[] serializeHeaders() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this.headers);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}

		return baos.toByteArray();
	}

	public byte[] getResponse() {
		return response;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Decodes with the DEFAULT flags, so the stored body is the decoded bytes, not the Base64
	 * text.
	 */
	public void setEncodedResponse(byte[] response) {
		this.setResponse(Base64.decode(response, Base64.DEFAULT));
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Timestamp.valueOf throws IllegalArgumentException unless the string has the form
	 * yyyy-[m]m-[d]d hh:mm:ss[.f...].
	 */
	public void setExpires(String expires) {
		this.expires = Timestamp.valueOf(expires);
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public CachedResponse(String url) {
		this.setUrl(url);
	}

	public CachedResponse() {}
}
