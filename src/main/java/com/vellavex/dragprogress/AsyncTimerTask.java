/*
 * Runs a countdown on an AsyncTask background thread and shows the remaining time as mm:ss in the
 * TextView given to the constructor. execute takes two Integers: the tick length in milliseconds
 * and the work limit in seconds. The background loop sleeps one tick per pass and advances the
 * tick count only while the work timer is started. It publishes elapsed and total whole seconds,
 * which onProgressUpdate turns into text on the UI thread. Callers on other threads steer it
 * through the start, timeout and cancel flags.
 */
package com.vellavex.dragprogress;

import android.os.AsyncTask;
import android.widget.TextView;

public class AsyncTimerTask extends AsyncTask<Integer, Integer, Void>
{
	private int LimitTicks=1;
	private int CurrentTicks=0;
        
        private int CurrTimerSec=0;
	private volatile boolean bWorkTimeOutFlg;
        
        private volatile boolean CancelTask;
        /**
         * These flags are volatile because callers set them on other threads while doInBackground
         * reads them every pass.
         */
        private volatile boolean bStartWorkTimer=false;
        private volatile boolean bStartUpdateTimer=false;
        private int Base_Time=1;
        private int UpdateCycleTime;
	private TextView timetext;
	public AsyncTimerTask(TextView text) {
		super();
		timetext=text;
                
	}
	public void SetWorkTime(int LimitSec){
		// With a 100 ms tick, SetWorkTime(60) gives 60*1000/100 = 600 ticks; before doInBackground
		// runs, Base_Time is still 1, so the count is in milliseconds until the task overwrites
		// it.
		LimitTicks=LimitSec*1000/Base_Time;
		CurrentTicks=0;
		// Publishing 0 elapsed of LimitSec shows the full limit, e.g. 01:00 for 60.
		publishProgress(0,LimitSec);
	}
        
        public void SetUpdateCycleTime(int CycleTime){
            UpdateCycleTime=CycleTime;
        }
	public void StartWorkTimer(Boolean isRun){
		bStartWorkTimer=isRun;
	}
        public void StartUpdateTimer(Boolean isRun){
                bStartUpdateTimer=isRun;
	}
        public boolean isStartWorkTimer(){
		return bStartWorkTimer;
	}
        public boolean isStartUpdateTimer(){
		return bStartUpdateTimer;
	}
        public boolean isWorkTimerOut(){
                return bWorkTimeOutFlg;
        }
        public void ResetWorkTimerOut(){
                bWorkTimeOutFlg=false;
        }
	private String ComputeTime(int currsec, int totalsec) {
		String minstr = null,secondstr=null;
		// Each part is zero-padded to two digits: 65 seconds left gives 01:05, and minutes above
		// 99 print in full.
		if((totalsec-currsec)/60>=10)
			minstr=(totalsec-currsec)/60+"";
		else
			minstr="0"+(totalsec-currsec)/60;
		if((totalsec-currsec)%60>=10)
			secondstr=(totalsec-currsec)%60+"";
		else
			secondstr="0"+(totalsec-currsec)%60;
		return minstr+":"+secondstr;
	}
	@Override
	protected Void doInBackground(Integer... params) {
		// params[0] is the tick length in ms and params[1] the limit in seconds; a zero tick
		// length throws ArithmeticException here.
		LimitTicks=(params[1]*1000)/params[0];
		Base_Time=params[0];
		// Timeout resets CurrentTicks to 0, so the loop keeps running after a timeout; only
		// CancelTask(true) or a shrunken limit ends it.
		while (CurrentTicks <= LimitTicks) {
                        if(bStartWorkTimer){
                            if(CurrentTicks <LimitTicks){
                                    ++CurrentTicks;
                                    bWorkTimeOutFlg=false;
                            }
                            else{
                                /****timeout******/
                            	bStartWorkTimer=false;
                            	CurrentTicks=0;
                                bWorkTimeOutFlg=true;
                            }
                        }
                        if(bStartUpdateTimer){
                            CurrTimerSec++;
                            // Counts passes while the update timer runs and wraps to 0 after
                            // UpdateCycleTime passes.
                            if(CurrTimerSec >= UpdateCycleTime){
                                CurrTimerSec=0;
                            }
                        }else
                            CurrTimerSec=0;
                        
                        int ElapsedMillis=CurrentTicks*params[0];
			// Publishes only on whole seconds, every tenth tick with a 100 ms tick; while the work
			// timer is stopped on such a count, the same value is republished each pass.
			if (ElapsedMillis % 1000 == 0) {
				publishProgress(ElapsedMillis /1000,LimitTicks*params[0]/1000);
			}
                        // Checked once per pass, so cancellation takes effect within one tick.
                        if(IsCancel())
                        {
                        	break;
                        }
                        try {
				// An interrupt is printed and ignored, so the loop goes on.
				Thread.sleep(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
        public void CancelTask(boolean cancel){
                CancelTask=cancel;
        }
        private boolean IsCancel(){
                return CancelTask;
        }
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		UpdateCurTime(values[0],values[1]);
        }
	/**
	 * Shows remaining time as totalsec minus currsec, the elapsed whole seconds; nothing is shown
	 * when elapsed exceeds total.
	 */
	private void UpdateCurTime(int currsec,int totalsec) {
		if (totalsec < 0)
			throw new IllegalArgumentException("totalsec not less than 0");
		if (currsec < 0)
			throw new IllegalArgumentException("currsec not less than 0");
		if (currsec <= totalsec) {
			timetext.setText(ComputeTime(currsec,totalsec));
		}
	}
}
