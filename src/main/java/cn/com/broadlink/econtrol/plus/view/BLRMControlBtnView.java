/*
 * Compound remote-control key: a centred title with an up and a down ImageButton, placed top and
 * bottom when orientation is 0 and left and right otherwise. The two-argument constructor reads
 * images, sizes, margins, tags and backgrounds from XML attributes into fields. Every constructor
 * then calls init, which builds and adds the child views from those fields, followed by
 * setButtonEnable(true), which needs those buttons to exist. While enabled, pressing a button
 * swaps the whole view's background to that button's pressed drawable and restores it on release
 * or cancel. Click handling is left to listeners set through setOnUpClickListener and
 * setOnDownClickListener.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

public class BLRMControlBtnView extends RelativeLayout {

	/**
	 * Image for the up button. A value of 0 means no image, and init then stretches the button to
	 * the view's full height. The XML constructor overwrites this with the attribute, or with 0
	 * when the attribute is missing.
	 */
	private int UPBUTTON_BG = R.drawable.rm_icon_wind_up;
	private int DOWNBUTTON_BG = R.drawable.rm_icon_wind_down;
	
	private int upButton_marginTop = 0;
	private int upButton_marginBottom = 0;
	private int upButton_marginLeft = 0;
	private int upButton_marginRight = 0;
	private String upButtonStr = "";
	private int upButtonTextSize = 0;
	private int upButtonColor = 0;
	private int upButton_Height = 0;
	private int upButton_Width = 0;

	private int downButton_marginTop = 0;
	private int downButton_marginBottom = 0;
	private int downButton_marginLeft = 0;
	private int downButton_marginRight = 0;
	private String downButtonStr = "";
	private int downButtonTextSize = 0;
	private int downButtonColor = 0;
	private int downButton_Height = 0;
	private int downButton_Width = 0;
	/**
	 * 0 stacks the buttons vertically; any other value places them side by side.
	 */
	private int orientation = 0;

	private ImageButton mPlusBtn = null;
	private ImageButton mDownBtn = null;
	private TextView mTitleView = null;
	private String title;
	private String upButton_Tag;
	private String downButton_Tag;
	
	/**
	 * Backgrounds for the whole view, in order: while the up button is pressed, while the down
	 * button is pressed, and at rest.
	 */
	private int mUpClickBG = R.drawable.tv_btn_up_bg;
	private int mDownClickBG = R.drawable.tv_btn_low_bg;
	private int mViewBG = R.drawable.tv_btn_default_bg;

	public BLRMControlBtnView(Context context) {
		super(context);
		init(context);
		setButtonEnable(true);
	}

	public BLRMControlBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only this constructor reads the attributes. Each size goes through BLCommonUtils.dip2px
		// before it is stored. A missing size stays 0, which init reads as not set. A missing
		// image attribute gives 0 here, unlike the field default.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BLRMControlBtnView);
			UPBUTTON_BG = a.getResourceId(R.styleable.BLRMControlBtnView_rmcUpButtonBg, 0);
			DOWNBUTTON_BG = a.getResourceId(R.styleable.BLRMControlBtnView_rmcDownButtonBg, 0);
			downButton_marginTop = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnMarginTop, 0));
			downButton_marginBottom = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnMarginBottom, 0));
			downButton_marginRight = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnMarginRight, 0));
			downButton_marginLeft = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnMarginLeft, 0));
			downButton_Height = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnHeight, 0));
			downButton_Width = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcDownBtnWidth, 0));
			upButton_marginTop = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnMarginTop, 0));
			upButton_marginBottom = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnMarginBottom, 0));
			upButton_marginLeft = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnMarginLeft, 0));
			upButton_marginRight = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnMarginRight, 0));
			upButton_Height = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnHeight, 0));
			upButton_Width = BLCommonUtils.dip2px(context, a.getDimension(R.styleable.BLRMControlBtnView_rmcUpBtnWidth, 0));
			orientation = a.getInt(R.styleable.BLRMControlBtnView_rmcOrientation, 0);
			title = a.getString(R.styleable.BLRMControlBtnView_rmcTitle);
			upButton_Tag = a.getString(R.styleable.BLRMControlBtnView_rmcUpBtnTag);
			downButton_Tag = a.getString(R.styleable.BLRMControlBtnView_rmcDownBtnTag);
			mViewBG = a.getResourceId(R.styleable.BLRMControlBtnView_rmcViewBg, R.drawable.tv_btn_default_bg);
			mUpClickBG = a.getResourceId(R.styleable.BLRMControlBtnView_rmcViewUpClickBg, R.drawable.tv_btn_up_bg);
			mDownClickBG = a.getResourceId(R.styleable.BLRMControlBtnView_rmcViewDownClickBg, R.drawable.tv_btn_low_bg);
			// Releases the TypedArray once every value has been copied into fields; it must not be
			// read afterwards.
			a.recycle();
		}
		init(context);
		setButtonEnable(true);
	}

	/**
	 * The attribute set goes to the superclass only, so this view keeps the field defaults.
	 */
	public BLRMControlBtnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		setButtonEnable(true);
	}

	/**
	 * Each call adds a title and two new buttons as children; the constructors call it once, after
	 * the fields are filled.
	 */
	public void init(Context context) {
		mPlusBtn = new ImageButton(context);
		mDownBtn = new ImageButton(context);
		mPlusBtn.setBackgroundResource(0);
		mDownBtn.setBackgroundResource(0);

		mTitleView = new TextView(context);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTitleView.setLayoutParams(titleParams);
		// title is null unless the XML constructor read it.
		mTitleView.setText(title);
		
		/*
		 * UP Button
		 */
		RelativeLayout.LayoutParams layoutParamsForUpButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if (orientation == 0) {
			layoutParamsForUpButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParamsForUpButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			layoutParamsForUpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParamsForUpButton.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		if (UPBUTTON_BG == 0) {											//如果UP button 没有设置图片资源，就让button 填满ItemView
			layoutParamsForUpButton.height = LayoutParams.FILL_PARENT;
		}
		// A fixed size applies only when both height and width are non-zero, and it overrides the
		// stretched height. For example, a height of 40 with width 0 leaves the wrap or fill sizes
		// in place.
		if (upButton_Height != 0 && upButton_Width != 0) {
			layoutParamsForUpButton.height = upButton_Height;
			layoutParamsForUpButton.width = upButton_Width;
		}
		// The up button takes only top and left margins, and the down button only bottom and
		// right.
		layoutParamsForUpButton.topMargin = upButton_marginTop;		
		layoutParamsForUpButton.leftMargin = upButton_marginLeft;		
		mPlusBtn.setLayoutParams(layoutParamsForUpButton);
		mPlusBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mPlusBtn.setImageResource(UPBUTTON_BG);

		/*
		 * DOWN Button
		 */				
		RelativeLayout.LayoutParams layoutParamsForDownButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if (orientation == 0) {
			layoutParamsForDownButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsForDownButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			layoutParamsForDownButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsForDownButton.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		if (DOWNBUTTON_BG == 0) {											//如果DOWN button 没有设置图片资源，就让button 填满ItemView
			layoutParamsForDownButton.height = LayoutParams.FILL_PARENT;
		}
		if (downButton_Width != 0 && downButton_Height != 0) {
			layoutParamsForDownButton.height = downButton_Height;
			layoutParamsForDownButton.width = downButton_Width;
		}
		layoutParamsForDownButton.bottomMargin = downButton_marginBottom;		
		layoutParamsForDownButton.rightMargin = downButton_marginRight;		
		mDownBtn.setLayoutParams(layoutParamsForDownButton);
		mDownBtn.setImageResource(DOWNBUTTON_BG);
		mDownBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Because they are added in this order, the buttons draw above the title where they
		// overlap.
		addView(mTitleView);
		addView(mPlusBtn);
		addView(mDownBtn);
		this.setBackgroundResource(mViewBG);
		// Tags are set only when both are non-empty; a single tag alone sets neither.
		if (!TextUtils.isEmpty(upButton_Tag) && !TextUtils.isEmpty(downButton_Tag)) {
			mPlusBtn.setTag(upButton_Tag);
			mDownBtn.setTag(downButton_Tag);
		}
	}

	/**
	 * Replaces only the button images; the layout sizes chosen in init from the original images
	 * stay as they were.
	 */
	public void setBackground(int upButtonID, int downButtonID) {
		mPlusBtn.setImageResource(upButtonID);
		mDownBtn.setImageResource(downButtonID);
	}
	/**
	 * Either branch replaces both touch listeners. Each listener returns false, so the buttons
	 * still handle the event and their click listeners fire whether enabled or not.
	 */
	public void setButtonEnable(boolean enabled) {
		if (enabled) {
			mPlusBtn.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Press and release swap the container background, not the button's own,
						// so the whole key shows the pressed state.
						BLRMControlBtnView.this.setBackgroundResource(mUpClickBG);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						BLRMControlBtnView.this.setBackgroundResource(mViewBG);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					default:
						break;
					}
					return false;
				}
			});
			mDownBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						BLRMControlBtnView.this.setBackgroundResource(mDownClickBG);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						BLRMControlBtnView.this.setBackgroundResource(mViewBG);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					default:
						break;
					}
					return false;
				}
			});
		} else {
			// When disabled, the listeners change nothing, so pressing leaves the background at
			// rest.
			mPlusBtn.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					default:
						break;
					}
					return false;
				}
			});
			mDownBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					default:
						break;
					}
					return false;
				}
			});
		}
		
	}
	
	/**
	 * Replaces any title read from XML.
	 */
	public void setTitle(int resId) {
		mTitleView.setText(resId);
	}
	
	public void setOnUpClickListener(OnClickListener l) {
		mPlusBtn.setOnClickListener(l);
	}

	public void setOnDownClickListener(OnClickListener l) {
		mDownBtn.setOnClickListener(l);
	}
	
	/**
	 * Returns the live child buttons, so callers can change them directly.
	 */
	public ImageButton getUpButton() {
		return mPlusBtn;
	}
	
	public ImageButton getDownButton() {
		return mDownBtn;
	}

}
