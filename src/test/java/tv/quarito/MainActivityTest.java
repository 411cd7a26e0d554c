/*
 * Drives the main screen's log-in, sign-up and forgot buttons against the local Site server and
 * checks the toasts, error dialogs, saved preferences and started activities that follow, waiting
 * with awaitStarted or awaitDialogAfter wherever the outcome depends on the site's answer.
 */
package tv.quarito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WithSite {

	private SharedPreferences prefs(String name) {
		return main.get().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void logIn() throws Exception {
		signUpOnSite("Ann", "ann%40example.com", "secret1");
		answer(tap(R.string.login), R.id.loginText, "ann@example.com");
		assertEquals(main.get().getString(R.string.fill_both), ShadowToast.getTextOfLatestToast());

		AlertDialog dialog = tap(R.string.login);
		answer(dialog, R.id.loginText, "ann@example.com", R.id.passwordText, "wrong");
		// The site escapes the quotes as &quot; inside its JSON, so this also checks that the
		// dialog shows them decoded.
		assertEquals("Incorrect email or password for \"ann@example.com\".",
				shadowOf(awaitDialogAfter(dialog)).getMessage().toString());

		dialog = tap(R.string.login);
		assertEquals("ann@example.com", ((TextView) dialog.findViewById(R.id.loginText)).getText().toString());
		answer(dialog, R.id.passwordText, "secret1");
		assertEquals(WebActivity.class.getName(), awaitStarted().getComponent().getClassName());
		// Success saves both credentials in the "quarito" file and leaves the site's PHPSESSID
		// cookie in the WebView cookie store.
		assertEquals("ann@example.com", prefs("quarito").getString(MainActivity.EMAIL, ""));
		assertEquals("secret1", prefs("quarito").getString(MainActivity.PASSWORD, ""));
		assertTrue(CookieManager.getInstance().getCookie(baseURL).startsWith("PHPSESSID="));

		// With the server stopped nothing answers, which must give the generic site_error message.
		site.stop();
		dialog = tap(R.string.login);
		answer(dialog, R.id.passwordText, "secret1");
		assertEquals(main.get().getString(R.string.site_error), shadowOf(awaitDialogAfter(dialog)).getMessage().toString());
	}

	@Test
	public void resumeLogsInWithSavedCredentials() throws Exception {
		signUpOnSite("Ann", "ann%40example.com", "secret1");
		// commit writes at once, so the values are stored before the pause and resume, which alone
		// must lead to WebActivity.
		prefs("quarito").edit().putString(MainActivity.EMAIL, "ann@example.com")
				.putString(MainActivity.PASSWORD, "secret1").commit();
		main.pause().resume();
		assertEquals(WebActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void signUp() throws Exception {
		// Bob exists first so that his email hits the site's "already been taken" error below.
		signUpOnSite("Bob", "bob%40example.com", "secret1");
		answer(tap(R.string.sign_up), R.id.nameText, "Ann", R.id.loginText, "ann@example.com",
				R.id.passwordText, "short", R.id.ageText, "30");
		assertEquals(main.get().getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
		answer(tap(R.string.sign_up), R.id.nameText, "Ann", R.id.loginText, "ann@", R.id.passwordText, "secret1",
				R.id.ageText, "30");
		assertEquals(main.get().getString(R.string.bad_email), ShadowToast.getTextOfLatestToast());

		AlertDialog dialog = tap(R.string.sign_up);
		answer(dialog, R.id.nameText, "Ann", R.id.loginText, "bob@example.com", R.id.passwordText, "secret1",
				R.id.ageText, "30");
		assertEquals("Email \"bob@example.com\" has already been taken.",
				shadowOf(awaitDialogAfter(dialog)).getMessage().toString());

		dialog = tap(R.string.sign_up);
		assertEquals("Ann", ((TextView) dialog.findViewById(R.id.nameText)).getText().toString());
		answer(dialog, R.id.loginText, "ann@example.com");
		assertEquals(WebActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertEquals("ann@example.com", prefs("quarito").getString(MainActivity.EMAIL, ""));
		// The sign-up form kept in "reg_quarito" must be cleared once the sign-up succeeds; it is
		// polled, as this may follow the start of WebActivity.
		await(() -> prefs("reg_quarito").getAll().isEmpty());

		// a site that passes the validation post but answers the real post with its form again
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		refusing.createContext("/", ex -> {
			// Bodies holding ajax= get "[]", the site's no-errors answer to the checking post; all
			// others get the form page with status 200 instead of a redirect.
			byte[] page = (new String(ex.getRequestBody().readAllBytes()).contains("ajax=") ? "[]" : "<p>Sign up</p>").getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		refusing.start();
		// BASE_URL is a static field of MainActivity, so from here on the app sends its requests
		// to this server.
		MainActivity.BASE_URL = "http://localhost:" + refusing.getAddress().getPort() + "/";
		dialog = tap(R.string.sign_up);
		answer(dialog, R.id.nameText, "Cy", R.id.loginText, "cy@example.com", R.id.passwordText, "secret1",
				R.id.ageText, "30");
		assertEquals(main.get().getString(R.string.site_error), shadowOf(awaitDialogAfter(dialog)).getMessage().toString());
		refusing.stop(0);
		assertEquals("cy@example.com", prefs("reg_quarito").getString("login", ""));
	}

	@Test
	public void forgotOpensRestorePage() {
		// Forgot opens no dialog, so tap's result is ignored and the browser intent is read from
		// the activity.
		tap(R.string.forgot);
		Intent browser = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(baseURL + "restore", browser.getDataString());
	}
}
