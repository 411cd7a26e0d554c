/*
 * Subclasses drive the main screen with tap and answer, wait for the app's reactions with the
 * await helpers and reach the site directly with fetch and signUpOnSite; the server starts before
 * the launch, so it already answers while the main screen starts.
 */
package tv.quarito;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.quarito.site.Site;

/** Runs each test against a new site stand-in, on the main screen of the launched app. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithSite {
	protected final String baseURL = RuntimeEnvironment.getApplication().getString(R.string.baseURL);
	protected Site site;
	protected ActivityController<? extends Activity> main;

	@Before
	public void startSite() throws Exception {
		site = Site.start(Uri.parse(baseURL).getPort());
		main = Start.launch();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** Sends a request to the site as a browser would (a POST when form is given) and returns the page. */
	protected String fetch(String path, String cookie, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + path).openConnection();
		// Redirects are not followed, so a successful log-in or sign-up post returns the empty 302
		// body.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		// The form must already be URL-encoded, as it is written unchanged; setDoOutput makes the
		// request a POST.
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// HttpURLConnection throws an IOException here for a status of 400 or more, so error pages
		// are never returned.
		try (InputStream body = connection.getInputStream()) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected void signUpOnSite(String name, String email, String password) throws IOException {
		// With no ajax field the site creates the account, age 30. The session this opens is lost,
		// as fetch keeps no cookie, so the app must still log in.
		fetch("site/ajaxRegister", null, "User%5Bname%5D=" + name + "&User%5Bemail%5D=" + email
				+ "&User%5Bpassword%5D=" + password + "&User%5Bage%5D=30");
	}

	/** Taps the main screen's button with this label and returns the dialog it opens, if any. */
	protected AlertDialog tap(int label) {
		ArrayList<View> found = new ArrayList<View>();
		main.get().findViewById(android.R.id.content).findViewsWithText(found, main.get().getString(label),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// When the tap opens no dialog this is the last one opened before, if any.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills the dialog's fields (id, text, id, text...) and taps its OK button. */
	protected void answer(AlertDialog dialog, Object... fields) {
		// Fields not named keep their text, which lets tests check what a reopened dialog
		// remembers.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, running the main looper, until what is looked for is there (not null, not false). */
	protected <T> T await(Supplier<T> lookFor) throws InterruptedException {
		// 500 rounds with a 20 ms sleep make the roughly 10 s of the message; idling each round
		// delivers what other threads posted to the main looper.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T found = lookFor.get();
			// Boolean.FALSE counts as not found, so a condition can be awaited like a lookup.
			if (found != null && !Boolean.FALSE.equals(found)) {
				return found;
			}
			Thread.sleep(20);
		}
		fail("not seen in 10 s");
		return null;
	}

	protected Intent awaitStarted() throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each start is seen once.
		return await(() -> shadowOf(main.get()).getNextStartedActivity());
	}

	/** The error dialog that follows the given one. */
	protected AlertDialog awaitDialogAfter(AlertDialog dialog) throws InterruptedException {
		return await(() -> ShadowAlertDialog.getLatestAlertDialog() == dialog ? null : ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Logs in from the main screen and starts the WebActivity that the log in asks for. */
	protected WebActivity logIn(String email, String password) throws InterruptedException {
		answer(tap(R.string.login), R.id.loginText, email, R.id.passwordText, password);
		// Robolectric starts no activity from an intent, so the WebActivity is built from the
		// captured one.
		return Robolectric.buildActivity(WebActivity.class, awaitStarted()).setup().get();
	}
}
