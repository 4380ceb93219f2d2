/*
 * Drives the device scan screen under Robolectric: each test starts with BLE reported as present
 * and the default adapter switched on. Tests open the screen fully, then feed devices into the LE
 * scan callback the screen registered and move the main looper's clock past the 1 s scan period.
 * They then check the list, the labels, the saved device, the next started screen and whether
 * Bluetooth was left on.
 */
package com.vellavex.smartbreastcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanUITest {

	private BluetoothAdapter adapter;
	private ActivityController<DeviceScanUI> controller;
	private DeviceScanUI scan;

	@Before
	public void setUp() {
		// The BLE feature is on for every test; the last test turns it off itself.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts on, so the tests can see whether leaving the screen turns it off.
		adapter.enable();
	}

	private void open() {
		// setup() runs the screen through create, start and resume, so its scan is already running
		// when this returns.
		controller = Robolectric.buildActivity(DeviceScanUI.class).setup();
		scan = controller.get();
	}

	private BluetoothDevice device(String name, String address) {
		// Each address gives a shadow device whose name is set here, since the screen filters
		// found devices by name.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The device answers the running scan, then the 1 s scan period ends. */
	private void scanFinds(BluetoothDevice... devices) {
		for (BluetoothDevice device : devices)
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		// The main looper is paused; moving its clock by 1 s runs the delayed end of the scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String text(int id) {
		return ((TextView) scan.findViewById(id)).getText().toString();
	}

	@Test
	public void nothingNamedSmartForHealthShowsNotFoundAndLeavingSwitchesBluetoothOff() {
		open();
		assertEquals(scan.getString(R.string.connect_device), text(R.id.app_title));
		scanFinds(device("Other", "00:11:22:33:44:01"));

		ListView list = (ListView) scan.findViewById(R.id.deviceslist);
		// With no matching device, the list holds two hint strings instead of devices; "Other" is
		// not shown.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(scan.getString(R.string.is_ble_open), list.getAdapter().getItem(0));
		assertEquals(scan.getString(R.string.is_device_work), list.getAdapter().getItem(1));
		assertEquals(scan.getString(R.string.not_found_device), text(R.id.scan_inform));
		assertEquals(View.VISIBLE, scan.findViewById(R.id.btn_scan).getVisibility());
		assertEquals(scan.getString(R.string.device_scan), text(R.id.btn_scan));

		// Leaving after a scan that found nothing switches Bluetooth off.
		controller.pause().stop().destroy();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void devicesFoundAreListedAndTheTappedOneIsSavedAndOpened() {
		open();
		// Three devices are reported; the middle one has another name, so only the first and third
		// should be listed.
		scanFinds(device(DeviceScanUI.DEVICE_NAME, "00:11:22:33:44:01"), device("Other", "00:11:22:33:44:02"),
				device(DeviceScanUI.DEVICE_NAME, "00:11:22:33:44:03"));

		ListView list = (ListView) scan.findViewById(R.id.deviceslist);
		// Makes the ListView build its rows, so that getChildAt() returns real views.
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the third device, since "Other" was skipped.
		View row = list.getChildAt(1);
		assertEquals(DeviceScanUI.DEVICE_NAME, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals("00:11:22:33:44:03", ((TextView) row.findViewById(R.id.device_address)).getText().toString());
		assertEquals(scan.getString(R.string.found_devices), text(R.id.scan_inform));
		assertEquals(scan.getString(R.string.research), text(R.id.btn_scan));
		// No scan callbacks remain, which shows the scan stopped when its period ended.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Tapping row 1 saves its name and address, opens the main screen with both as extras, and
		// finishes this screen.
		shadowOf(list).performItemClick(1);
		assertEquals("00:11:22:33:44:03", CacheUtils.getValue(scan, DeviceScanUI.EXTRAS_DEVICE_ADDRESS, ""));
		assertEquals(DeviceScanUI.DEVICE_NAME, CacheUtils.getValue(scan, DeviceScanUI.EXTRAS_DEVICE_NAME, ""));
		Intent main = shadowOf(scan).getNextStartedActivity();
		assertEquals(MainTaskUI.class.getName(), main.getComponent().getClassName());
		assertEquals("00:11:22:33:44:03", main.getStringExtra(DeviceScanUI.EXTRAS_DEVICE_ADDRESS));
		assertEquals(DeviceScanUI.DEVICE_NAME, main.getStringExtra(DeviceScanUI.EXTRAS_DEVICE_NAME));
		assertTrue(scan.isFinishing());
		controller.pause().stop().destroy();
		// Once a device has been chosen, leaving keeps Bluetooth on, unlike the case where nothing
		// was found.
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void theSavedDeviceIsOpenedWithoutATap() {
		// A device saved beforehand lets the screen open it without a tap.
		CacheUtils.setValue(RuntimeEnvironment.getApplication(), DeviceScanUI.EXTRAS_DEVICE_NAME, DeviceScanUI.DEVICE_NAME);
		CacheUtils.setValue(RuntimeEnvironment.getApplication(), DeviceScanUI.EXTRAS_DEVICE_ADDRESS, "00:11:22:33:44:03");
		open();
		// leaving during the scan drops its decision; the next resume scans anew
		controller.pause().resume();
		// Both devices have the right name; only the saved address decides which one opens.
		scanFinds(device(DeviceScanUI.DEVICE_NAME, "00:11:22:33:44:01"), device(DeviceScanUI.DEVICE_NAME, "00:11:22:33:44:03"));

		Intent main = shadowOf(scan).getNextStartedActivity();
		assertEquals(MainTaskUI.class.getName(), main.getComponent().getClassName());
		assertEquals("00:11:22:33:44:03", main.getStringExtra(DeviceScanUI.EXTRAS_DEVICE_ADDRESS));
		assertTrue(scan.isFinishing());
		// Exactly one screen was started, so the scan dropped at the pause did not open another.
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void theScanButtonClearsAndScansAgain() {
		open();
		// An empty scan ends the first period, so the scan button is shown again.
		scanFinds();
		Button scanButton = (Button) scan.findViewById(R.id.btn_scan);
		scanButton.performClick();
		assertEquals(0, ((ListView) scan.findViewById(R.id.deviceslist)).getAdapter().getCount());
		assertEquals(scan.getString(R.string.scanning_devices), text(R.id.scan_inform));
		assertEquals(View.INVISIBLE, scanButton.getVisibility());

		scanFinds(device(DeviceScanUI.DEVICE_NAME, "00:11:22:33:44:01"));
		assertEquals(1, ((ListView) scan.findViewById(R.id.deviceslist)).getAdapter().getCount());
		assertEquals(scan.getString(R.string.found_devices), text(R.id.scan_inform));
		// With no saved device, a single match is only listed and not opened.
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void aPhoneWithoutBleIsToldAndTheScreenFinishes() {
		// Without the BLE feature, onCreate shows a toast and finishes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		controller = Robolectric.buildActivity(DeviceScanUI.class).create();
		scan = controller.get();
		assertEquals(scan.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(scan.isFinishing());
		controller.destroy();
		// Bluetooth is switched off even on this early exit.
		assertFalse(adapter.isEnabled());

		// a phone with no Bluetooth at all
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		controller = Robolectric.buildActivity(DeviceScanUI.class).create();
		// The old activity is used only to look up the string.
		assertEquals(scan.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}
}
