/*
 * Scans for Bluetooth LE devices with one fixed advertised name and then hands the chosen one to
 * MainTaskUI. onResume starts a scan with a fresh list adapter and posts a task that runs one
 * second later. The scan callback adds matching devices to the list on the UI thread. The delayed
 * task then chooses one of three paths. It auto-opens MainTaskUI if the name and address saved by
 * CacheUtils are in the list. Otherwise it lets the user tap a listed device, or it shows hints
 * and a rescan button when nothing matched. The selectDevice flag decides whether onDestroy turns
 * the Bluetooth adapter off.
 */
package com.vellavex.smartbreastcare;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class DeviceScanUI extends Activity implements View.OnClickListener{

	
	// Stops scanning after 1 second.
	private static final long SCAN_PERIOD = 1000;
	
	public static final String KEY_FIRST_BOOT ="is_first_start"; 
	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";   
	
	
	/**
	 * Devices are listed and counted only when their advertised name equals this string exactly.
	 */
	public static final String DEVICE_NAME = "SmartForHealth";
	
	/**
	 * Name and address of the device the user last picked. They are reloaded from CacheUtils at
	 * every scan start, and auto-connect needs both to match.
	 */
	private String device_name;
	private String device_address;
	
	/**
	 * Set just before launching MainTaskUI, so that onDestroy leaves Bluetooth on for the next
	 * screen.
	 */
	public boolean selectDevice;
	private BluetoothDevice yourdevice;

	private ListView devicelist;
	private TextView scan_inform;
	private ProgressBar wait_prog;
	private Button btn_scan;
	private DeviceScanUI mContext;
	
	private static final int REQUEST_ENABLE_BT = 1;
	private Handler mHandler;
	private boolean mScanning;
	
    private ImageButton btn_back;
    private ImageButton btn_home;
    private TextView mTitle;
    private TextView mode_menu;
    private TextView batt_level;
    private ImageButton introduce_memu;
    
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	static BluetoothAdapter mBluetoothAdapter;
	private DeviceListAdapter mLeDeviceListAdapter;
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
	
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				// The list adapter is changed only on the UI thread, where the delayed decision
				// task also reads it.
				runOnUiThread(new Runnable() {
					@Override
						public void run() {
						mLeDeviceListAdapter.notifyDataSetChanged();
						// Devices with any other name, or with no name, are dropped.
						if (DEVICE_NAME.equals(device.getName())) {
							mLeDeviceListAdapter.addDevice(device);
						}else return;					
						}
					});
				}	
		  };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   // Keeps the screen awake while this activity is in the foreground.
		   this.getWindow().setFlags(
		    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
		    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setActionBar();
		
		setContentView(R.layout.scan_device_list);

	    mContext = this;

		scan_inform=(TextView)findViewById(R.id.scan_inform);
		scan_inform.setText(R.string.scanning_devices);
	
		devicelist = (ListView) findViewById(R.id.deviceslist);

		wait_prog=(ProgressBar)findViewById(R.id.wait_prog);
		
		btn_scan=(Button)findViewById(R.id.btn_scan);
		// Hidden while a scan runs; the not-found and pick-a-device paths show it again.
		btn_scan.setVisibility(View.INVISIBLE);
		btn_scan.setOnClickListener(this);
		
		//与Handler关联的Looper对象位于创建时所在的线程
		mHandler = new Handler();
		
		// 判断BLE功能
		if (!getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		}		

		//获取蓝牙适配器对象
		final BluetoothManager bluetoothManager =
			(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 手机没有蓝牙功能
		if (mBluetoothAdapter == null) {
		    Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		    finish();
		    return;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Rescan restores the scanning UI and starts a new scan with a new adapter and a new
		// delayed decision.
		case R.id.btn_scan://刷新设备
			mLeDeviceListAdapter.clear();
			scan_inform.setText(R.string.scanning_devices);
			wait_prog.setVisibility(View.VISIBLE);
			btn_scan.setVisibility(View.INVISIBLE);
			StartScanDevice();
		default:
			break;
		}
	}	
	
	@Override
    protected void onResume() {
        super.onResume();    
        // Each return to the foreground starts a fresh one-second scan.
        StartScanDevice();
  
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// 离开界面时取消未完成的扫描判断并停止扫描，onResume 会重新扫描
		mHandler.removeCallbacksAndMessages(null);
		scanLeDevice(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 选择了设备，这里不关闭蓝牙模块
		if (!selectDevice) {
			// Without BLE or an adapter, onCreate finishes before onResume makes the list adapter.
			if (mLeDeviceListAdapter != null)
				mLeDeviceListAdapter.clear();
			// Turns the Bluetooth adapter off when this screen closes without a device being
			// chosen.
			ExitProgram();
		}		
	}
	
	public void StartScanDevice() {
		
		// The value is re-read here rather than cached, so a device saved by an earlier tap is
		// matched on the next scan.
		this.device_name=CacheUtils.getValue(DeviceScanUI.this,EXTRAS_DEVICE_NAME, "");
		this.device_address=CacheUtils.getValue(DeviceScanUI.this,EXTRAS_DEVICE_ADDRESS, "");
		
		// 初始化Listview
		mLeDeviceListAdapter = new DeviceListAdapter(this);
		devicelist.setAdapter(mLeDeviceListAdapter);
		
		scanLeDevice(true);
	}

	/**
	 * 装载customActionBar
	 */
	private void setActionBar(){
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
		final ActionBar mScanBar = getActionBar();
		mScanBar.setDisplayShowHomeEnabled(false);
	
		mScanBar.setDisplayUseLogoEnabled(false);
		mScanBar.setDisplayShowTitleEnabled(false);
		mScanBar.setCustomView(mCustomView);
		mScanBar.setDisplayShowCustomEnabled(true);
		
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.GONE);
		btn_home = (ImageButton)findViewById(R.id.btn_home);
		btn_home.setVisibility(View.GONE);
		mTitle = (TextView)findViewById(R.id.app_title);
		mTitle.setText(R.string.connect_device);
		mode_menu = (TextView)findViewById(R.id.mode_menu);
		mode_menu.setVisibility(View.INVISIBLE);
		
		introduce_memu=(ImageButton)findViewById(R.id.introduce_memu);
		introduce_memu.setVisibility(View.INVISIBLE);
	}

	/**
	 * 退出程序
	 */
	void ExitProgram()
	{
		BLEDisabled();
	}
	
	/** 
	 * 关闭蓝牙模块功能
	 */
	private void BLEDisabled()
	{
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())//关闭蓝牙功能 
		{
			mBluetoothAdapter.disable();
		}
	} 
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode,  
			Intent intent)  
	{  
		// 打开设备选择
		if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
		}else {
			super.onActivityResult(requestCode, resultCode, intent);  
		}	
	}

	/**
	 * After SCAN_PERIOD (1 second) the delayed task decides: auto-connect to the saved device, let
	 * the user pick, or show the not-found screen. Each of them stops the scan; onPause stops it and
	 * drops a pending decision.
	 */
	public void scanLeDevice( final boolean enable) {	
		//扫描指定的时间结束之后停止扫描
		if (enable) {
			// The decision runs once per enable call, SCAN_PERIOD after the scan starts.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {				
					if (FoundDevices()) {
						if (FoundBoundedDevice()) {
							// 自动扫描到设备
							AutoBoundDevice();		

						}else {							
							// 手动选择设备
							EnableToBoundDevice();
						}
					} else {
						// 没有设备
						NothingDeviceBeFound();
					}
				}
			}, SCAN_PERIOD);

			mScanning = true;
			// startLeScan begins delivering results to mLeScanCallback until stopLeScan is called
			// with the same callback.
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private void NothingDeviceBeFound() {
		mScanning = false;
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		
		// The list is swapped for a plain string adapter of two hint lines. mLeDeviceListAdapter
		// is no longer shown, though it is still referenced.
		btn_scan.setVisibility(View.VISIBLE);
		// 如果没有发现，更新为空的listview
		ListView nodevice = (ListView) findViewById(R.id.deviceslist);
		String[] hints = {mContext.getString(R.string.is_ble_open),mContext.getString(R.string.is_device_work)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.listitem_nodevice, hints);
		nodevice.setAdapter(adapter);
		
		scan_inform.setText(R.string.not_found_device);
		wait_prog.setVisibility(View.GONE);
		btn_scan.setText(R.string.device_scan);
	}

	/**
	 * Returns true when at least one listed device has a non-null name equal to DEVICE_NAME.
	 */
	private Boolean FoundDevices() {
		Boolean res=false;
		BluetoothDevice device;
		for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
			device = mLeDeviceListAdapter.getDevice(i);			
			if (device != null && device.getName()!=null) {
				final String deviceName = device.getName();
				 if (deviceName.equals(DEVICE_NAME)){
					 res= true;
					 break;
				 }
			}
		}
		return res;
	}

	private Boolean FoundBoundedDevice() {
		Boolean res=false;
		// This text is set even when no match is found. EnableToBoundDevice then replaces it with
		// the found-devices text.
		scan_inform.setText(R.string.connection_device);
		BluetoothDevice device;
		for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
			device = mLeDeviceListAdapter.getDevice(i);			
			if (device != null && device.getName()!=null) {
				final String deviceName = device.getName();
				final String deviceAddrs=device.getAddress();
				 // Both the saved name and the saved address must match. The first match is kept
				 // in yourdevice for AutoBoundDevice.
				 if (deviceName.equals(device_name)&& deviceAddrs.equals(device_address)){
					 res= true;
					 yourdevice=device;
					 break;
				 }
			}
		}		
		return res;
	}
	
	private void EnableToBoundDevice() {
		scanLeDevice(false);
		btn_scan.setVisibility(View.VISIBLE);
	
		// Taps select a device only after this path runs. The listener reads positions from
		// mLeDeviceListAdapter.
		devicelist.setOnItemClickListener(new OnBluItemClickListener());

		scan_inform.setText(R.string.found_devices);
		wait_prog.setVisibility(View.GONE);
		btn_scan.setText(R.string.research);
	}
	
	private void AutoBoundDevice() {
		mScanning = false;
		// Must be set before finish(), or onDestroy would disable Bluetooth.
		selectDevice = true;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// The device name and address go to MainTaskUI as the two EXTRAS_ keys.
		Intent intent = new Intent(DeviceScanUI.this, MainTaskUI.class);
		intent.putExtra(EXTRAS_DEVICE_NAME, yourdevice.getName());
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, yourdevice.getAddress());
		startActivity(intent);
		finish();		
	}

	private class OnBluItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		//串口适配器视图  被点击的View对象的容器   当前被选择对象的位置 唯一标识   
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
			if (device == null)
				return;
			if (device != null)
			{
				mScanning = false;
				// Saving the tapped device here lets the next scan auto-connect to it without a
				// tap.
				CacheUtils.setValue(DeviceScanUI.this,EXTRAS_DEVICE_NAME, device.getName());
				CacheUtils.setValue(DeviceScanUI.this,EXTRAS_DEVICE_ADDRESS, device.getAddress());				
			
				device_address=CacheUtils.getValue(DeviceScanUI.this,EXTRAS_DEVICE_ADDRESS, "");
			
				while(true){
					if (device_address.equals(device.getAddress())) {
						break;
					}
				}
			
				// 启动Mainactivity界面
				Intent intent = new Intent(DeviceScanUI.this, MainTaskUI.class);
				intent.putExtra(EXTRAS_DEVICE_NAME, device.getName());
				intent.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
				// Set before finish() for the same reason as in AutoBoundDevice.
				selectDevice = true;
				startActivity(intent);
				finish();			
			}
		}
	}

}
