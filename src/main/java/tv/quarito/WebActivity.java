/*
 * Shows the app's web pages in two WebViews: a main view that starts on the index page and an
 * overlay view for pages whose URL contains "appLook". onCreate waits briefly for a session
 * cookie, sets up both views with one shared client and loads the index. The menu, the hardware
 * back key and the button handlers all send back and forward to the overlay while it is visible
 * and to the main view otherwise. Closing the overlay blanks and hides it. The client keeps the
 * two image buttons' enabled state matched to whichever view is showing.
 */
package tv.quarito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class WebActivity extends Activity {
	private WebView mWebView, mWebView2;
	/**
	 * Static and set in onCreate, before any page loads; every page path is appended straight to
	 * it.
	 */
	protected static String BASE_URL;
	/**
	 * Enabled state tracks the history of the visible view; it is set in onResume and after each
	 * page finishes.
	 */
	private ImageView mBackButton, mFwdButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.getInstance().sync();
		BASE_URL = getString(R.string.baseURL);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(BASE_URL);
		Log.d("onCreate", "using cookie: " + cookie);
		// wait up to 5 seconds for the session cookie to become available
		int i = 0;
		// Polls at most ten times and stops as soon as a cookie appears. If none appears, loading
		// goes ahead without one. This runs on the main thread, so the layout is not set until the
		// loop ends.
		while (cookie == null && i < 10) {
			i++;
			SystemClock.sleep(500);
			cookie = cookieManager.getCookie(BASE_URL);
			Log.d("onCreate", "using cookie: " + cookie);
		}

		setContentView(R.layout.activity_web);
		setTitle("Quarito");
		mBackButton = (ImageView) findViewById(R.id.imageButton5);
		mFwdButton = (ImageView) findViewById(R.id.imageButton4);
		cookieManager.setAcceptCookie(true);
		// Both views share one client instance, so its callbacks compare the view argument to tell
		// them apart.
		MyWebViewClient client = new MyWebViewClient();
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("Android_Quarito");
		mWebView.setWebViewClient(client);

		mWebView2 = (WebView) findViewById(R.id.webView2);
		mWebView2.getSettings().setJavaScriptEnabled(true);
		// set user agent
		mWebView2.getSettings().setUserAgentString("Android_Quarito");
		mWebView2.setWebViewClient(client);

		// now let's do go to the right place
		mWebView.loadUrl(BASE_URL + "appIndex");
	}

	protected void onPause() {
		// stopSync here pairs with startSync in onResume, so syncing only runs while the activity
		// is in the foreground.
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	protected void onResume() {
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		super.onResume();
		// Back stays enabled on the overlay because back there always does something: it goes back
		// or closes the overlay.
		if (mWebView2.getVisibility() == View.VISIBLE) {
			mBackButton.setEnabled(true);
			mFwdButton.setEnabled(mWebView2.canGoForward());
		} else {
			mBackButton.setEnabled(mWebView.canGoBack());
			mFwdButton.setEnabled(mWebView.canGoForward());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_back:
			if (mWebView2.getVisibility() == View.VISIBLE) {
				if (mWebView2.canGoBack()) {
					mWebView2.goBack();
				} else {
					// With no overlay history, back closes the overlay instead. The main view's
					// history is untouched, so its page shows again as it was.
					mWebView2.loadUrl("about:blank");
					mWebView2.setVisibility(View.GONE);
				}
			} else {
				mWebView.goBack();
			}
			break;
		case R.id.action_fwd:
			if (mWebView2.getVisibility() == View.VISIBLE) {
				if (mWebView2.canGoForward()) {
					mWebView2.goForward();
				}
			} else {
				mWebView.goForward();
			}
			break;
		case R.id.action_home:
			// Unlike goHome, these menu items leave the overlay as it is.
			mWebView.loadUrl(BASE_URL + "appIndex/");
			break;
		case R.id.action_fav:
			mWebView.loadUrl(BASE_URL + "appFavorite/");
			break;
		case R.id.action_quit:
			doLogout();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * commit writes synchronously, so the stored email and password are gone before the activity
	 * finishes. Cookies are not cleared here.
	 */
	private void doLogout() {
		SharedPreferences prefs = this.getSharedPreferences("quarito", MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.remove(MainActivity.EMAIL);
		prefsEd.remove(MainActivity.PASSWORD);
		prefsEd.commit();
		this.finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is consumed. At the root of the main view it asks to log out rather
		// than leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView2.getVisibility() == View.VISIBLE) {
				if (mWebView2.canGoBack()) {
					mWebView2.goBack();
					return true;
				} else {
					mWebView2.loadUrl("about:blank");
					mWebView2.setVisibility(View.GONE);
					return true;
				}
			} else {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				} else {
					askLogout();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void askLogout() {
		// Only "yes" logs out; "no" just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.logout)
				.setMessage(R.string.logout_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								doLogout();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The user selected "no" - do nothing and go
								// back
							}
						}).show();
	}

	/**
	 * Takes a View so it can serve as a click handler. It also closes the overlay so the reloaded
	 * main page is seen.
	 */
	public void goHome(View view) {
		mWebView.loadUrl(BASE_URL + "appIndex/");
		if (mWebView2.getVisibility() == View.VISIBLE) {
			mWebView2.loadUrl("about:blank");
			mWebView2.setVisibility(View.GONE);
		}
	}

	public void goFavs(View view) {
		mWebView.loadUrl(BASE_URL + "appFavorite/");
		if (mWebView2.getVisibility() == View.VISIBLE) {
			mWebView2.loadUrl("about:blank");
			mWebView2.setVisibility(View.GONE);
		}
	}

	public void goOpts(View view) {
		askLogout();
	}

	public void goBack(View view) {
		if (mWebView2.getVisibility() == View.VISIBLE) {
			if (mWebView2.canGoBack()) {
				mWebView2.goBack();
			} else {
				mWebView2.loadUrl("about:blank");
				mWebView2.setVisibility(View.GONE);
			}
		} else {
			mWebView.goBack();
		}
	}

	public void goFwd(View view) {
		if (mWebView2.getVisibility() == View.VISIBLE) {
			if (mWebView2.canGoForward()) {
				mWebView2.goForward();
			}
		} else {
			mWebView.goForward();
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// look pages from the main view open in the second view
			if (view == mWebView && url.contains("appLook")) {
				mWebView2.loadUrl(url);
				// This history is cleared again in onPageFinished, so the appLook page becomes the
				// overlay's root and back from it closes the overlay.
				mWebView2.clearHistory();
				mWebView2.setVisibility(View.VISIBLE);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			CookieSyncManager.getInstance().sync();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Pages that finish in the main view while the overlay is showing match neither branch
			// and leave the buttons alone.
			if (view == mWebView2 && mWebView2.getVisibility() == View.VISIBLE) {
				if (url.contains("appLook")) {
					mWebView2.clearHistory();
				}
				mBackButton.setEnabled(true);
				mFwdButton.setEnabled(mWebView2.canGoForward());
			} else if (mWebView2.getVisibility() != View.VISIBLE) {
				mBackButton.setEnabled(mWebView.canGoBack());
				mFwdButton.setEnabled(mWebView.canGoForward());
			}
			super.onPageFinished(view, url);
		}
	}
}
