/*
 * Draws a horizontal progress bar flanked by a round minus button on the left and a plus button on
 * the right, and lets taps on those buttons step the value. onMeasure fixes the height from the
 * width, onSizeChanged derives the bar and button geometry from that width, and onDraw scales
 * mProgress against mMaxValue into the filled length. onTouch routes ACTION_DOWN to a hit test
 * that changes the value by one and notifies the registered listener, while release or cancel
 * restores the normal button colors. Button colors live in fields and are copied into their Paints
 * on every draw.
 */
package com.vellavex.dragprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragProgress extends View implements View.OnTouchListener {
	private int mWidth;
	private int mHeight;

	private int mStartX;// 下标起始X坐标
	private int mStartY;// 下标起始Y坐标

	// ProgerssBar控件基准长宽
	private float mProgressRealHeight;
	private int mBgProgressWidth;
	private int mProgressHeight;

	/**
	 * Height chosen in onMeasure; onSizeChanged centers the bar vertically in it, so measuring
	 * must come before the size change.
	 */
	private int LayoutHeight;

	// 第一个进度条、背景的颜色和透明度
	private int mProgressColor;
	private int mBorderColor;
	private int mBackgroundColor;

	// 下标的颜色
	private int mLeftButtonColor;
	private int mRightButtonColor;
	// 下标中文字信息的颜色
	private int mLeftButtonTextColor;
	private int mRightButtonTextColor;
	// 下标的border的颜色
	private int mLeftButtonBorderColor;
	private int mRightButtonBorderColor;
	// 下标Button中文字信息的字号
	private int mButtonTextSize;

	// 前面进度条宽度
	private int mAboveProgressWidth;

	// 最大值
	private int mMaxValue;

	// 值
	private int mSecondValue;
	/**
	 * Kept between 0 and mMaxValue by the button hit test; setProgress stores any value as given.
	 */
	private int mProgress;

	/**
	 * Length of the track between the two button insets; the full value fills exactly this many
	 * pixels.
	 */
	private int mDrawScaleWidth;

	// 是否可以调整
	private boolean adjustable = true;

	// 画flat的圆角
	private boolean isRoundRect;
	// 圆角半径
	private int mRadius;
	// 下标按钮半径
	private int mUpButtonRadius;
	private int mDownButtonRadius;

	// 画笔
	private Paint mBackgroundPaint;
	private Paint mUpButtonPaint;
	private Paint mDownButtonPaint;
	private Paint mBorderPaint;
	private Paint mProgressPaint;
	private Paint mUpButtonBorderPaint;
	private Paint mDownButtonBorderPaint;
	private Paint mUpButtonTextPaint;
	private Paint mDownButtonTextPaint;

	private Canvas mycanvas;

	private OnButtonPressedListener mOnButtonPressedListener;

	public DragProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DragProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DragProgress(Context context) {
		super(context);
		init();
	}

	/**
	 * Disabling greys both buttons and makes onTouch pass events through; enabling restores the
	 * released colors.
	 */
	public void setAdjustable(boolean adjustable) {
		this.adjustable = adjustable;
		if (adjustable)
			ButtonReleaseInit();
		else
			ButtonDesableInit();
		invalidate();
	}

	public void setRoundRect(boolean isRoundRect) {
		this.isRoundRect = isRoundRect;
		invalidate();
	}

	public float getSecondValue() {
		return mSecondValue;
	}

	public void setSecondValue(int mSecondValue) {
		this.mSecondValue = mSecondValue;
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * postInvalidate lets this be called from a thread other than the UI thread.
	 */
	public void setProgress(int mValue) {
		this.mProgress = mValue;
		postInvalidate();
	}

	/**
	 * The Paint changes at once, but nothing is invalidated here, so the new color shows on the
	 * next redraw.
	 */
	public void setProgressColor(int mFirstProgressColor) {
		this.mProgressColor = mFirstProgressColor;
		mProgressPaint.setColor(mProgressColor);
	}

	@Override
	public void setBackgroundColor(int mBackgroundColor) {
		this.mBackgroundColor = mBackgroundColor;
		mBackgroundPaint.setColor(mBackgroundColor);
	}

	public float getProgressRealHeight() {
		return mProgressRealHeight;
	}

	/**
	 * onMeasure and onSizeChanged recompute the bar height, view height, bar bottom, corner radius
	 * and track width from the width, so values from these setters last only until the next
	 * measure or size change.
	 */
	public void setProgressRealHeight(float mProgressRealHeight) {
		this.mProgressRealHeight = mProgressRealHeight;
		postInvalidate();
	}

	public int getViewHeight() {
		return mHeight;
	}

	public void setViewHeight(int mHeight) {
		this.mHeight = mHeight;
		postInvalidate();
	}

	public int getProgressHeight() {
		return mProgressHeight;
	}

	public void setProgressHeight(int mProgressHeight) {
		this.mProgressHeight = mProgressHeight;
		postInvalidate();
	}

	public int getRadius() {
		return mRadius;
	}

	public void setRadius(int mRadius) {
		this.mRadius = mRadius;
		postInvalidate();
	}

	public float getBgProgressWidth() {
		return mBgProgressWidth;
	}

	public void setBgProgressWidth(int mBgProgressWidth) {
		this.mBgProgressWidth = mBgProgressWidth;
		postInvalidate();
	}

	public float getAboveProgressWidth() {
		return mAboveProgressWidth;
	}

	public void setAboveProgressWidth(int mAboveProgressWidth) {
		this.mAboveProgressWidth = mAboveProgressWidth;
		postInvalidate();
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	/**
	 * Must not be 0, because onDraw divides by it; mProgress is not adjusted to the new maximum,
	 * and the change shows on the next redraw.
	 */
	public void setMaxValue(int mMaxValue) {
		this.mMaxValue = mMaxValue;
	}

	private void init() {
		mStartY = 0;
		mProgressRealHeight = 20;
		mBorderColor = Color.rgb(4, 158, 182);
		mBackgroundColor = Color.WHITE;

		// Button colors are set before the Paints below are created, since each button Paint takes
		// its starting color from those fields.
		ButtonReleaseInit();
		mButtonTextSize = 32;

		mProgressColor = Color.rgb(4, 158, 182);
		mMaxValue = 10;
		isRoundRect = true;
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);
		mDownButtonBorderPaint = new Paint();
		mDownButtonBorderPaint.setColor(mLeftButtonBorderColor);
		mDownButtonPaint = new Paint();
		mDownButtonPaint.setColor(mLeftButtonColor);
		mDownButtonTextPaint = new Paint();
		mDownButtonTextPaint.setColor(mLeftButtonTextColor);
		mDownButtonTextPaint.setTextSize(mButtonTextSize);
		mDownButtonTextPaint.setStrokeWidth(4);

		mUpButtonBorderPaint = new Paint();
		mUpButtonBorderPaint.setColor(mRightButtonBorderColor);
		mUpButtonPaint = new Paint();
		mUpButtonPaint.setColor(mRightButtonColor);
		mUpButtonTextPaint = new Paint();
		mUpButtonTextPaint.setColor(mRightButtonTextColor);
		mUpButtonTextPaint.setTextSize(mButtonTextSize);
		mUpButtonTextPaint.setStrokeWidth(4);

		mProgressPaint = new Paint();
		mProgressPaint.setColor(mProgressColor);
		this.setOnTouchListener(this);
		// 分别设置一下填充模式
		initPain(false, mBorderPaint);
		initPain(true, mBackgroundPaint);
		initPain(true, mDownButtonPaint);
		initPain(false, mDownButtonBorderPaint);
		initPain(true, mDownButtonTextPaint);
		initPain(true, mUpButtonPaint);
		initPain(false, mUpButtonBorderPaint);
		initPain(true, mUpButtonTextPaint);
		initPain(true, mProgressPaint);

	}

	private void initPain(Boolean is_fill, Paint paint) {
		if (is_fill) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The bar height follows the measured width as in onSizeChanged, so the first layout is
		// already tall enough for the buttons.
		mProgressRealHeight = getMeasuredWidth() / 20;
		// With a measured width of 400, the bar is 400/20 = 20 px high, the button radius is 20/2
		// + 20 = 30, and the view is 62 px high.
		mUpButtonRadius = (int) (mProgressRealHeight / 2 + 20);
		mDownButtonRadius = mUpButtonRadius;

		// Height is fixed to the button diameter plus 2 px, so the round buttons fit whatever
		// height the layout asked for. The width is the one super.onMeasure decoded from its spec.
		this.setMeasuredDimension(getMeasuredWidth(),
				2 * mUpButtonRadius + 2);
		LayoutHeight = 2 * mUpButtonRadius + 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;

		mBgProgressWidth = mWidth;
		mProgressRealHeight = mWidth / 20;

		mUpButtonRadius = (int) (mProgressRealHeight / 2 + 20);
		mDownButtonRadius = mUpButtonRadius;

		// Continuing with width 400 and height 62: mStartY = (62 - 20)/2 = 21, bar bottom 41,
		// corner radius 15, mStartX = 60 - 15/2 = 53, and the track is 400 - 106 = 294 px.
		mStartY = (int) ((LayoutHeight - mProgressRealHeight) / 2);
		mProgressHeight = (int) (mProgressRealHeight + mStartY);
		mRadius = (int) (mProgressRealHeight / 2 + 5);

		// The track starts inside the left button's right edge and ends the same distance from the
		// right, so the buttons cover the bar's ends.
		mStartX = 2 * mDownButtonRadius - mRadius / 2;
		mDrawScaleWidth = mBgProgressWidth - mStartX * 2;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void RefreshProgressData() {
		// Multiplying before dividing keeps integer precision: progress 5 of 10 on a 294 px track
		// fills 294*5/10 = 147 px; an mMaxValue of 0 throws ArithmeticException.
		mAboveProgressWidth = mDrawScaleWidth * mProgress / mMaxValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mycanvas = canvas;
		/*****更新数据****/
		RefreshProgressData();

		// Background, then fill, then border, so the outline stays visible over the fill; the
		// buttons are drawn last and sit over both ends.
		drawRect(canvas, mBackgroundPaint, mStartX, mStartY, mBgProgressWidth
				- mStartX, mProgressHeight);
		drawRect(canvas, mProgressPaint, mStartX, mStartY, mStartX
				+ mAboveProgressWidth, mProgressHeight);
		drawRect(canvas, mBorderPaint, mStartX, mStartY, mBgProgressWidth
				- mStartX, mProgressHeight);
		drawDownButtonClick(canvas);
		drawUpButtonClick(canvas);
		super.onDraw(canvas);
	}

	// !left
	private void drawDownButtonClick(Canvas canvas) {
		mDownButtonPaint.setColor(mLeftButtonColor);
		// Circle at the left edge centered on the bar's vertical middle; the same box is used for
		// the border and for the touch hit test.
		RectF rect = new RectF(
				0,
				mStartY - mDownButtonRadius + mProgressRealHeight / 2,
				mDownButtonRadius * 2,
				mStartY + mDownButtonRadius + mProgressRealHeight / 2);
		canvas.drawOval(rect, mDownButtonPaint);
		mDownButtonBorderPaint.setColor(mLeftButtonBorderColor);
		RectF borderRect = new RectF(0, mStartY - mDownButtonRadius
				+ mProgressRealHeight / 2, mDownButtonRadius * 2, mStartY
				+ mDownButtonRadius + mProgressRealHeight / 2);
		canvas.drawOval(borderRect, mDownButtonBorderPaint);
		// The text paint, with stroke width 4, draws the minus sign as a horizontal line across
		// the middle half of the circle.
		mDownButtonTextPaint.setColor(mLeftButtonTextColor);

		// 横线
		canvas.drawLine(mDownButtonRadius / 2, mStartY
				+ mProgressRealHeight / 2, mDownButtonRadius * 3 / 2, mStartY
				+ mProgressRealHeight / 2, mDownButtonTextPaint);

	}

	// !right
	private void drawUpButtonClick(Canvas canvas) {
		mUpButtonPaint.setColor(mRightButtonColor);
		// Mirrors the left button against the right edge, 1 px in; it uses mDownButtonRadius,
		// which onMeasure and onSizeChanged keep equal to mUpButtonRadius.
		RectF rect = new RectF(mBgProgressWidth - mDownButtonRadius * 2 - 1,
				mStartY - mDownButtonRadius + mProgressRealHeight / 2,
				mBgProgressWidth - 1, mStartY + mDownButtonRadius
						+ mProgressRealHeight / 2);
		canvas.drawOval(rect, mUpButtonPaint);
		mUpButtonBorderPaint.setColor(mRightButtonBorderColor);
		RectF borderRect = new RectF(mBgProgressWidth - mDownButtonRadius * 2 - 1,
				mStartY - mDownButtonRadius + mProgressRealHeight / 2,
				mBgProgressWidth - 1, mStartY + mDownButtonRadius
						+ mProgressRealHeight / 2);
		canvas.drawOval(borderRect, mUpButtonBorderPaint);
		// A horizontal and a vertical line through the circle's center form the plus sign.
		mUpButtonTextPaint.setColor(mRightButtonTextColor);

		// 横线
		canvas.drawLine(mBgProgressWidth - mDownButtonRadius * 2
				+ mDownButtonRadius / 2, mStartY + mProgressRealHeight / 2,
				mBgProgressWidth - mDownButtonRadius * 2 + mDownButtonRadius
						* 3 / 2, mStartY + mProgressRealHeight / 2,
				mUpButtonTextPaint);
		// 竖线
		canvas.drawLine(mBgProgressWidth - mDownButtonRadius, mStartY
				- mDownButtonRadius / 2 + mProgressRealHeight / 2,
				mBgProgressWidth - mDownButtonRadius, mStartY
						+ mDownButtonRadius / 2 + mProgressRealHeight / 2,
				mUpButtonTextPaint);
	}

	private void drawRect(Canvas canvas, Paint paint, float left, float top,
			float right, float bottom) {
		RectF rectF = new RectF(left, top, right, bottom);
		// Corners use mRadius, derived from the bar height in onSizeChanged.
		if (isRoundRect) {
			canvas.drawRoundRect(rectF, mRadius, mRadius, paint);
		} else {
			canvas.drawRect(rectF, paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false when not adjustable leaves the events to other handlers; returning true
		// otherwise keeps the gesture, so UP and CANCEL reach this listener.
		if (!this.adjustable)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN changes the value, one step per press; moves are ignored, and
			// holding does not repeat.
			setOnTouchInit(event);
			this.postInvalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
		// Release or cancel restores both buttons' normal colors, whichever one was pressed.
		case MotionEvent.ACTION_UP:
			ButtonReleaseInit();
			this.postInvalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void ButtonReleaseInit() {
		mLeftButtonColor = Color.WHITE;
		mLeftButtonTextColor = Color.rgb(4, 158, 182);
		mLeftButtonBorderColor = Color.rgb(4, 158, 182);
		mRightButtonColor = Color.WHITE;
		mRightButtonTextColor = Color.rgb(4, 158, 182);
		mRightButtonBorderColor = Color.rgb(4, 158, 182);
	}

	private void ButtonDesableInit() {
		mLeftButtonColor = Color.rgb(206, 206, 240);
		mLeftButtonTextColor = Color.WHITE;
		mLeftButtonBorderColor = Color.WHITE;
		mRightButtonColor = Color.rgb(206, 206, 240);
		mRightButtonTextColor = Color.WHITE;
		mRightButtonBorderColor = Color.WHITE;
	}

	private void LeftButtonDownInit() {
		mLeftButtonColor = Color.rgb(206, 206, 240);
		mLeftButtonTextColor = Color.WHITE;
		mLeftButtonBorderColor = Color.WHITE;
		mRightButtonColor = Color.WHITE;
		mRightButtonTextColor = Color.rgb(4, 158, 182);
		mRightButtonBorderColor = Color.rgb(4, 158, 182);
	}

	private void RightButtonDownInit() {
		mLeftButtonColor = Color.WHITE;
		mLeftButtonTextColor = Color.rgb(4, 158, 182);
		mLeftButtonBorderColor = Color.rgb(4, 158, 182);
		mRightButtonColor = Color.rgb(206, 206, 240);
		mRightButtonTextColor = Color.WHITE;
		mRightButtonBorderColor = Color.WHITE;
	}

	private void setOnTouchInit(MotionEvent event) {
		// Hit test on the open bounding square of the left circle, so the square's corners outside
		// the circle also count.
		if (event.getX() > 0
				&& event.getX() < mDownButtonRadius * 2
				&& event.getY() > mStartY - mDownButtonRadius
						+ mProgressRealHeight / 2
				&& event.getY() < mStartY + mDownButtonRadius
						+ mProgressRealHeight / 2) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				LeftButtonDownInit();
			// Stops at 0.
			if (mProgress > 0)
				mProgress--;
		}
		if (event.getX() > mBgProgressWidth - mDownButtonRadius * 2 - 1
				&& event.getX() < mBgProgressWidth - 1
				&& event.getY() > mStartY - mDownButtonRadius
						+ mProgressRealHeight / 2
				&& event.getY() < mStartY + mDownButtonRadius
						+ mProgressRealHeight / 2) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				RightButtonDownInit();
			// Stops at mMaxValue.
			if (mProgress < mMaxValue)
				mProgress++;
		}
		// The listener is told on every press, even outside the buttons or when the value was
		// already at a limit.
		onProgressRefresh();
	}

	public void setOnButtonPressedListener(OnButtonPressedListener l) {
		mOnButtonPressedListener = l;
	}

	/**
	 * Called on the UI thread from onTouch with the value after the step.
	 */
	public static interface OnButtonPressedListener {
		public void onProgressChanged(DragProgress vBar, int current);
	}

	void onProgressRefresh() {
		if (mOnButtonPressedListener != null) {
			mOnButtonPressedListener
					.onProgressChanged(this, getProgress());
		}
	}
}
