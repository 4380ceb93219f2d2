/*
 * A vertical drag control that resizes an inflated header view between a minimum and a maximum
 * height and reports that height as a progress value. The constructor reads the header layout and
 * the two bounds from XML attributes and inflates the header. It then inserts the header as the
 * first child at minHeight. Touch events and setProgress both change currentHeight, clamp it, and
 * apply it through the header's layout params. A registered listener is told the derived progress
 * only when the finger lifts.
 */
package com.vellavex.proindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

@SuppressLint("ClickableViewAccessibility") public class ProIndicator extends LinearLayout{
	
	
	private int headerHeight;//头布局高度
	private int headerViewHeight;//头布局的测量高度
	protected View contentView;
	private View headerView;
	protected boolean headerShowing=false;
	
	/**
	 * Raw screen Y of the previous DOWN or MOVE event. Each MOVE measures travel from here and
	 * then overwrites it, so travel is counted per event and not from the first touch.
	 */
	private float downY=0;//按下时的位置
	
	private boolean zooming=false;//是否在伸缩
	
	/**
	 * These are pixel bounds read with getLayoutDimension. Progress 0 maps to minHeight and
	 * progress mMaxProgress maps to maxHeight.
	 */
	private int minHeight;//状态内容开始高度
	
	private int maxHeight;//状态内容结束高度
	
	/**
	 * When true, dragging the finger upward grows the header; when false, dragging downward grows
	 * it.
	 */
	private boolean isUpModle=false;
	
	private int mMaxProgress=100;
	
	private int childWidthSpec;
	
	/**
	 * The header height that progress is derived from. setProgress and computeTravel keep it
	 * within [minHeight, maxHeight].
	 */
	private int currentHeight;
	
	private OnProIndicatorChangeListener mOnProIndicatorChangeListener;
	
	
	public ProIndicator(Context context,AttributeSet attrs) {
		super(context,attrs);
		
		TypedArray array=context.obtainStyledAttributes(attrs,ResourceUtil.getIdsByName(context,"styleable", "ProIndicatorStyle"));
		int resourceId=array.getResourceId(ResourceUtil.getIdByName(context, "styleable", "ProIndicatorStyle_Layout"),0);
		maxHeight=array.getLayoutDimension(ResourceUtil.getIdByName(context, "styleable", "ProIndicatorStyle_MaxHeight"),0);
		minHeight=array.getLayoutDimension(ResourceUtil.getIdByName(context, "styleable", "ProIndicatorStyle_MinHeight"),0);
		array.recycle();
		// A layout resource and a non-zero MaxHeight are both required. MinHeight may be 0, and
		// then the header is first measured with wrap-content height.
		if (resourceId==0)
			throw new RuntimeException("PullToZoomLayout haven't header view.");
		
		if (maxHeight==0)
			throw new RuntimeException("PullToZoomLayout maxHeight must be set.");
		
		headerView = LayoutInflater.from(context).inflate(resourceId, null);
		// The header is inserted at child index 0, so it sits before any children declared in XML.
		addHeaderView(headerView, minHeight);
		headerHeight = getIndicatorHeight();
		currentHeight=minHeight;
		headerShowing=true;
		
		
	}
	
	public int getIndicatorHeight(){
		return headerViewHeight;
	}
	
	public View getIndicatorView(){
		return headerView;
	}
	
	public void setMaxProgress(int mMaxValue){
		this.mMaxProgress=mMaxValue;
	}
	
	
	public int getProgress(){
		// Linear map from height to progress using integer division. With minHeight 100, maxHeight
		// 300, max 100 and currentHeight 200, the result is 100*100/200 = 50.
		return (currentHeight-minHeight)*mMaxProgress/(maxHeight-minHeight);
	}
	
