/*
 * Runs the main control screen for a Bluetooth LE stimulation and massage device. It binds
 * BluetoothService, connects to the address from the launch Intent, and once services are
 * discovered keeps the characteristic that SendCmd writes text commands to. Four radio buttons
 * pick a parent mode (mCurrentItem 0–3), which swaps the layout in menu_container and rewires the
 * EMS sliders or massage indicators. One popup serves as both sub-mode menu and guide menu, told
 * apart by Memu_Select. A background UIThread ticks into mHandler, which stops work when the timer
 * expires and resends a command issued before the characteristic was known.
 */
package com.vellavex.smartbreastcare;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavex.bluetoothservice.BluetoothService;
import com.vellavex.dragprogress.AsyncTimerTask;
import com.vellavex.dragprogress.DragProgress;
import com.vellavex.proindicator.ProIndicator;

import java.util.List;

@SuppressLint("NewApi")
public class MainTaskUI extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Used as the Intent extra key that carries the tapped guide entry's text to ProductGuideUI.
	 */
	public static String GUIDETITLE = "Guide's Title";
	/**
	 * True while a work session runs; onCheckedChanged refuses parent-mode changes while it is
	 * set, and the stop button, the disconnect broadcast and timer expiry clear it.
	 */
	public static Boolean ControlState = false;
	// 与下位机通信UUID
	public static String CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * These strings are compared with UUID.toString output in displayGattServices, which is
	 * lowercase, so they must stay lowercase to match; they are also handed to the service through
	 * setUUIDs.
	 */
	public static String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String COMM_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String BATT_LEVEL_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
	/**
	 * Written only by mGattUpdateReceiver on the connected and disconnected broadcasts; the
	 * start/stop button starts or stops work only while it is true.
	 */
	public static boolean ConnectFlag = false;
	/**
	 * Copy of ControlState taken on each start/stop toggle and just before a disconnect clears
	 * ControlState, so the run state before a link drop is still known.
	 */
	public static boolean LastControlState = false;
	protected BluetoothService mBluetoothLeService;

	// 刷新UI 消息标志
	protected int REFRESH_UI = 0x00f1;
	// 工作时间默认设置为10分钟
	protected int DefaultWorkTime = 10 * 60;
	/**
	 * Tick length in ms: UIThread sleeps this long between REFRESH_UI messages, and it is the
	 * first argument passed to AsyncTimerTask.execute.
	 */
	protected int Unit_Time = 200;

	/*
	 * Left:EMS Level,Right:EMS Level,Left:Massage Level,Right:Massage Level
	 * Start:ItemMode: $CurrentMode: $LeftEMSLevel: $RightEMSLevel:
	 * $LeftMassage: $RightMassage: $TurnOffAll
	 */
	private String CommondStr;// 存储通信命令字符串

	// UI 控件声明 开始
	private ImageButton introduce_memu;
	/**
	 * One PopupWindow and its seven TextViews back both the sub-mode menu and the guide menu;
	 * init_Mode_Menu and init_Introduce_Menu rewrite the texts and visibility each time it opens.
	 */
	private PopupWindow popupWindow;
	private View mPopupWindowView;
	private TextView mode2_1;
	private TextView mode2_2;
	private TextView mode2_3;
	private TextView mode2_4;
	private TextView mode2_5;
	private TextView mode2_6;
	private TextView mode2_7;
	private RadioGroup mode_group;
	// 控制开始 停止 按钮
	private ImageButton controlstate;
	private ImageView mode_finger;
	// 模式布局容器
	private RelativeLayout menu_container;
	// 自定义View显示控件
	private View mRootView;
	private Context mainContext;
	// 自定义时间显示进度条
	private DragProgress WorkTimerProgress;
	// 显示时间
	private TextView Time_Disp;
	// 自定义时间任务
	private AsyncTimerTask WorkTimerTask;
	// 左右指针图片
	private ImageView left_pointer;
	private ImageView right_pointer;

	// 调节左右EMS强度
	private DragProgress left_level;
	private DragProgress right_level;
	// 标题UI
	private TextView mTitle;
	private TextView mode_menu;

	/**
	 * Shows the chosen sub-mode name, coloured from Menu_Item_Colors by mCurrentMode; hidden for
	 * parent modes 0 and 3.
	 */
	private TextView current_mode;
	private TextView max_time;
	private ImageView object_icon;
	private ImageView switch_back_icon;
	/**
	 * Tapping it flips parent mode 2 between its EMS slider page and its massage page; made
	 * visible only by Mode_Three_Init and Mode_SetUp.
	 */
	private LinearLayout switch_setting;
	private TextView switch_title;
	private ImageView switch_forward_icon;
	// UI 控件声明 结束

	// Intent Data
	private String mDeviceName;
	private String mDeviceAddress;

	// 切换设置页面状态
	private Boolean Return_Status = false;

	// 透传特征
	private BluetoothGattCharacteristic gatt_communite;
	private BluetoothGattCharacteristic gatt_battlevel;

	// 父模式选择标记
	private int mCurrentItem;
	// 子模式选择标记
	private int mCurrentMode;
	// 选择菜单标识
	private int Memu_Select;

	// 左右EMS输出强度 0-3
	private int LeftEMSPowerLevel;
	private int RightEMSPowerLevel;

	// 左右按摩输出强度 0-10
	private int LeftMassageLevel;
	private int RightMassageLevel;

	private Thread mUIThread;
	private Handler mHandler;

	/**
	 * Set by SendCmd when no characteristic is known yet; the handler tick writes CommondStr and
	 * clears it once gatt_communite is found.
	 */
	private boolean sendRequest;
	/**
	 * Set only by the rebind guide entry so that onDestroy neither disables the adapter nor ends
	 * the process.
	 */
	private boolean rebound = false;
	// 子模式状态提示颜色
	private int[] Menu_Item_Colors = { -978507, -12272839, -41155,
			-5898034, -11286811, -16343625, -60044 };

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Runs asynchronously after bindService, so mBluetoothLeService stays null until here;
			// if initialize returns false no connect is attempted.
			mBluetoothLeService = ((BluetoothService.LocalBinder) service)
					.getService();
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.connect(mDeviceAddress);
				//设置特定UUID
				mBluetoothLeService.setUUIDs(CLIENT_CONFIG, SERVICE_UUID,
						COMM_UUID, BATT_LEVEL_UUID);
				System.out.println("当前蓝牙设备连接态:" + ConnectFlag);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Registered once in onCreate and unregistered in ExitProgram; it matches the service's
	 * broadcasts by plain action strings.
	 */
	public BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_GATT_CONNECTED".equals(action)) {
				ConnectFlag = true;

			} else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				ConnectFlag = false;
				// 记录上次断开之前的工作状态
				LastControlState = ControlState;
				ControlState=false;
				// This also sends "$TurnOffAll" through SendCmd, which writes at once if
				// gatt_communite is still held and otherwise marks it pending.
				StopWorkProgress(ControlState);
				ShowConnectDialog();

			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Discovery is where gatt_communite gets filled in, which lets pending commands go
				// out on the next tick.
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());
			} else if ("ACTION_DATA_AVAILABLE".equals(action)) {
			}
		}
	};

	// 加载UI布局
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keeps the screen on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before TextMode is set to mode2_1 further down, because initPopupWindow, called
		// from here, creates the mode2_* views.
		setActionBar();// 自定义title

		setContentView(R.layout.main_content);// 主页面布局

		mainContext = this;
		// 获取 蓝牙设备名与地址
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(DeviceScanUI.EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(DeviceScanUI.EXTRAS_DEVICE_ADDRESS);

		// 绑定BLE
		Intent gattServiceIntent = new Intent(this, BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection arrives later in
		// mServiceConnection.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothService.makeGattUpdateIntentFilter());

		// mCurrentItem is still 0 here, so the nursing layout is inflated as the first page.
		mRootView = getFrameRootView();
		menu_container = (RelativeLayout) findViewById(R.id.menu_container);
		menu_container.addView(mRootView);

		// 共同 控件
		current_mode = (TextView) findViewById(R.id.current_mode);
		Time_Disp = (TextView) findViewById(R.id.time_disp);

		WorkTimerProgress = (DragProgress) findViewById(R.id.worktimerprogress);
		// The time slider has steps 0–6 of five minutes each: the default 600 s gives 600 / 60 / 5
		// = 2, and step 6 maps to 6 × 5 × 60 = 1800 s in the listener.
		WorkTimerProgress.setMaxValue(6);
		// 时间进度条监听
		WorkTimerProgress
				.setOnButtonPressedListener(new mOnWorkTimerButtonPresedListener());
		WorkTimerProgress.setProgress(DefaultWorkTime / 60 / 5);

		// 启动计时
		WorkTimerTask = new AsyncTimerTask(Time_Disp);
		// Starts the timer task that drives Time_Disp, with the tick length and the default 600 s
		// work time.
		WorkTimerTask.execute(Unit_Time, DefaultWorkTime);

		mode_group = (RadioGroup) findViewById(R.id.mode_group);
		mode_group.setOnCheckedChangeListener(this);
		controlstate = (ImageButton) findViewById(R.id.control_state);
		controlstate.setOnClickListener(this);

		switch_setting = (LinearLayout) findViewById(R.id.switch_setting);
		switch_back_icon = (ImageView) findViewById(R.id.switch_back_icon);
		object_icon = (ImageView) findViewById(R.id.object_icon);
		switch_title = (TextView) findViewById(R.id.switch_title);
		switch_forward_icon = (ImageView) findViewById(R.id.switch_forward_icon);
		switch_setting.setOnClickListener(this);

		// 默认选中模式1
		mCurrentItem = 0;
		TextMode = mode2_1;
		Return_Status = false;
		mode_group.check(R.id.mode_one);// 对应onCheckedChanged――>UpdateCurrentUI

		// The connect dialog is shown on every launch, whatever ConnectFlag holds.
		ShowConnectDialog();
		// 检测是否超时，补发命令
		CheckTimeOutProcess();

	}

	/**
	 * Resets all four output levels to 1 and recolours the mode label; UpdateCurrentUI sets
	 * mCurrentMode to 0 first, so the first colour is used.
	 */
	private void ResumeDefaultValue() {
		current_mode.setTextColor(Menu_Item_Colors[mCurrentMode]);
		LeftEMSPowerLevel = 1;
		RightEMSPowerLevel = 1;
		LeftMassageLevel = 1;
		RightMassageLevel = 1;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped until onServiceConnected has run; after that every resume asks the service to
		// connect again.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connect(mDeviceAddress);

		}
	}

	@Override
	protected void onDestroy() {
		// ExitProgram sends "$TurnOffAll" before disconnecting, so the stop command is issued
		// while the link is still up.
		ExitProgram();
		// 停止检测线程，解除服务绑定
		mUIThread.interrupt();
		unbindService(mServiceConnection);
		// Only the rebind path leaves rebound true; otherwise the adapter is disabled and
		// System.exit ends the process, so super.onDestroy is reached only after a rebind.
		if (rebound) {
			rebound = false;
		} else {
			DeviceScanUI.mBluetoothAdapter.disable();
			System.exit(0);
		}
		super.onDestroy();
	}

	private void ExitProgram() {
		SendCmd("$TurnOffAll");// 停止所有输出

		// 断开连接
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService = null;
		}

		// 注销广播
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
	}

	/**
	 * Installs the custom action bar view; its buttons and title are then found through the
	 * activity's findViewById, which searches the whole window, action bar included.
	 */
	private void setActionBar() {
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.custom_actionbar, null);
		ActionBar scanbar = this.getActionBar();
		scanbar.setDisplayShowHomeEnabled(false);
		scanbar.setDisplayUseLogoEnabled(false);
		scanbar.setDisplayShowTitleEnabled(false);
		scanbar.setCustomView(customNav);
		scanbar.setDisplayShowCustomEnabled(true);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.INVISIBLE);

		ImageButton btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_home.setVisibility(View.GONE);

		mTitle = (TextView) findViewById(R.id.app_title);
		mTitle.setText(R.string.mode1);

		mode_menu = (TextView) findViewById(R.id.mode_menu);
		mode_menu.setOnClickListener(this);

		// 介绍菜单
		introduce_memu = (ImageButton) findViewById(R.id.introduce_memu);
		introduce_memu.setVisibility(View.VISIBLE);
		introduce_memu.setOnClickListener(this);

		initPopupWindow();
	}

	private void initPopupWindow() {

		// 加载弹出菜单布局
		mPopupWindowView = LayoutInflater.from(this).inflate(
				R.layout.popupwindowmenu, null);
		// 创建PopupWindow实例
		popupWindow = new PopupWindow(mPopupWindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置能够点击
		popupWindow.setFocusable(true);
		// 设置点击范围在整个屏幕
		popupWindow.setOutsideTouchable(true);

		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// 刷新状态
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		// Looked up on mPopupWindowView, not the activity, because the popup content is not part
		// of the activity's view tree; all seven share this activity's onClick.
		mode2_1 = (TextView) mPopupWindowView.findViewById(R.id.mode2_1);
		mode2_1.setOnClickListener(this);
		mode2_2 = (TextView) mPopupWindowView.findViewById(R.id.mode2_2);
		mode2_2.setOnClickListener(this);
		mode2_3 = (TextView) mPopupWindowView.findViewById(R.id.mode2_3);
		mode2_3.setOnClickListener(this);
		mode2_4 = (TextView) mPopupWindowView.findViewById(R.id.mode2_4);
		mode2_4.setOnClickListener(this);
		mode2_5 = (TextView) mPopupWindowView.findViewById(R.id.mode2_5);
		mode2_5.setOnClickListener(this);
		mode2_6 = (TextView) mPopupWindowView.findViewById(R.id.mode2_6);
		mode2_6.setOnClickListener(this);
		mode2_7 = (TextView) mPopupWindowView.findViewById(R.id.mode2_7);
		mode2_7.setOnClickListener(this);
	}

	// 当前选中的子模式菜单项
	private TextView TextMode;

	// 是否标记为预产品参数
	private boolean PREPRODUCTURE = true;

	/**
	 * Memu_Select 2 makes onClick treat item taps as sub-mode picks. Parent mode 1 loads the
	 * mode2_* texts, mode 2 loads the mode3_* texts, and any other value leaves the previous
	 * texts. Items 6 and 7 are made visible again after the guide menu may have hidden them.
	 */
	private void init_Mode_Menu() {
		// 模式菜单
		Memu_Select = 2;
		switch (mCurrentItem) {
		case 1:
			mode2_1.setText(R.string.mode2_1);
			mode2_2.setText(R.string.mode2_2);
			mode2_3.setText(R.string.mode2_3);
			mode2_4.setText(R.string.mode2_4);
			mode2_5.setText(R.string.mode2_5);
			mode2_6.setText(R.string.mode2_6);
			mode2_7.setText(R.string.mode2_7);
			mode2_6.setVisibility(View.VISIBLE);
			mode2_7.setVisibility(View.VISIBLE);
			break;
		case 2:
			mode2_1.setText(R.string.mode3_1);
			mode2_2.setText(R.string.mode3_2);
			mode2_3.setText(R.string.mode3_3);
			mode2_4.setText(R.string.mode3_4);
			mode2_5.setText(R.string.mode3_5);
			mode2_6.setText(R.string.mode3_6);
			mode2_7.setText(R.string.mode3_7);

			mode2_6.setVisibility(View.VISIBLE);
			mode2_7.setVisibility(View.VISIBLE);
			break;
		default:

			break;
		}
	}

	/**
	 * Memu_Select 1 makes onClick treat taps as guide entries; the sixth item becomes the rebind
	 * entry while PREPRODUCTURE is set, and the seventh is always hidden.
	 */
	private void init_Introduce_Menu() {

		// 简介菜单
		Memu_Select = 1;
		mode2_1.setText(R.string.introduce_1);
		mode2_2.setText(R.string.introduce_2);
		mode2_3.setText(R.string.introduce_3);
		mode2_4.setText(R.string.introduce_4);
		mode2_5.setText(R.string.introduce_5);
		if (PREPRODUCTURE)
			mode2_6.setText(R.string.reband);
		else
			mode2_6.setVisibility(View.GONE);
		mode2_7.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mode_menu:// 模式二、三显示
			// The popup is shown before its texts are filled. Closing it with the same button
			// resets Memu_Select to 0; closing it by an outside touch leaves the value as it was.
			if (!popupWindow.isShowing()) {
				showModeMemu(mode_menu);
				init_Mode_Menu();
			} else {
				popupWindow.dismiss();
				Memu_Select = 0;
			}
			break;

		case R.id.introduce_memu:// 简介显示
			if (!popupWindow.isShowing()) {
				showIntroduceMemu(introduce_memu);
				init_Introduce_Menu();
			} else {
				popupWindow.dismiss();
				Memu_Select = 0;
			}
			break;

		case R.id.control_state:
			// Both flags flip before the connection check, so when ConnectFlag is false only the
			// dialog is shown and the flipped flags stay as they are.
			ControlState = !ControlState;
			LastControlState=ControlState;
			if (ConnectFlag) {
				if (ControlState) {
					StartWorkProgress(ControlState);
				} else {
					StopWorkProgress(ControlState);
				}
			} else {
				ShowConnectDialog();
			}

			break;

		case R.id.switch_setting:
			// Return_Status starts false after UpdateCurrentUI, so for parent mode 2 the first tap
			// calls Mode_SetUp, which loads the massage page and resends the mode; the next tap
			// reinflates the EMS page and rewires its sliders.
			if (Return_Status) {
				// 移除全部子视图
				menu_container.removeAllViews();

				// 切换至EMS设置页面
				mRootView = View.inflate(mainContext,
						R.layout.combin_mode_main, null);
				menu_container.addView(mRootView);

				switch_back_icon.setBackgroundResource(R.drawable.backward);
				switch_back_icon.setVisibility(View.GONE);
				object_icon.setBackgroundResource(R.drawable.massage_icon);
				switch_title.setText(R.string.mode2);
				switch_forward_icon.setBackgroundResource(R.drawable.forward);
				switch_forward_icon.setVisibility(View.VISIBLE);
				InitEMSSetUP();
			} else {
				// 切换至控制页面
				Mode_SetUp(TextMode);
			}
			Return_Status = !Return_Status;

			break;

		case R.id.mode2_1:
			// 判断是 介绍项还是 模式项
			if (Memu_Select == 1) {
				// 跳转至简要说明三级界面
				Intent guide = new Intent(this, ProductGuideUI.class);
				guide.putExtra(GUIDETITLE, mode2_1.getText());
				startActivity(guide);
			} else if (Memu_Select == 2) {
				// Sub-mode indices run 0–6, matching both the seven Menu_Item_Colors entries and
				// the number sent as "$CurrentMode:n".
				mCurrentMode = 0;
				TextMode = mode2_1;
				Mode_SetUp(mode2_1);
			}
			popupWindow.dismiss();
			break;

		case R.id.mode2_2:

			if (Memu_Select == 1) {
				// 跳转至简要说明三级界面
				Intent guide = new Intent(this, ProductGuideUI.class);
				guide.putExtra(GUIDETITLE, mode2_2.getText());
				startActivity(guide);
			} else if (Memu_Select == 2) {
				mCurrentMode = 1;
				TextMode = mode2_2;
				Mode_SetUp(mode2_2);
			}
			popupWindow.dismiss();
			break;

		case R.id.mode2_3:
			if (Memu_Select == 1) {
				// 跳转至简要说明三级界面
				Intent guide = new Intent(this, ProductGuideUI.class);
				guide.putExtra(GUIDETITLE, mode2_3.getText());
				startActivity(guide);
			} else if (Memu_Select == 2) {
				mCurrentMode = 2;
				TextMode = mode2_3;
				Mode_SetUp(mode2_3);
			}
			popupWindow.dismiss();
			break;

		case R.id.mode2_4:
			if (Memu_Select == 1) {
				// 跳转至简要说明三级界面
				Intent guide = new Intent(this, ProductGuideUI.class);
				guide.putExtra(GUIDETITLE, mode2_4.getText());
				startActivity(guide);
			} else if (Memu_Select == 2) {
				mCurrentMode = 3;
				TextMode = mode2_4;
				Mode_SetUp(mode2_4);
			}
			popupWindow.dismiss();
			break;

		case R.id.mode2_5:
			if (Memu_Select == 1) {
				// The fifth guide entry opens no screen; it only shows a toast.
				Toast.makeText(mainContext, "暂无内容，后期更新 ", Toast.LENGTH_SHORT)
						.show();
			} else if (Memu_Select == 2) {
				mCurrentMode = 4;
				TextMode = mode2_5;
				Mode_SetUp(mode2_5);
			}
			popupWindow.dismiss();
			break;

		case R.id.mode2_6:
			if (Memu_Select == 1) {
				// Rebind: stops work, cancels the timer task, stores empty strings under the
				// cached device name and address keys, opens DeviceScanUI and finishes; onDestroy
				// then sees rebound and keeps the process alive.
				if (PREPRODUCTURE) {
					// 置位 rebound标记，销毁时不退出程序
					rebound = true;
					// 停止工作
					LastControlState = ControlState = false;
					StopWorkProgress(ControlState);

					// 关闭当前定时器任务
					WorkTimerTask.CancelTask(true);
					// 清除设备连接缓冲
					CacheUtils.setValue(MainTaskUI.this, DeviceScanUI.EXTRAS_DEVICE_NAME, "");
					CacheUtils.setValue(MainTaskUI.this, DeviceScanUI.EXTRAS_DEVICE_ADDRESS, "");
					// 跳转更新连接界面
					Intent intent = new Intent(this, DeviceScanUI.class);
					startActivity(intent);
					finish();
				}
			} else if (Memu_Select == 2) {
				mCurrentMode = 5;
				TextMode = mode2_6;
				Mode_SetUp(mode2_6);
			}

			popupWindow.dismiss();
			break;

		case R.id.mode2_7:
			// The guide menu always hides the seventh item, so only the mode menu reaches this
			// branch.
			if (Memu_Select == 2) {
				mCurrentMode = 6;
				TextMode = mode2_7;
				Mode_SetUp(mode2_7);
			}
			popupWindow.dismiss();

			break;
		default:
			break;

		}
	}

	/**
	 * Sends "$CurrentMode:n" first, then updates the page. For parent mode 1 it swaps the pointer
	 * images, e.g. mCurrentMode 3 sends "$CurrentMode:3" and shows left_mode4/right_mode4. For
	 * parent mode 2 it replaces the page with level_setting. The label changes only for menu picks
	 * (Memu_Select 2), so switch_setting taps keep it. InitSetupUI runs last because it finds its
	 * indicators in whatever layout is now shown.
	 */
	private void Mode_SetUp(TextView mode) {
		SendCmd("$CurrentMode:" + mCurrentMode);// 选择模式Mode代号
		if (mCurrentItem == 1) {
			if (mCurrentMode == 0) {
				// left_pointer and right_pointer are assigned in UpdateCurrentUI when parent mode
				// 1 is loaded.
				left_pointer.setImageResource(R.drawable.left_mode1);
				right_pointer.setImageResource(R.drawable.right_mode1);
			} else if (mCurrentMode == 1) {
				left_pointer.setImageResource(R.drawable.left_mode2);
				right_pointer.setImageResource(R.drawable.right_mode2);
			} else if (mCurrentMode == 2) {
				left_pointer.setImageResource(R.drawable.left_mode3);
				right_pointer.setImageResource(R.drawable.right_mode3);
			} else if (mCurrentMode == 3) {
				left_pointer.setImageResource(R.drawable.left_mode4);
				right_pointer.setImageResource(R.drawable.right_mode4);
			} else if (mCurrentMode == 4) {
				left_pointer.setImageResource(R.drawable.left_mode5);
				right_pointer.setImageResource(R.drawable.right_mode5);
			} else if (mCurrentMode == 5) {
				left_pointer.setImageResource(R.drawable.left_mode6);
				right_pointer.setImageResource(R.drawable.right_mode6);
			} else if (mCurrentMode == 6) {
				left_pointer.setImageResource(R.drawable.left_mode7);
				right_pointer.setImageResource(R.drawable.right_mode7);
			}
		} else if (mCurrentItem == 2) {
			// The EMS page is removed before the massage layout is added, so findViewById in
			// InitSetupUI finds that layout's indicators.
			menu_container.removeAllViews();
			mRootView = View.inflate(mainContext, R.layout.level_setting, null);
			menu_container.addView(mRootView);

			switch_setting.setVisibility(View.VISIBLE);
			switch_back_icon.setBackgroundResource(R.drawable.backward);
			switch_back_icon.setVisibility(View.VISIBLE);
			object_icon.setBackgroundResource(R.drawable.ems_icon);
			switch_title.setText(R.string.mode1);
			switch_forward_icon.setBackgroundResource(R.drawable.forward);
			switch_forward_icon.setVisibility(View.GONE);

		}
		// 调用主页面更新显示接口
		if (Memu_Select == 2) {
			// 设置当前模式文字颜色
			current_mode.setTextColor(Menu_Item_Colors[mCurrentMode]);
			current_mode.setText(mode.getText());
		}
		// 重新初始化按摩强度设置
		InitSetupUI();

	}

	/**
	 * The x offset is the anchor's screen x minus the display width, a negative value; the y
	 * offset is 25 px below the anchor.
	 */
	public void showModeMemu(View parent) {

		int[] location = new int[2];
		// 获取控件在屏幕中的位置
		parent.getLocationOnScreen(location);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();

		popupWindow.showAsDropDown(parent, location[0] - width, 25);

	}

	/**
	 * Same placement as showModeMemu, anchored on the guide button instead.
	 */
	public void showIntroduceMemu(View parent) {

		int[] location = new int[2];
		// 获取控件在屏幕中的位置
		parent.getLocationOnScreen(location);
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();

		popupWindow.showAsDropDown(parent, location[0] - width, 25);

	}

	// RadioButton选择变化--刷新对应UI
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// 工作中禁止切换模式，恢复原选中项
		if (ControlState) {

			// Re-checks the current parent mode's button. check fires this listener again, but
			// ControlState is still true, so it only re-checks and no layout or command changes.
			if (mCurrentItem == 0) {
				mode_group.check(R.id.mode_one);
			} else if (mCurrentItem == 1) {
				mode_group.check(R.id.mode_two);

			} else if (mCurrentItem == 2) {
				mode_group.check(R.id.mode_three);

			} else if (mCurrentItem == 3) {
				mode_group.check(R.id.mode_four);

			}

		} else {
			// Each Mode_*_Init sets mCurrentItem before UpdateCurrentUI reads it to choose the
			// layout.
			switch (checkedId) {

			case R.id.mode_one:
				Mode_One_Init();
				break;
			case R.id.mode_two:
				Mode_Two_Init();
				break;
			case R.id.mode_three:

				Mode_Three_Init();
				break;

			case R.id.mode_four:
				Mode_Four_Init();
				break;

			default:
				break;
			}

			UpdateCurrentUI();
		}
	}

	// 根据父选择模式更新所有UI
	private void UpdateCurrentUI() {

		// Any parent-mode change starts from sub-mode 0, no open menu and the first page of the
		// switch bar.
		mCurrentMode = 0;
		Memu_Select = 0;
		// 新页面是 EMS 页，切换栏从头开始
		Return_Status = false;
		menu_container.removeAllViews();

		mRootView = getFrameRootView();
		menu_container.addView(mRootView);

		// Returns the slider to step 2 and the timer to the default 600 s.
		WorkTimerProgress.setProgress(DefaultWorkTime / 60 / 5);
		// 设置时间恢复默认值
		WorkTimerTask.SetWorkTime(DefaultWorkTime);
		// 恢复默认EMS按摩强度
		ResumeDefaultValue();

		// Parent mode 1 shows only massage controls; modes 0, 2 and 3 start on the EMS sliders.
		if (mCurrentItem != 1) {
			// 加载设置EMS强度
			InitEMSSetUP();

		} else {
			// 第二类模式中 加载左右指针
			left_pointer = (ImageView) findViewById(R.id.left_pointer);
			right_pointer = (ImageView) findViewById(R.id.right_pointer);

			// 加载设置按摩强度
			InitSetupUI();

		}
	}

	private void InitEMSSetUP() {
		// Finds the sliders in the page now shown and sets them to the 0–3 range at the stored
		// levels, so a page rebuild keeps the levels last chosen.
		mode_finger = (ImageView) findViewById(R.id.mode_finger);
		// 添加多级强度控制滑动条

		left_level = (DragProgress) findViewById(R.id.left_level);
		left_level
				.setOnButtonPressedListener(new mOnLeftLevelButtonPressedListener());
		left_level.setMaxValue(3);
		left_level.setProgress(LeftEMSPowerLevel);

		// The chest layout for parent mode 3 gets only the left slider wired.
		if (mCurrentItem != 3) {
			right_level = (DragProgress) findViewById(R.id.right_level);
			right_level
					.setOnButtonPressedListener(new mOnRightLevelButtonPressedListener());
			right_level.setMaxValue(3);
			right_level.setProgress(RightEMSPowerLevel);
		}
	}

	/**
	 * Parent mode 0 has no sub-modes, so the menu button, the switch bar and the mode label are
	 * hidden.
	 */
	private void Mode_One_Init() {
		mCurrentItem = 0;
		mTitle.setText(R.string.mode1);
		mode_menu.setVisibility(View.INVISIBLE);
		switch_setting.setVisibility(View.INVISIBLE);
		current_mode.setVisibility(View.INVISIBLE);

	}

	/**
	 * The label starts at the first sub-mode name, matching the mCurrentMode reset in
	 * UpdateCurrentUI.
	 */
	private void Mode_Two_Init() {
		mCurrentItem = 1;
		mTitle.setText(R.string.mode2);
		mode_menu.setVisibility(View.VISIBLE);
		switch_setting.setVisibility(View.INVISIBLE);
		current_mode.setVisibility(View.VISIBLE);
		current_mode.setText(R.string.mode2_1);

	}

	/**
	 * Like mode 1, but the switch bar is shown because this mode has both an EMS page and a
	 * massage page.
	 */
	private void Mode_Three_Init() {
		mCurrentItem = 2;
		mTitle.setText(R.string.mode3);
		mode_menu.setVisibility(View.VISIBLE);
		switch_setting.setVisibility(View.VISIBLE);
		current_mode.setVisibility(View.VISIBLE);
		current_mode.setText(R.string.mode3_1);

	}

	private void Mode_Four_Init() {
		mCurrentItem = 3;
		mTitle.setText(R.string.mode4);
		mode_menu.setVisibility(View.INVISIBLE);
		switch_setting.setVisibility(View.INVISIBLE);
		current_mode.setVisibility(View.INVISIBLE);

	}

	/**
	 * Maps mCurrentItem to a layout: 0 nursing, 1 level_setting, 2 combin_mode_main, 3 chest; any
	 * other value returns null. Every assignment in this class sets 0–3.
	 */
	private View getFrameRootView() {
		View view = null;
		// 根据不同的位置，加载不同的ui
		switch (mCurrentItem) {
		case 0:
			view = View.inflate(mainContext, R.layout.nursing_mode_main, null);
			break;
		case 1:
			view = View.inflate(mainContext, R.layout.level_setting, null);
			break;
		case 2:
			view = View.inflate(mainContext, R.layout.combin_mode_main, null);
			break;

		case 3:
			view = View
					.inflate(mainContext, R.layout.chest_mode_main, null);
			break;

		default:
			break;
		}

		return view;

	}

	/**
	 * 定时检测工作是否超时，并补发未发送的命令
	 */
	public void CheckTimeOutProcess() {

		// The thread is created first but started only after mHandler is assigned, because run()
		// posts to mHandler.
		mUIThread = new UIThread();

		// Created on the main thread in onCreate, so the no-argument Handler binds to the main
		// Looper and handleMessage may touch views and the timer task.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == REFRESH_UI) {
					// On timer expiry it stops work, sending "$TurnOffAll", and resets the flag so
					// this runs once per expiry.
					if (WorkTimerTask.isWorkTimerOut()) {
						ControlState = false;
						StopWorkProgress(ControlState);
						WorkTimerTask.ResetWorkTimerOut();
					}

					// Resends the last command once the characteristic is known; clearing
					// sendRequest keeps it from being written twice.
					if (gatt_communite != null && sendRequest) {
						gatt_communite.setValue(CommondStr);
						mBluetoothLeService.writeCharacteristic(gatt_communite);
						sendRequest = false;
					}
				}
				super.handleMessage(msg);
			}
		};
		mUIThread.start();

	}

	/**
	 * Scans only the service matching SERVICE_UUID and keeps its two characteristics. If that
	 * service is absent, gatt_communite stays null and SendCmd keeps marking commands as pending.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().toString()
					.equals(SERVICE_UUID)) {
				// 获取服务用于保存特征列表
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();

				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

					// 获取特征值id
					String uuid = gattCharacteristic.getUuid().toString();
					if (uuid.equals(COMM_UUID)) {
						gatt_communite = gattCharacteristic;
					} else if (uuid.equals(BATT_LEVEL_UUID)) {
						gatt_battlevel = gattCharacteristic;
					}
				}

			}
		}

	}

	private void ShowConnectDialog() {

		// A new dialog is built on each call, placed at the top of the window and moved 100 px
		// down.
		StartConnectDialog dialog = new StartConnectDialog(this,
				R.style.CustomDialog);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 把属性设置给窗体
		dialogWindow.setGravity(Gravity.TOP);// 对齐方式
		lp.y = 100; // 新位置Y坐标
		dialogWindow.setAttributes(lp);
		dialog.show();// 显示对话框
	}

	// 重新连接设备（广播只在onCreate注册一次，重复注册会使每个广播处理多次）
	public void ReconnectionDevice() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connect(mDeviceAddress);

		}
	}

	/**
	 * CommondStr always takes the new command. Each later call overwrites it, so while no
	 * characteristic is known only the most recent command is resent by the handler tick.
	 */
	public void SendCmd(String string) {

		CommondStr = string;
		if (gatt_communite != null) {
			gatt_communite.setValue(string);
			mBluetoothLeService.writeCharacteristic(gatt_communite);
		} else {
			sendRequest = true;
		}
	}

	/**
	 * Starts the timer, shows the pause image, locks the time slider and sends the packed start
	 * command.
	 */
	public void StartWorkProgress(Boolean Status) {
		WorkTimerTask.StartWorkTimer(Status);

		controlstate.setImageResource(R.drawable.pausebutton);
		WorkTimerProgress.setAdjustable(false);// 禁止拖动

		// Each pair is packed as high × 256 + low. For example, mode item 1 and sub-mode 3 give
		// 259, EMS left 2 and right 1 give 513, and both massage levels at 1 give 257, sending
		// "$Start:259,513,257".
		int ItemMode = mCurrentItem * 256 + mCurrentMode;
		int LeftRightEMS = LeftEMSPowerLevel * 256 + RightEMSPowerLevel;
		int LeftRightMassage = LeftMassageLevel * 256 + RightMassageLevel;
		SendCmd("$Start:" + ItemMode + "," + LeftRightEMS + ","
				+ LeftRightMassage);// 选择模式Mode代号 左右EMS强度 左右Massage强度
	}

	/**
	 * Callers pass false, which goes to StartWorkTimer; the time slider is unlocked again and
	 * "$TurnOffAll" is sent.
	 */
	public void StopWorkProgress(Boolean Status) {
		WorkTimerTask.StartWorkTimer(Status);
		controlstate.setImageResource(R.drawable.startbutton);
		WorkTimerProgress.setAdjustable(true);// 设置允许拖动
		SendCmd("$TurnOffAll");// 停止所有输出
	}

	// 工作时间调节监听
	private class mOnWorkTimerButtonPresedListener implements
			DragProgress.OnButtonPressedListener {
		/**
		 * The work time changes only while the timer is not running; step n becomes n × 300 s,
		 * e.g. 4 gives 1200 s.
		 */
		@Override
		public void onProgressChanged(DragProgress vBar, int progress) {
			if (!WorkTimerTask.isStartWorkTimer()) {
				WorkTimerTask.SetWorkTime(progress * 5 * 60);
			}

		}

	}

	private class mOnLeftLevelButtonPressedListener implements
			DragProgress.OnButtonPressedListener {
		@Override
		public void onProgressChanged(DragProgress vBar, int progress) {

			// Stored so that StartWorkProgress and later page rebuilds reuse the level; the same
			// value is sent at once as "$LeftEMSLevel:n".
			LeftEMSPowerLevel = progress;
			// 发送输出强度调整指令
			SendCmd("$LeftEMSLevel:" + progress);
		}

	}

	private class mOnRightLevelButtonPressedListener implements
			DragProgress.OnButtonPressedListener {
		@Override
		public void onProgressChanged(DragProgress vBar, int progress) {

			// Same as the left slider, using the right level and "$RightEMSLevel:n".
			RightEMSPowerLevel = progress;
			// 发送输出强度调整指令
			SendCmd("$RightEMSLevel:" + progress);

		}

	}

	/**
	 * Finds both indicators in the current page, so a massage layout must already be in
	 * menu_container. Both use the range 0–10 and start at the stored massage levels.
	 */
	private void InitSetupUI() {
		// 按摩强度初始化

		ProIndicator leftlevel = (ProIndicator) findViewById(R.id.leftlevel);

		leftlevel.setMaxProgress(10);
		leftlevel.setProgress(this.LeftMassageLevel);

		leftlevel.setMoveModle(true);
		leftlevel
				.setOnProIndicatorChangeListener(new ProIndicator.OnProIndicatorChangeListener() {
					@Override
					public void onProgressChanged(ProIndicator vPro,
							int progress) {
						LeftMassageLevel = progress;
						SendCmd("$LeftMassage:" + progress);

						// Each change also shows the sent command text as a toast.
						Toast.makeText(mainContext,
								"$LeftMassage:" + progress, Toast.LENGTH_SHORT)
								.show();
					}

				});

		ProIndicator rightlevel = (ProIndicator) findViewById(R.id.rightlevel);

		rightlevel.setMaxProgress(10);
		rightlevel.setProgress(this.RightMassageLevel);
		rightlevel.setMoveModle(false);
		rightlevel
				.setOnProIndicatorChangeListener(new ProIndicator.OnProIndicatorChangeListener() {
					@Override
					public void onProgressChanged(ProIndicator vPro,
							int progress) {
						// The right level is stored for the packed start command, then sent and
						// shown the same way as the left one.
						RightMassageLevel = progress;
						SendCmd("$RightMassage:" + progress);
						Toast.makeText(mainContext,
								"$RightMassage:" + progress, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}

	/**
	 * Background ticker: every Unit_Time ms posts REFRESH_UI to mHandler, so the timeout check and
	 * resend of a pending command run on the UI thread. The loop ends on interrupt (onDestroy); the
	 * catch sets the flag again, since catching InterruptedException clears it.
	 */
	public class UIThread extends Thread {

		@Override
		public void run() {
			while (!currentThread().isInterrupted()) {
				// A new Message is built on each tick; only its what value, REFRESH_UI, is read by
				// the handler.
				Message msg = new Message();
				msg.what = REFRESH_UI;
				mHandler.sendMessage(msg);

				try {
					sleep(Unit_Time);
				} catch (InterruptedException e) {
					interrupt();
				}
			}
		}
	}

}
