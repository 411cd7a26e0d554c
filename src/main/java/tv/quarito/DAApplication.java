/*
 * Creates the WebView cookie sync manager at application start, before any activity runs.
 */
package tv.quarito;

import android.app.Application;
import android.webkit.CookieSyncManager;

public class DAApplication extends Application {
	@Override
	public void onCreate() {
		CookieSyncManager.createInstance(getApplicationContext());
		super.onCreate();
	}
}