	public void setProgress(int progress){
		// This is the inverse map. With the same numbers, progress 50 gives 200*50/100+100 = 200.
		// Out-of-range progress such as 150 gives 400, which is clamped to 300.
		currentHeight=(maxHeight-minHeight)*progress/mMaxProgress+minHeight;
		if (currentHeight>maxHeight) {
			currentHeight=maxHeight;
		}else
		if (currentHeight<minHeight) {
			currentHeight=minHeight;
		}
		resizeHeight(currentHeight);
	}
	
	public void setMoveModle(boolean isUpModle){
		this.isUpModle=isUpModle;
	}
	
    /**
     * The header view is added before it is measured, so headerViewHeight holds its measured
     * height at insertion time.
     */
    protected void addHeaderView(View headerView,int height) {
    	this.headerView = headerView;
        addView(this.headerView, 0);
        measureHeader(headerView, height);
        headerViewHeight = headerView.getMeasuredHeight();
    }
    
    private void measureHeader(View headerView,int height) {
        LayoutParams p = (LayoutParams) headerView.getLayoutParams();
        if (p == null) {
            p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height == 0?ViewGroup.LayoutParams.WRAP_CONTENT:height);
        } else {
        	// A height of 0 leaves any existing params height unchanged rather than forcing it to
        	// 0.
        	if (height!=0) {
        		p.height=height;
			}
        }

        headerView.setLayoutParams(p);
        // The width spec is built against a zero parent spec, so it does not depend on this
        // layout's real width.
        childWidthSpec = getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive height is measured exactly. MATCH_PARENT, WRAP_CONTENT or 0 is measured
        // unbounded, so the header reports its own natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        
        headerView.measure(childWidthSpec, childHeightSpec);
        
    }
 
    private void resizeHeight(int resizeHeight) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizeHeight);
        } else {
            params.height = resizeHeight;
        }
        headerView.setLayoutParams(params);
    }
	
	
	protected boolean isHeaderZooming(){
		return zooming;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean state=false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY=event.getRawY();
			// Consuming DOWN is what lets the following MOVE and UP events reach this view.
			state=true;
			break;
		case MotionEvent.ACTION_MOVE:
			computeTravel(event,false);
			downY=event.getRawY();
			// The move is consumed only while the touch lies within the view's width and between
			// currentHeight-minHeight and currentHeight+minHeight.
			if (event.getX()>0 && event.getX()<getWidth() && event.getY()>currentHeight-minHeight && event.getY()<currentHeight+minHeight) 
			state=true;
			break;
		case MotionEvent.ACTION_UP:
			// The listener fires only on finger lift, not during the drag and not from
			// setProgress.
			onProgressRefresh();
			break;

		default:
			break;
		}
		
		return state;
	}
	
	private void computeTravel(MotionEvent ev,boolean actionUp) {
		float movingY=ev.getRawY();
		int travel;
		if (isUpModle) {
			travel=(int)(downY-movingY);
		}else{
			travel=(int)(movingY-downY);
		}
		
		// For example, with downward mode, a move from raw Y 500 to 520 adds 20 px before
		// clamping.
		currentHeight=currentHeight+travel;
				
		if (currentHeight>maxHeight) {
			currentHeight=maxHeight;
		}else
		if (currentHeight<minHeight) {
			currentHeight=minHeight;
		}
		
		resizeHeight(currentHeight);
	}
	
	public void setOnProIndicatorChangeListener(OnProIndicatorChangeListener l){
		mOnProIndicatorChangeListener=l;
	}
	
	void onProgressRefresh(){
		if (mOnProIndicatorChangeListener!=null) {
			mOnProIndicatorChangeListener.onProgressChanged(this, getProgress());
		}
	}

	public interface OnProIndicatorChangeListener{
		/**
		 * Notification that the progress level has changed.
		 * 
		 * @param mProIndicator The ProIndicator whose progress has changed
		 * @param progress The current progress level, in the range 0..max
		 *            where max was set by {@link ProIndicator#setMaxProgress(int)}.
		 *            (The default value for max is 100.)
		 */
		void onProgressChanged(ProIndicator mProIndicator, int progress);
	}
	
	
	
}
