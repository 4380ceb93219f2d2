/*
 * Dialog shown while the device connection is lost. Each time it starts, a thread posts a tick
 * every second to a handler, and onStop interrupts that thread. Once the user presses reconnect,
 * the handler shows a five-second countdown and closes at zero. When MainTaskUI.ConnectFlag is set
 * again, the handler closes the dialog, first asking MainTaskUI to reconnect if the button was
 * never pressed. The context must be a MainTaskUI.
 */
package com.vellavex.smartbreastcare;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ReconnectDialog   extends  Dialog{
	
	private TextView  connect_inform;
	private TextView  wait_timer;
	private int   REFRESH_UI = 14;
	private long Unit_Time  = 1000;
	private int  WaitTime = 5;
	
	protected boolean waitReconnect;
	private Handler mHandler;
	private UIThread mUIThread;
	Context mContext;

	public ReconnectDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reconnection_device);
		
		connect_inform = (TextView) this.findViewById(R.id.connect_inform);
		wait_timer   = (TextView) this.findViewById(R.id.wait_timer);
		wait_timer.setVisibility(View.INVISIBLE);
		
		View RecButton  = this.findViewById(R.id.reconnect_button);
		
		RecButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches the handler to the countdown branch on the next tick.
				waitReconnect =true;
				((MainTaskUI) mContext).ReconnectionDevice();
			}
		});
	}
	
	// 关闭时停止计时线程，每次显示时重新开始提示与计时
	@Override
	protected void onStop() {
		super.onStop();
		mUIThread.interrupt();
	}

	@Override
	protected void onStart() {
		super.onStart();
		waitReconnect = false;
		// Reset on every show so a reused dialog counts down again from 5.
		WaitTime = 5;
		ReconnectDelay();
	}

	public void ReconnectDelay(){

			mUIThread = new UIThread();
			mHandler=new Handler(){	   
				@Override
				public void handleMessage(Message msg) {
						if(msg.what==REFRESH_UI ){
						
					  if(!MainTaskUI.ConnectFlag){	
						
					// count down while waiting for the reconnection
					if(waitReconnect){		
						
						if (WaitTime == 0) {
							waitReconnect = false;
							dismiss();
						 }
						
						wait_timer.setVisibility(View.VISIBLE);
						connect_inform.setText(R.string.connection_device);
						// Two-digit display: 5 shows as "05", and the tick that shows "00" also
						// calls dismiss.
						wait_timer.setText(WaitTime < 10 ? "0" + WaitTime : "" + WaitTime);
						WaitTime--;
									
						}
						}
						else{
							
							if(!waitReconnect){
								((MainTaskUI) mContext).ReconnectionDevice();
								waitReconnect =true;
								 dismiss();
							   }
							// 点击重连后设备已恢复连接
							else dismiss();
							}
					}
					super.handleMessage(msg);
				}
			};
			
		mUIThread.start();
	}

	public class UIThread extends Thread {
		@Override
		public void run() {
			// Ticks are posted while the dialog shows; onStop interrupts the thread.
			while (!isInterrupted()) {
				Message msg = new Message();
				msg.what = REFRESH_UI;
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(Unit_Time);
				} catch (InterruptedException e) {
					// Thread.sleep clears the interrupt flag when it throws, so it is set again
					// here; otherwise the loop would keep posting ticks after onStop.
					interrupt();
				}
			}

		}
	}
	
	
}
