/*
 * A guide page whose action-bar title comes from the MainTaskUI.GUIDETITLE intent extra.
 * setActionBar reads that title and shows it, and InitViewData compares it with the introduce_
 * strings to pick the page content. An exit button closes the page.
 */
package com.vellavex.smartbreastcare;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProductGuideOneUI extends Activity implements View.OnClickListener{
	
	private ImageButton btn_back;
	private ImageView btn_home;
	private Button exitguid;
	private TextView mTitle;
	/**
	 * Assigned in setActionBar from the intent, so InitViewData depends on setActionBar running
	 * first.
	 */
	private String GuideTitle;
	private ProductGuideOneUI mContext;
	private RelativeLayout guide_container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActionBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_guide_one);
		mContext = this;
		
		

		guide_container = (RelativeLayout)findViewById(R.id.guide_container);
		exitguid = (Button)findViewById(R.id.exitguid);
		exitguid.setOnClickListener(this);
		
		InitViewData();
	}

	private void InitViewData() {
		 // Only the introduce_1 title sets a background (guide_page1); the other titles leave the
		 // container as laid out.
		 if (GuideTitle.equals(mContext.getString(R.string.introduce_1))){
			guide_container.setBackgroundResource(R.drawable.guide_page1);
		}else if (GuideTitle.equals(mContext.getString(R.string.introduce_2))) {
			
		}else if (GuideTitle.equals(mContext.getString(R.string.introduce_3))) {
			
		}else if (GuideTitle.equals(mContext.getString(R.string.introduce_4))) {
			
		}else if (GuideTitle.equals(mContext.getString(R.string.introduce_5))) {
		}
		
		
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
		
		// 获得标题
		Intent intent =getIntent();
		// The title arrives as a string extra under MainTaskUI.GUIDETITLE and is used both as
		// display text and as the page selector.
		GuideTitle = intent.getStringExtra(MainTaskUI.GUIDETITLE);
		
		mTitle = (TextView)findViewById(R.id.app_title);
		mTitle.setText(GuideTitle);
		
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		// Back, home, mode and introduce controls in the shared custom action bar are hidden on
		// this page.
		btn_back.setVisibility(View.INVISIBLE);
		btn_home = (ImageView)findViewById(R.id.btn_home);
		btn_home.setVisibility(View.INVISIBLE);
		TextView mode_menu = (TextView)findViewById(R.id.mode_menu);
		mode_menu.setVisibility(View.INVISIBLE);
		
		ImageButton introduce_memu=(ImageButton)findViewById(R.id.introduce_memu);
		introduce_memu.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitguid:
			// Closing returns to whichever activity started this guide.
			this.finish();
			break;

		default:
			break;
		}
		
	}
	
	
	
}
