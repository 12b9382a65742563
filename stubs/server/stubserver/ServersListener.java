// Test-run hook: starts the stand-in servers before any test class loads the app's BuildConfig, which reads their URLs once.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServersListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		StubServers.start();
	}
}
