/*
 * Shows a swipeable picture guide whose pages depend on the title passed in the launching intent,
 * with a row of indicator dots and a highlight dot that slides as the user swipes. onCreate first
 * reads the title and sets up the custom action bar, then looks up the pager views, then builds
 * one full-size image and one dot per page and attaches the adapter and listeners. The page-change
 * callbacks keep the highlight position, the current index and the visibility of the back, next
 * and exit controls in step with the pager. The back and home buttons step one page at a time
 * through onClick, and the dot spacing is measured once after the first layout pass.
 */
package com.vellavex.smartbreastcare;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductGuideUI extends Activity implements
				ViewPager.OnPageChangeListener, View.OnClickListener{

	private ViewPager guide_pager;
    private Button exitguid;
    private ImageView guide_focuse_pointer;
    private LinearLayout guide_container_pointer;
    
    /**
     * Page images in display order. The adapter serves these same view instances rather than
     * creating new ones, and its count and the last-page checks use this list's size.
     */
    private List<ImageView> guideDatas;
    /**
     * Index of the selected page. It is written only in onPageSelected and read by onClick to step
     * one page, and it starts at 0 to match the pager's first page.
     */
    private int currentPos;
    private int PageCount;
    private String GuideTitle;
    private Context mContext;
    
    private TextView mTitle;
    private ImageButton btn_back;
    private ImageView btn_home;
    
    /**
     * Pixel distance between neighbouring dots. It stays 0 until the layout listener runs, so the
     * highlight does not move for scrolls before the first layout pass.
     */
    private int PointSpace;
    
    private String[] PageNum = new String[]{"(一)","(二)","(三)","(四)"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    // Runs before setContentView because it stores GuideTitle from the intent, and
	    // InitViewData needs that title to choose the images.
	    setActionBar();
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_guide);
		mContext = this;
		
		InitViewPager();
		
		
		InitViewData();
	}
	
	private void InitViewPager(){
		
		guide_pager    = (ViewPager)findViewById(R.id.guide_pager);
		exitguid       = (Button)findViewById(R.id.exitguid);
		guide_container_pointer = (LinearLayout)findViewById(R.id.guide_container_pointer);
		guide_focuse_pointer = (ImageView)findViewById(R.id.guide_focuse_pointer);
		
		// The listener is added before InitViewData adds the dots, but it fires only after a
		// layout pass, when the dots exist. It removes itself so the spacing is measured once.
		// Reading children 0 and 1 needs at least two dots, and every listed guide has two or
		// three.
		guide_container_pointer.getViewTreeObserver().addOnGlobalLayoutListener(
				                new ViewTreeObserver.OnGlobalLayoutListener() {				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					guide_container_pointer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// distance between two neighbouring page indicator dots
					PointSpace =  
							guide_container_pointer.getChildAt(1).getLeft() - guide_container_pointer.getChildAt(0).getLeft();
				}
			});

	}
	
	/**
	 * Picks the image set by comparing the intent title with five string resources. If none
	 * matches, guide_Images stays null and PageCount stays 0, so no pages or dots are built.
	 */
	private void InitViewData(){
		
		int[]     guide_Images   = null;
		
		if(GuideTitle.equals(mContext.getString(R.string.introduce_1))){
			guide_Images       = new int[]{R.drawable.guide_page1,R.drawable.guide_page2};	
			PageCount          = guide_Images.length;
		  }
		
		else if(GuideTitle.equals(mContext.getString(R.string.introduce_2))){
			guide_Images   = new int[]{R.drawable.guide_page3,R.drawable.guide_page4};	
			PageCount      = guide_Images.length;
		}
		
		else if(GuideTitle.equals(mContext.getString(R.string.introduce_3))){
			guide_Images       = new int[]{R.drawable.guide_page5,R.drawable.guide_page6};	
			PageCount          = guide_Images.length;
		  }
		
		else if(GuideTitle.equals(mContext.getString(R.string.introduce_4))){
			guide_Images       = new int[]{R.drawable.guide_page7,R.drawable.guide_page8};	
			PageCount          = guide_Images.length;
		  }
		
		else if(GuideTitle.equals(mContext.getString(R.string.introduce_5))){
			guide_Images       = new int[]{R.drawable.guide_page9,R.drawable.guide_page10,R.drawable.guide_page11};	
			PageCount          = guide_Images.length;
		  }
		
		guideDatas = new ArrayList<ImageView>();
		
    // Each page gets a matching 10x10 pixel dot with a 10 pixel left margin except the first, so
    // the dots sit 20 pixels apart; a three-page guide puts them at lefts 0, 20 and 40.
    for (int i = 0; i < PageCount; i++) {
    	
    	    ImageView vi = new ImageView(this);
    	    vi.setImageResource(guide_Images[i]);		
    	    vi.setScaleType(ImageView.ScaleType.FIT_XY);
    	    guideDatas.add(vi);
    	
			ImageView view = new ImageView(this);
			view.setBackgroundResource(R.drawable.guide_container_pointer_nomal);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
			if (i != 0)
				params.leftMargin = 10;
			guide_container_pointer.addView(view, params);
		}

	    guide_pager.setAdapter(new GuideViewPagerAdapter());
	    guide_pager.setOnPageChangeListener(this);
	    
	    exitguid.setOnClickListener(this);
	    btn_back.setOnClickListener(this);
	    btn_home.setOnClickListener(this);
		// The highlight is a separate view that is positioned only by its RelativeLayout left
		// margin, which onPageScrolled rewrites.
		guide_focuse_pointer.setBackgroundResource(R.drawable.guide_container_pointer_focuse);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
        // The offset is the spacing times the fractional page position, rounded by adding 0.5
        // before truncating. With PointSpace 20, position 1 and offset 0.5 this gives
        // 20*0.5+20*1+0.5 = 30.5, so 30.
        int leftMargin = (int) (PointSpace * positionOffset + PointSpace * position + 0.5f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guide_focuse_pointer.getLayoutParams();
        params.leftMargin = leftMargin;
        guide_focuse_pointer.setLayoutParams(params);
		
	}

	@Override
	public void onPageSelected(int position) {
		
		currentPos = position;
		
		// The exit button appears only on the last page and back is hidden on the first. The home
		// button advances one page in onClick, so it is hidden on the last page.
		exitguid.setVisibility(position == guideDatas.size() -1?View.VISIBLE:View.GONE);
		btn_back.setVisibility(position == 0?View.INVISIBLE:View.VISIBLE);
		btn_home.setVisibility(position == guideDatas.size() -1?View.INVISIBLE:View.VISIBLE);
		 
	    mTitle.setText(GuideTitle);
	}
	

	
	/**
	 * Serves the prebuilt images. instantiateItem adds the stored view for the position and
	 * returns it as the page key, which is why isViewFromObject compares by identity, and
	 * destroyItem removes that view again.
	 */
	private class GuideViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {           
         // Returns 0 until InitViewData has built the list.
         return guideDatas!=null?guideDatas.size():0;     
    }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	ImageView   iv  = guideDatas.get(position);
        	container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
   }
	
	/**
	 * Installs the custom action bar view, then finds its title and buttons with findViewById. It
	 * also stores GuideTitle from the intent extra keyed by MainTaskUI.GUIDETITLE. Back starts
	 * hidden because the guide opens on page 0, and the mode and menu controls are hidden on this
	 * screen.
	 */
	private void setActionBar(){
		
		View customNav   = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);  
        ActionBar scanbar = getActionBar();  
        
        scanbar.setDisplayShowHomeEnabled(false);  
        scanbar.setDisplayUseLogoEnabled(false);  
        scanbar.setDisplayShowTitleEnabled(false);  
        scanbar.setCustomView(customNav);
        scanbar.setDisplayShowCustomEnabled(true);
        
        Intent guide = this.getIntent();
		GuideTitle = guide.getStringExtra(MainTaskUI.GUIDETITLE);
		
		mTitle    = (TextView)findViewById(R.id.app_title);
		mTitle.setText(GuideTitle);
		
		btn_back  = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.INVISIBLE);
		btn_back.setOnClickListener(this);
		
		btn_home  = (ImageView)findViewById(R.id.btn_home);
		btn_home.setVisibility(View.VISIBLE);

		TextView  mode_menu = (TextView)findViewById(R.id.mode_menu);
		mode_menu.setVisibility(View.INVISIBLE);
		
		ImageButton introduce_memu = (ImageButton)findViewById(R.id.introduce_memu);
		introduce_memu.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
       // Home and back move one page within the list bounds, and the page change then runs
       // onPageSelected to refresh the controls. Exit closes the activity.
       switch(v.getId()){
       
       case R.id.btn_home:
    	if (currentPos < guideDatas.size() - 1) {
  		   guide_pager.setCurrentItem(currentPos + 1);
  	    }
    	
    	break;
       
       case R.id.btn_back:
    	  if (currentPos > 0) {
 			guide_pager.setCurrentItem(currentPos - 1);
 		  }
    	  
    	break;
       
       case R.id.exitguid:
    	finish();
		break;

		default:
			break;
       }
		
	}
	
}
