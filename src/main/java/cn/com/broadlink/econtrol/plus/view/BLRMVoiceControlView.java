/*
 * Treats the whole layout as a two-zone volume rocker. A touch-down in the top eighth of its
 * height acts as the up button and one in the bottom eighth as the down button: the matching
 * pressed background is shown and that zone's listener gets onDown. Lift or cancel restores the
 * default background and calls onUp on the zone chosen at touch-down, and middle touches call
 * nothing.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;

public class BLRMVoiceControlView extends RelativeLayout{

	private OnButtonTouchListener mUpButton;
	private OnButtonTouchListener mdownButton;
	
	
	/**
	 * 0 for up, 1 for down, -1 for the middle. It is kept from ACTION_DOWN so onUp reaches the
	 * same listener even if the finger has moved.
	 */
	private int downType = 0;
	public BLRMVoiceControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BLRMVoiceControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BLRMVoiceControlView(Context context) {
		super(context);
		init();
	}
	
	public void setUpBtnTouchListener(OnButtonTouchListener listener){
		this.mUpButton = listener;
	}
	
	public void setDownBtnTouchListenner(OnButtonTouchListener listener){
		this.mdownButton = listener;
	}

	public void init(){
		setBackgroundResource(R.drawable.vol_default_bg);
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Integer division: with height 400 the up zone is y ≤ 50 and the down zone is
					// y ≥ 350.
					if(event.getY() <= getHeight() / 8){
						setBackgroundResource(R.drawable.vol_up_bg);
						// downType changes whether or not the matching listener is set.
						downType = 0;
						if(mUpButton != null){
							mUpButton.onDown();
						}
					} else if(event.getY() >= getHeight() / 8 * 7){
						setBackgroundResource(R.drawable.vol_down_bg);
						downType = 1;
						if(mdownButton != null){
							mdownButton.onDown();
						}
					} else {
						downType = -1;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setBackgroundResource(R.drawable.vol_default_bg);
					switch (downType) {
					case 0:
						if(mUpButton != null)mUpButton.onUp();
						break;
					case 1:
						if(mdownButton != null)mdownButton.onUp();
						break;
					default:
						break;
					}
					break;
				}
				// Returning true for the down event is what makes the view receive the up or
				// cancel that follows.
				return true;
			}
		});
	}
	
	public interface OnButtonTouchListener{
		
		public void onDown();
		public void onUp();
	}
}
