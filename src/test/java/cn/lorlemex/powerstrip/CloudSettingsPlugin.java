package cn.lorlemex.powerstrip;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric calls this before it creates the Application of every test, whatever the test class:
 * the cloud stand-in starts and its hosts are in the settings before AppApplication reads them
 * (the SDK copies them into static fields once per sandbox).
 */
public class CloudSettingsPlugin implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		// Only loading the class matters: its static block starts the cloud and sets the host
		// properties.
		AppTestSupport.cloud();
	}
}
