/*
 * Dialog shown while the device connects. onCreate asks MainTaskUI to reconnect and starts a
 * thread that posts a tick every 500 ms. Once MainTaskUI.ConnectFlag is set, the handler closes
 * the dialog, first restarting the previous work if LastControlState is true. It also clears
 * ReConnectFlag, which ends the thread's loop. The context must be a MainTaskUI.
 */
package com.vellavex.smartbreastcare;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

@SuppressLint("HandlerLeak") public class StartConnectDialog   extends  Dialog{
	
	private TextView  connect_inform;
	private int   REFRESH_UI = 14;
	private long Unit_Time  = 500;
	
    private Handler mHandler;
	private UIThread mUIThread;
	private Boolean ReConnectFlag = false;
	
	Context mContext;

	public StartConnectDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connection_device);
		
		connect_inform = (TextView) this.findViewById(R.id.connect_inform);
		
		((MainTaskUI) mContext).ReconnectionDevice();
		// Set before the thread starts, because UIThread loops only while this is true.
		ReConnectFlag = true;
		ReconnectDelay();
	}
	
	public void ReconnectDelay(){

			mUIThread = new UIThread();
			mHandler=new Handler(){	   
				@Override
				public void handleMessage(Message msg) {
						if(msg.what==REFRESH_UI ){
						
					if(MainTaskUI.ConnectFlag){	
						
						// resume the work that was running before the connection was lost
						if(MainTaskUI.LastControlState){	
						    MainTaskUI.ControlState = MainTaskUI.LastControlState;
						    ((MainTaskUI) mContext).StartWorkProgress(MainTaskUI.LastControlState);
						}
						// Ends the polling loop at its next check, and the dialog is dismissed on
						// the same tick.
						ReConnectFlag = false;
						dismiss();
					   }
					else{
						connect_inform.setText(R.string.connection_device);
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
			while (ReConnectFlag) {
				Message msg = new Message();
				msg.what = REFRESH_UI;
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(Unit_Time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
}
