/*
 * Checks that the welcome activity is the app's launcher entry, that setting it up turns Bluetooth
 * on, and that after a 2500 ms wait it has started the device scan screen and is finishing.
 */
package com.vellavex.smartbreastcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WellcomUITest {

	@Test
	public void launcherSwitchesBluetoothOnAndOpensScanAfterBootTime() throws Exception {
		// Limiting the intent to this app's package means the resolved activity can only be one of
		// its own launcher entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(WellcomUI.class.getName(), launcher.activityInfo.name);

		WellcomUI welcome = Robolectric.buildActivity(WellcomUI.class).setup().get();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// The check waits 2500 ms so the delayed start to the scan screen has run before the
		// started intent is read.
		MainTaskUITest.letThreadsRun(2500);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DeviceScanUI.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
