package de.prisario.ceasy.util;

/**
 * The User-Agent the app sends with its requests
 */
public class UserAgentProvider {

	/**
	 * The system's agent with the app's own token added
	 */
	public static String getUserAgent() {
		return System.getProperty("http.agent", "") + " cEasyApp";
	}
}
