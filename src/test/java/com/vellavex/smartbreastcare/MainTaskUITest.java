/*
 * Exercises the main control screen against a real BluetoothService bound under Robolectric.
 * setUp() resets the screen's static flags, builds a fake GATT service tree that the connection
 * will discover, and opens the screen for one fixed address. Helpers then simulate the device
 * connecting, dropping and coming back by swapping the callback on the shadow GATT object. Because
 * the screen ticks on its own threads, letThreadsRun() sleeps in real time before draining the
 * main looper. Assertions read the last bytes written to the device, the broadcasts, the views and
 * the popups.
 */
package com.vellavex.smartbreastcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellavex.bluetoothservice.BluetoothService;
import com.vellavex.dragprogress.DragProgress;
import com.vellavex.proindicator.ProIndicator;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTaskUITest {

	/**
	 * The same address the scan screen saves for the chosen device.
	 */
	static final String ADDRESS = "00:11:22:33:44:03";

	Application app;
	ActivityController<MainTaskUI> controller;
	MainTaskUI main;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic battLevel;
	int attempts;

	@Before
	public void setUp() {
		// AsyncTask work runs on a real thread pool instead of waiting for Robolectric's
		// scheduler, so it progresses during letThreadsRun().
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The screen sets these static fields, so each test resets them to start disconnected and
		// stopped.
		MainTaskUI.ConnectFlag = false;
		MainTaskUI.ControlState = false;
		MainTaskUI.LastControlState = false;
		app = RuntimeEnvironment.getApplication();
		// The screen reads the adapter from this static field, and the scan screen is not opened
		// here to set it.
		DeviceScanUI.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		DeviceScanUI.mBluetoothAdapter.enable();
		// Binding to BluetoothService's component returns this service's binder, so the screen
		// talks to this real instance.
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothService.class), service.onBind(null));

		Intent intent = new Intent(app, MainTaskUI.class)
				.putExtra(DeviceScanUI.EXTRAS_DEVICE_NAME, DeviceScanUI.DEVICE_NAME)
				.putExtra(DeviceScanUI.EXTRAS_DEVICE_ADDRESS, ADDRESS);
		controller = Robolectric.buildActivity(MainTaskUI.class, intent).setup();
		main = controller.get();
		// Draining the looper delivers the service connection, and the screen's connect() creates
		// the GATT object fetched below.
		idle();
		BluetoothDevice device = DeviceScanUI.mBluetoothAdapter.getRemoteDevice(ADDRESS);
		gatt = shadowOf(device).getBluetoothGatts().get(0);

		// the device: service fff0 with fff1 for commands and fff2 for the battery level
		BluetoothGattService fff0 = new BluetoothGattService(UUID.fromString(MainTaskUI.SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		fff0.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(MainTaskUI.COMM_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		battLevel = new BluetoothGattCharacteristic(UUID.fromString(MainTaskUI.BATT_LEVEL_UUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		battLevel.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(MainTaskUI.CLIENT_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		fff0.addCharacteristic(battLevel);
		// Discovery on this shadow GATT object will report fff0, and setting the notification on
		// battLevel is allowed.
		shadowOf(gatt).addDiscoverableService(fff0);
		shadowOf(gatt).allowCharacteristicNotification(battLevel);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the code's own background threads tick in real time, then runs what they posted. */
	static void letThreadsRun(int millis) throws InterruptedException {
		Thread.sleep(millis);
		idle();
	}

	void connect() throws InterruptedException {
		// Reports STATE_CONNECTED to the service's callback, which broadcasts and starts
		// discovery. The 1 s of real time lets the screen's threads react.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		letThreadsRun(1000);
	}

	/** The device goes out of reach: it disconnects and hears, but no longer answers, connection attempts. */
	BluetoothGattCallback loseTheDevice() {
		// Keeps the service's callback so comeBack() can restore it.
		BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				attempts++;
			}
		});
		idle();
		return link;
	}

	/** The device is in reach again and announces its connection. */
	void comeBack(BluetoothGattCallback link) {
		shadowOf(gatt).setGattCallback(link);
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
	}

	/** The reconnect prompt, shown over the main screen. */
	ReconnectDialog showPrompt() {
		// Built and shown directly, instead of waiting for the screen to open one.
		ReconnectDialog prompt = new ReconnectDialog(main, R.style.CustomDialog);
		prompt.show();
		return prompt;
	}

	int broadcasts(String action) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				n++;
		return n;
	}

	String written() {
		// The device commands are ASCII text, so the last write reads back as a string such as
		// "$LeftEMSLevel:0".
		return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Presses the right (plus) or left (minus) round button of a DragProgress. */
	static void press(DragProgress bar, boolean right) {
		// 5 px in from either edge, at half the height, lands on that side's round button.
		float x = right ? bar.getWidth() - 5 : 5;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	boolean connectDialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Looks only at the latest dialog, so any dialog shown after it would hide this one.
		return dialog instanceof StartConnectDialog && dialog.isShowing();
	}

	View popupItem(int id) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void connectsFindsTheServicesAndSendsWhatWasAskedBefore() throws Exception {
		// Before any connection, the connect dialog is up.
		assertTrue(connectDialogShowing());
		// the page's sliders span it
		assertEquals(main.findViewById(R.id.menu_container).getWidth(), main.findViewById(R.id.right_level).getWidth());
		// The right level goes from 1 to 2 while disconnected. Nothing can be sent yet, and the
		// dialog stays open.
		press((DragProgress) main.findViewById(R.id.right_level), true);
		letThreadsRun(300);
		assertTrue(connectDialogShowing());

		connect();
		assertFalse(connectDialogShowing());
		assertTrue(MainTaskUI.ConnectFlag);
		// The level set before connecting is sent once the connection is up.
		assertEquals("$RightEMSLevel:2", written());

		press((DragProgress) main.findViewById(R.id.left_level), false);
		// The left level goes from 1 down to 0 and is sent at once.
		assertEquals("$LeftEMSLevel:0", written());

		// the battery notification is switched on, and what it sends is passed on
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				battLevel.getDescriptor(UUID.fromString(MainTaskUI.CLIENT_CONFIG)).getValue());
		// Calls the service's callback directly, as if the device had notified a new battery
		// level.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battLevel);
		assertEquals("ACTION_DATA_AVAILABLE", shadowOf(app).getBroadcastIntents().get(
				shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void startCountsDownAndPauseTurnsOffAll() throws Exception {
		connect();
		// The work time starts at 10 minutes.
		assertEquals("10:00", text(R.id.time_disp));
		main.findViewById(R.id.control_state).performClick();
		assertEquals("$Start:0,257,257", written());
		letThreadsRun(1500);
		// After 1.5 s of real time, the countdown has moved below 10:00.
		assertTrue(text(R.id.time_disp).startsWith("09:5"));

		main.findViewById(R.id.control_state).performClick();
		assertEquals("$TurnOffAll", written());
		String paused = text(R.id.time_disp);
		letThreadsRun(1500);
		// Once paused, the time display stays frozen.
		assertEquals(paused, text(R.id.time_disp));
	}

	@Test
	public void timerBarSetsWorkTimeOnlyWhileStopped() throws Exception {
		connect();
		DragProgress timer = (DragProgress) main.findViewById(R.id.worktimerprogress);
		// While stopped, one press of plus raises the work time from 10 to 15 minutes.
		press(timer, true);
		idle();
		assertEquals("15:00", text(R.id.time_disp));

		main.findViewById(R.id.control_state).performClick();
		press(timer, true);
		idle();
		// While running, the bar still moves, from 2 to 3, but the display keeps counting down
		// from 15:00 instead of jumping.
		assertEquals(3, timer.getProgress());
		assertTrue(text(R.id.time_disp).startsWith("15:00") || text(R.id.time_disp).startsWith("14:5"));
	}

	@Test
	public void massageModeSendsGaugeLevelsAndSubModes() throws Exception {
		connect();
		((RadioGroup) main.findViewById(R.id.mode_group)).check(R.id.mode_two);
		assertEquals(main.getString(R.string.mode2), text(R.id.app_title));

		ProIndicator left = (ProIndicator) main.findViewById(R.id.leftlevel);
		View right = main.findViewById(R.id.rightlevel);
		// Draining the looper lets layout give the gauges their sizes.
		idle();
		// the two gauges share the page side by side
		assertEquals(left.getWidth(), right.getWidth());
		assertEquals(main.findViewById(R.id.menu_container).getWidth(), right.getRight());
		// Dragging the left gauge up by 32 px, from y 100 to 68, sets it to level 3, which is sent
		// when the finger lifts.
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 68, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 68, 0));
		assertEquals("$LeftMassage:3", written());

		// The mode menu's third item sends index 2 and updates the current-mode text, its colour
		// and the left pointer picture.
		main.findViewById(R.id.mode_menu).performClick();
		TextView third = (TextView) popupItem(R.id.mode2_3);
		assertEquals(main.getString(R.string.mode2_3), third.getText().toString());
		third.performClick();
		assertEquals("$CurrentMode:2", written());
		TextView current = (TextView) main.findViewById(R.id.current_mode);
		assertEquals(main.getString(R.string.mode2_3), current.getText().toString());
		assertEquals(-41155, current.getCurrentTextColor());
		assertEquals(R.drawable.left_mode3, shadowOf(((ImageView) main.findViewById(R.id.left_pointer))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void combinationModeSwitchBarFlipsBetweenEmsAndMassagePages() throws Exception {
		connect();
		((RadioGroup) main.findViewById(R.id.mode_group)).check(R.id.mode_three);
		// Mode three shows the switch bar and starts on the EMS page, which is marked by the
		// DragProgress ids.
		assertEquals(View.VISIBLE, main.findViewById(R.id.switch_setting).getVisibility());
		assertTrue(main.findViewById(R.id.left_level) instanceof DragProgress);

		// Each tap flips the page, and switch_title always names the other page.
		main.findViewById(R.id.switch_setting).performClick();
		assertTrue(main.findViewById(R.id.leftlevel) instanceof ProIndicator);
		assertEquals(main.getString(R.string.mode1), text(R.id.switch_title));

		main.findViewById(R.id.switch_setting).performClick();
		assertTrue(main.findViewById(R.id.left_level) instanceof DragProgress);
		assertEquals(main.getString(R.string.mode2), text(R.id.switch_title));

		// left on the massage page, another tab and back start again on the EMS page
		main.findViewById(R.id.switch_setting).performClick();
		((RadioGroup) main.findViewById(R.id.mode_group)).check(R.id.mode_one);
		((RadioGroup) main.findViewById(R.id.mode_group)).check(R.id.mode_three);
		assertTrue(main.findViewById(R.id.left_level) instanceof DragProgress);
		main.findViewById(R.id.switch_setting).performClick();
		assertTrue(main.findViewById(R.id.leftlevel) instanceof ProIndicator);
	}

	@Test
	public void aWideBarIsTallEnoughForItsButtonsOnItsFirstLayout() {
		// The bar is measured with an exact width of 800 and an unspecified height, so its height
		// must come out right on the first layout.
		DragProgress bar = new DragProgress(main);
		bar.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(800, bar.getMeasuredWidthAndState());
		bar.layout(0, 0, 800, bar.getMeasuredHeight());
		// two buttons of radius bar/2 + 20, plus 2 px
		assertEquals(bar.getProgressRealHeight() + 42, bar.getHeight(), 0);
	}

	@Test
	public void switchingTabsWhileRunningIsRefused() throws Exception {
		connect();
		main.findViewById(R.id.control_state).performClick();
		((RadioGroup) main.findViewById(R.id.mode_group)).check(R.id.mode_four);
		assertEquals(R.id.mode_one, ((RadioGroup) main.findViewById(R.id.mode_group)).getCheckedRadioButtonId());
		assertEquals(main.getString(R.string.mode1), text(R.id.app_title));
	}

	@Test
	public void lostConnectionStopsTheWorkAndItResumesWhenTheDeviceComesBack() throws Exception {
		connect();
		main.findViewById(R.id.control_state).performClick();
		letThreadsRun(1500);

		// Losing the device mid-run stops the work, shows the start icon and the connect dialog,
		// and freezes the countdown.
		BluetoothGattCallback link = loseTheDevice();
		assertFalse(MainTaskUI.ControlState);
		assertEquals(R.drawable.startbutton, shadowOf(((ImageView) main.findViewById(R.id.control_state))
				.getDrawable()).getCreatedFromResId());
		assertTrue(connectDialogShowing());
		String stopped = text(R.id.time_disp);
		letThreadsRun(1500);
		assertEquals(stopped, text(R.id.time_disp));

		// With the real callback back in place, reconnecting resumes the work on its own and sends
		// the start command again.
		shadowOf(gatt).setGattCallback(link);
		connect();
		assertFalse(connectDialogShowing());
		assertTrue(MainTaskUI.ControlState);
		assertEquals("$Start:0,257,257", written());
		letThreadsRun(1500);
		assertNotEquals(stopped, text(R.id.time_disp));
	}

	@Test
	public void introduceMenuOpensGuidesAndRebandGoesBackToTheScan() throws Exception {
		connect();
		// The guide menu's second item opens the guide screen with its title passed under
		// GUIDETITLE.
		main.findViewById(R.id.introduce_memu).performClick();
		popupItem(R.id.mode2_2).performClick();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductGuideUI.class.getName(), guide.getComponent().getClassName());
		assertEquals(main.getString(R.string.introduce_2), guide.getStringExtra(MainTaskUI.GUIDETITLE));

		// A saved address is stored first, so the clearing by the last item can be seen.
		CacheUtils.setValue(main, DeviceScanUI.EXTRAS_DEVICE_ADDRESS, ADDRESS);
		main.findViewById(R.id.introduce_memu).performClick();
		// This item blanks the saved address, goes back to the scan screen and finishes.
		popupItem(R.id.mode2_6).performClick();
		assertEquals("", CacheUtils.getValue(main, DeviceScanUI.EXTRAS_DEVICE_ADDRESS, "none"));
		assertEquals(DeviceScanUI.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the screen sends the turn-off command and leaves Bluetooth on.
		assertEquals("$TurnOffAll", written());
		assertTrue(DeviceScanUI.mBluetoothAdapter.isEnabled());
		// the ticker ends with the screen
		Field field = MainTaskUI.class.getDeclaredField("mUIThread");
		field.setAccessible(true);
		Thread ticker = (Thread) field.get(main);
		// Waits up to 2 s; a thread still alive after that never ended.
		ticker.join(2000);
		assertFalse(ticker.isAlive());
	}

	@Test
	public void reconnectPromptCountsDownAfterATapThenCloses() throws Exception {
		connect();
		loseTheDevice();
		ReconnectDialog prompt = showPrompt();
		TextView timer = (TextView) prompt.findViewById(R.id.wait_timer);
		int before = attempts;
		prompt.findViewById(R.id.reconnect_button).performClick();
		assertEquals(before + 1, attempts);

		List<String> shown = new ArrayList<String>();
		// Polls at most 120 times at 100 ms, which caps the wait at 12 s, and records each new
		// non-empty timer text.
		for (int i = 0; i < 120 && prompt.isShowing(); i++) {
			letThreadsRun(100);
			String t = timer.getText().toString();
			if (!t.isEmpty() && (shown.isEmpty() || !t.equals(shown.get(shown.size() - 1))))
				shown.add(t);
		}
		// The prompt counts down from 05 to 00 and then closes itself.
		assertEquals(Arrays.asList("05", "04", "03", "02", "01", "00"), shown);
		assertFalse(prompt.isShowing());
	}

	@Test
	public void reconnectPromptReconnectsAndClosesWhenTheDeviceComesBackByItself() throws Exception {
		connect();
		BluetoothGattCallback link = loseTheDevice();
		ReconnectDialog prompt = showPrompt();
		letThreadsRun(1500);
		// While the device stays away, the prompt stays up.
		assertTrue(prompt.isShowing());

		comeBack(link);
		int connected = broadcasts("ACTION_GATT_CONNECTED");
		letThreadsRun(1500);
		assertFalse(prompt.isShowing());
		// The prompt reconnects by itself within 1.5 s, which adds one connected broadcast after
		// the device's own, and then closes.
		assertEquals(connected + 1, broadcasts("ACTION_GATT_CONNECTED"));
	}

	@Test
	public void reconnectPromptClosesOnceTheTappedReconnectionSucceedsAndTicksOnlyWhileShown() throws Exception {
		connect();
		BluetoothGattCallback link = loseTheDevice();
		ReconnectDialog prompt = showPrompt();
		prompt.findViewById(R.id.reconnect_button).performClick();
		letThreadsRun(1500);
		comeBack(link);
		letThreadsRun(1500);
		assertFalse(prompt.isShowing());

		// a prompt closed by the user does nothing when the device comes back, until shown again
		link = loseTheDevice();
		prompt = showPrompt();
		// A cancelled prompt makes no attempt when the device returns; showing it again resumes
		// its work and closes it after one reconnection.
		prompt.cancel();
		comeBack(link);
		int connected = broadcasts("ACTION_GATT_CONNECTED");
		letThreadsRun(1500);
		assertEquals(connected, broadcasts("ACTION_GATT_CONNECTED"));
		prompt.show();
		letThreadsRun(1500);
		assertFalse(prompt.isShowing());
		assertEquals(connected + 1, broadcasts("ACTION_GATT_CONNECTED"));
	}
}
