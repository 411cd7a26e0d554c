/*
 * Checks that launching the package starts DAApplication and MainActivity with one button per
 * main-screen label, and that the main activity reports its start and stop through EasyTracker's
 * log lines.
 */
package tv.quarito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsMainScreen() throws Exception {
		Activity main = Start.launch().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof DAApplication);
		assertTrue(main instanceof MainActivity);
		for (int label : new int[] { R.string.login, R.string.sign_up, R.string.forgot }) {
			ArrayList<View> found = new ArrayList<View>();
			main.findViewById(android.R.id.content).findViewsWithText(found, main.getString(label), View.FIND_VIEWS_WITH_TEXT);
			// findViewsWithText matches views whose text contains the label, ignoring case, so
			// exactly one match means no other view carries that wording.
			assertEquals(1, found.size());
			assertTrue(found.get(0) instanceof Button);
		}
	}

	@Test
	public void mainScreenReportsStartAndStop() throws Exception {
		ActivityController<? extends Activity> main = Start.launch();
		// setup() in launch already ran onStart, so the start is the first log entry and the stop
		// the second.
		main.pause().stop();
		List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("EasyTracker");
		assertEquals("activityStart MainActivity", reports.get(0).msg);
		assertEquals("activityStop MainActivity", reports.get(1).msg);
	}
}
