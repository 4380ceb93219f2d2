/*
 * Splash screen that turns on the Bluetooth adapter and then opens the device scan screen after a
 * fixed delay. The adapter is stored in DeviceScanUI's static field for that screen to use.
 */
package com.vellavex.smartbreastcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@SuppressLint("NewApi")
public class WellcomUI extends Activity {

	/**
	 * Splash delay in milliseconds before moving on.
	 */
	protected long Boot_Time = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellcom);
		CheckBootTime();
	}

	public void CheckBootTime() {
		OpenBlueToothDevice();
		// The wait happens on a separate thread so the main thread stays free to draw the splash
		// layout.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(Boot_Time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 启动画面期间已退出，不再打开扫描界面
				if (!isFinishing())
					GotoDeviceScanUI();
			}
		}).start();
	}

	public void GotoDeviceScanUI() {
		Intent mIntent = new Intent();
		mIntent.setClass(WellcomUI.this, DeviceScanUI.class);
		startActivity(mIntent);
		finish();
	}

    private void OpenBlueToothDevice(){
	    	 BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			 DeviceScanUI.mBluetoothAdapter  = bluetoothManager.getAdapter();
	    	 // The adapter is null on devices without Bluetooth; it is enabled only when it is
	    	 // currently off.
	    	 if(DeviceScanUI.mBluetoothAdapter != null && !DeviceScanUI.mBluetoothAdapter.isEnabled())
		    	 DeviceScanUI.mBluetoothAdapter.enable();                    // 直接打开蓝牙，不提醒用户
    }

}
