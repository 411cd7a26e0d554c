/*
 * Tests the web screen after a real log-in against the local Site server: where links load, the
 * bar buttons and menu items, the back key and log-out. Robolectric's WebView loads nothing and
 * calls no client callbacks, so the tests call the captured WebViewClient and push history entries
 * themselves, then check loaded URLs, history position and button states.
 */
package tv.quarito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebActivityTest extends WithSite {
	private WebActivity web;
	/**
	 * webView1 shows the pages, webView2 the look overlay, which stays hidden while no look is
	 * open.
	 */
	private WebView page, overlay;
	private WebViewClient client;

	@Before
	public void openWebScreen() throws Exception {
		signUpOnSite("Ann", "ann%40example.com", "secret1");
		web = logIn("ann@example.com", "secret1");
		page = (WebView) web.findViewById(R.id.webView1);
		overlay = (WebView) web.findViewById(R.id.webView2);
		client = shadowOf(page).getWebViewClient();
	}

	/** What the WebView engine does for a page it loads: the history entry, then onPageFinished. */
	private void loaded(WebView view, String url) {
		// The entry goes in first so that onPageFinished already finds it in the history.
		shadowOf(view).pushEntryToHistory(url);
		client.onPageFinished(view, url);
	}

	private void click(int button) {
		web.findViewById(button).performClick();
	}

	private void pressBack() {
		// Down and up are both sent, as a real key press does, and the looper is run so anything
		// the activity posts, such as a dialog, exists before the checks.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertEnabled(boolean back, boolean forward) {
		// imageButton5 is back and imageButton4 forward, as the clicks below show.
		assertEquals(back, web.findViewById(R.id.imageButton5).isEnabled());
		assertEquals(forward, web.findViewById(R.id.imageButton4).isEnabled());
	}

	@Test
	public void loadsIndexWithSessionCookie() throws Exception {
		// After log-in the page is appIndex without a trailing slash; the home button and menu
		// item load appIndex/.
		assertEquals(baseURL + "appIndex", shadowOf(page).getLastLoadedUrl());
		// The cookie the app stored must belong to a session logged in as Ann.
		assertTrue(fetch("appIndex", CookieManager.getInstance().getCookie(baseURL), null).contains("Hello, Ann"));
	}

	@Test
	public void lookLinksOpenInOverlay() {
		// An appFavorite link is taken over too, but loads in the main page and leaves the overlay
		// hidden.
		assertTrue(client.shouldOverrideUrlLoading(page, baseURL + "appFavorite/"));
		assertEquals(baseURL + "appFavorite/", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, overlay.getVisibility());

		assertTrue(client.shouldOverrideUrlLoading(page, baseURL + "appLook/1"));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(baseURL + "appLook/1", shadowOf(overlay).getLastLoadedUrl());
		loaded(overlay, baseURL + "appLook/1");
		// While the overlay is open back is enabled, even with a single overlay entry.
		assertEnabled(true, false);

		click(R.id.imageButton5);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("about:blank", shadowOf(overlay).getLastLoadedUrl());
	}

	@Test
	public void barAndMenuNavigate() {
		click(R.id.imageButton2);
		assertEquals(baseURL + "appFavorite/", shadowOf(page).getLastLoadedUrl());
		click(R.id.imageButton1);
		assertEquals(baseURL + "appIndex/", shadowOf(page).getLastLoadedUrl());
		shadowOf(web).clickMenuItem(R.id.action_fav);
		assertEquals(baseURL + "appFavorite/", shadowOf(page).getLastLoadedUrl());
		shadowOf(web).clickMenuItem(R.id.action_home);
		assertEquals(baseURL + "appIndex/", shadowOf(page).getLastLoadedUrl());

		loaded(page, baseURL + "appIndex");
		assertEnabled(false, false);
		loaded(page, baseURL + "appFavorite/");
		assertEnabled(true, false);
		click(R.id.imageButton5);
		assertEquals(baseURL + "appIndex", page.getUrl());
		click(R.id.imageButton4);
		assertEquals(baseURL + "appFavorite/", page.getUrl());
		shadowOf(web).clickMenuItem(R.id.action_back);
		assertEquals(baseURL + "appIndex", page.getUrl());
		// goBack calls no client callback here, so onPageFinished is called by hand before the
		// buttons are checked.
		client.onPageFinished(page, page.getUrl());
		assertEnabled(false, true);
		shadowOf(web).clickMenuItem(R.id.action_fwd);
		assertEquals(baseURL + "appFavorite/", page.getUrl());
	}

	@Test
	public void backKeyStepsBackThenAsksToLogOut() {
		client.shouldOverrideUrlLoading(page, baseURL + "appLook/1");
		// Two overlay entries: the first back press steps within the overlay, the second, at its
		// first entry, closes it.
		shadowOf(overlay).pushEntryToHistory(baseURL + "appLook/1");
		shadowOf(overlay).pushEntryToHistory(baseURL + "appFavorite/");
		pressBack();
		assertEquals(baseURL + "appLook/1", overlay.getUrl());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		pressBack();
		assertEquals(View.GONE, overlay.getVisibility());

		loaded(page, baseURL + "appIndex");
		loaded(page, baseURL + "appFavorite/");
		pressBack();
		assertEquals(baseURL + "appIndex", page.getUrl());
		// At the page's first entry the back key asks whether to log out; the negative answer
		// keeps the activity open.
		pressBack();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(web.getString(R.string.logout_message), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(web.isFinishing());
	}

	@Test
	public void logOutFromMenuAndDialog() throws Exception {
		SharedPreferences saved = web.getSharedPreferences("quarito", 0);
		shadowOf(web).clickMenuItem(R.id.action_quit);
		assertTrue(web.isFinishing());
		assertFalse(saved.contains(MainActivity.EMAIL) || saved.contains(MainActivity.PASSWORD));

		// The main activity from WithSite still exists, so logging in again builds a second
		// WebActivity.
		web = logIn("ann@example.com", "secret1");
		click(R.id.imageButton3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing());
		assertFalse(saved.contains(MainActivity.EMAIL) || saved.contains(MainActivity.PASSWORD));
		main.pause().resume();
		// Resuming must not log in again now that the credentials are gone; the sleep leaves time
		// for any request before the check.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}
}
