/*
 * Holds the launch step shared by StartTest and WithSite, and a test that runs the app once
 * against the local Site server and prints its title and the texts on its main screen.
 */
package tv.quarito;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.quarito.site.Site;

/**
 * The start, run with "mvn -q test -Dtest=Start": under Robolectric, which creates the manifest's application,
 * it starts the site stand-in, launches the manifest's MAIN/LAUNCHER activity as Android's launcher does and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The package manager's launch intent names the launcher activity's class, which is loaded by
	 * name and must be an Activity; setup() then takes it through create, start, resume and
	 * visible.
	 */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
	}

	@Test
	public void start() throws Exception {
		String baseURL = RuntimeEnvironment.getApplication().getString(R.string.baseURL);
		// The server listens on the port written in the baseURL resource, so that resource needs
		// an explicit port.
		Site site = Site.start(Uri.parse(baseURL).getPort());
		try {
			Activity main = launch().get();
			System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started "
					+ main.getClass().getSimpleName() + ", the site stand-in answers at " + baseURL);
			System.out.println("Title: " + main.getTitle());
			print(main.findViewById(android.R.id.content));
		} finally {
			site.stop();
		}
	}

	/**
	 * Depth first; a Button is a TextView, so buttons print their labels, and other views that are
	 * not groups print nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
