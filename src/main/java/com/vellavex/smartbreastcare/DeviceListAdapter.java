/*
 * Supplies the rows of the scan list: the scan screen adds devices, and getView() fills the
 * listitem_device layout for each one. The list keeps insertion order and holds each device once.
 */
package com.vellavex.smartbreastcare;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 扫描到的蓝牙设备列表，每行显示设备名与地址
 */
public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Holds found devices in the order they were added; positions in the ListView index straight
	 * into it.
	 */
	private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private LayoutInflater mInflator;

	public DeviceListAdapter(Activity context) {
		mInflator = context.getLayoutInflater();
	}

	public void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares addresses, so a device reported again by the scan is
		// not added twice.
		if (!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
	}

	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position);
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused; only its two texts are overwritten.
		if (view == null) {
			view = mInflator.inflate(R.layout.listitem_device, parent, false);
		}
		BluetoothDevice device = mLeDevices.get(position);
		((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
		((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
		return view;
	}
}
