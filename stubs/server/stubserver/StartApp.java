// Start command: the app's host (Robolectric) launches EntryActivity with the stand-in servers running,
// and prints each screen the app opens. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.otp.android.mirae.multiid.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Activity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
		System.out.println("Started: " + activity.getClass().getSimpleName());
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity shown = Robolectric.buildActivity(screen, next).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("Screen reached: " + shown.getClass().getSimpleName()
					+ " (" + shown.getTitle() + ")");
			next = shadowOf(shown).getNextStartedActivity();
		}
	}
}
