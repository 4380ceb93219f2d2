/*
 * Registration screen where the user enters a phone number, starts a 60-second wait for a
 * verification code, and submits the code to reach the device scan screen. A background UIThread
 * sends a REFRESH_UI message every Unit_Time milliseconds to mHandler, which runs on the main
 * thread and drives both the countdown and the commit button state. The countdown flags
 * waitVerifyCode and WaitTime are set by onClick and read by the handler, both on the main thread.
 */
package com.vellavex.smartbreastcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class UsrRegisterUI extends Activity implements View.OnClickListener {

	private EditText usr_phonenum, usr_verify_code;
	private TextView mTitel, get_verify_code, btn_home;
	private ImageView introduce_memu, scan_indicate;
	private Button btnCommit;
	private boolean waitVerifyCode;
	private String User_Age;
	private Handler mHandler;
	private UIThread mUIThread;
    private String KEY_USR_PHONE = "usr phone";
	/**
	 * Tick length in milliseconds, used as the sleep between refresh messages.
	 */
	private long Unit_Time = 1000;
	/**
	 * Seconds left in the countdown, shown as two digits and lowered by one on each tick.
	 */
	private int WaitTime = 60;
	
	/**
	 * Message code that the handler reacts to; any other message is passed to the default
	 * handling.
	 */
	public int REFRESH_UI = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.user_register);
		initUsrRegisterUI();
	}

	private void initUsrRegisterUI() {
		usr_phonenum = (EditText) this.findViewById(R.id.usr_phonenum);

		get_verify_code = (TextView) this.findViewById(R.id.get_verify_code);
		get_verify_code.setOnClickListener(this);
		get_verify_code.setTextColor(Color.BLUE);

		// 为 get verify_code 按键加上下划线
		get_verify_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		get_verify_code.setText(R.string.get_verification_code);
		get_verify_code.setMovementMethod(LinkMovementMethod.getInstance());

		usr_verify_code = (EditText) this.findViewById(R.id.usr_verify_code);
		scan_indicate = (ImageView) this.findViewById(R.id.scan_indicate);
		btnCommit = (Button) this.findViewById(R.id.btn_commit);

		// Starts the refresh thread right away, so it keeps ticking until onDestroy interrupts it.
		GetVerifyCode();
	}

	@Override
	public void onClick(View mView) {
		switch (mView.getId()) {
		case R.id.get_verify_code:
			// An empty number or one shorter than 11 characters only shows an error and does not
			// start the countdown; longer input is accepted.
			if (usr_phonenum.getText().toString().equals("")) {
				usr_phonenum.setError("手机号不能为空");
				break;
			} else if (usr_phonenum.getText().toString().length() < 11) {
				usr_phonenum.setError("手机号码不正确");
				break;
			}
			waitVerifyCode = true;
			WaitTime = 60;
			get_verify_code.setTextColor(0xff999999);
			// Removing the listener stops a second tap from restarting the countdown; the handler
			// reattaches it when WaitTime reaches 0.
			get_verify_code.setOnClickListener(null);
			break;
		case R.id.btn_commit:
			// Only a code equal to this fixed value saves the phone number and moves on.
			if (usr_verify_code.getText().toString().equals("123456")) {
				// store the phone number
      		    CacheUtils.setValue(this, KEY_USR_PHONE, usr_phonenum.getText().toString());
				Intent intent = new Intent();
				intent.setClass(UsrRegisterUI.this, DeviceScanUI.class);
				startActivity(intent);
				finish();
			} else {
				usr_verify_code.setError("验证码输入不正确");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the refresh loop so it stops posting to this activity once it is gone.
		mUIThread.interrupt();
	}

	public void GetVerifyCode() {
		mUIThread = new UIThread();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == REFRESH_UI) {
					if (waitVerifyCode) {
						TextView wait_timer = (TextView) UsrRegisterUI.this
								.findViewById(R.id.wait_timer);
						wait_timer.setVisibility(View.VISIBLE);
						// Pads single digits, so 7 shows as "07" and 12 as "12".
						wait_timer.setText(WaitTime < 10 ? "0" + WaitTime : ""
								+ WaitTime);
						// At 0 the timer shows "00", then the link turns back on as "resend";
						// WaitTime still drops to -1, but ticking stops because waitVerifyCode is
						// now false. Counting from 60 to 0 takes 61 ticks.
						if (WaitTime == 0) {
							waitVerifyCode = false;
							get_verify_code.setTextColor(Color.BLUE);
							get_verify_code.setOnClickListener(UsrRegisterUI.this);
							get_verify_code.setText(R.string.resend);
							wait_timer.setVisibility(View.INVISIBLE);
						}
						WaitTime--;
					}
					// Checked on every tick, so the commit button is enabled only while the code
					// field holds exactly 6 characters.
					if (!usr_verify_code.getText().equals("")
							&& usr_verify_code.getText().length() == 6) {
						btnCommit
								.setBackgroundResource(R.drawable.scanbutton_background_s);
						btnCommit.setOnClickListener(UsrRegisterUI.this);
					} else {
						btnCommit
								.setBackgroundResource(R.drawable.scanbutton_background_x);
						btnCommit.setOnClickListener(null);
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
			while (!currentThread().isInterrupted()) {
				Message msg = new Message();
				msg.what = REFRESH_UI;
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(Unit_Time);
				} catch (InterruptedException e) {
					// Thread.sleep clears the interrupt flag when it throws, so the flag is set
					// again here to let the while test end the loop.
					interrupt();
				}
			}
		}
	}
}
