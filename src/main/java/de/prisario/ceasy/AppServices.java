package de.prisario.ceasy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Services the app asks of the device
 */
public class AppServices {

	protected Context context;

	public AppServices(Context context) {
		this.context = context;
	}

	/**
	 * True when the device has a connected network
	 */
	public boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
