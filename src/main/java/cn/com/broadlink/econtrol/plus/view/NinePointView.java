/*
 * Shows a 3×3 grid of dot images and lights a chosen set of them from a string of digits. initView
 * builds three horizontal rows of three ImageViews inside this vertical layout, and every dot
 * starts with the unselected drawable. setNineValue first resets every dot through clearView, then
 * switches on one dot per digit.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;

public class NinePointView extends LinearLayout {

	/**
	 * The dots are in row-major order: mView1 to mView3 form the top row and mView7 to mView9 the
	 * bottom row.
	 */
	private ImageView mView1, mView2, mView3, mView4, mView5, mView6, mView7, mView8, mView9;

	public NinePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NinePointView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// llp1 spaces the middle column 10 pixels from its neighbours, and llp2 puts 10 pixels
		// above the second and third rows. Both start at wrap-content.
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		llp1.leftMargin = 10;
		llp1.rightMargin = 10;
		llp2.topMargin = 10;

        setOrientation(VERTICAL);
		mView1 = new ImageView(context);
		mView2 = new ImageView(context);
		mView3 = new ImageView(context);
		mView4 = new ImageView(context);
		mView5 = new ImageView(context);
		mView6 = new ImageView(context);
		mView7 = new ImageView(context);
		mView8 = new ImageView(context);
		mView9 = new ImageView(context);

		// One LayoutParams object is shared by the three middle-column dots, so changing it alters
		// all three.
		mView2.setLayoutParams(llp1);
		mView5.setLayoutParams(llp1);
		mView8.setLayoutParams(llp1);

		//设置背景图片
		mView1.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView2.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView3.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView4.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView5.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView6.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView7.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView8.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView9.setBackgroundResource(R.drawable.gs_point_small_unselected);

		LinearLayout ll1 = new LinearLayout(context);
		LinearLayout ll2 = new LinearLayout(context);
		LinearLayout ll3 = new LinearLayout(context);

		ll1.setOrientation(HORIZONTAL);
		ll2.setOrientation(HORIZONTAL);
		ll3.setOrientation(HORIZONTAL);

		ll1.addView(mView1);
		ll1.addView(mView2);
		ll1.addView(mView3);

		ll2.addView(mView4);
		ll2.addView(mView5);
		ll2.addView(mView6);

		ll3.addView(mView7);
		ll3.addView(mView8);
		ll3.addView(mView9);

		// The first row keeps its default params, so only the gaps between rows get the top
		// margin.
		ll2.setLayoutParams(llp2);
		ll3.setLayoutParams(llp2);
		addView(ll1);
		addView(ll2);
		addView(ll3);
	}

	/**
	 * Puts every dot back to the unselected image. setNineValue relies on this so that dots from
	 * an earlier value do not stay lit.
	 */
	public void clearView () {
		mView1.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView2.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView3.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView4.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView5.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView6.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView7.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView8.setBackgroundResource(R.drawable.gs_point_small_unselected);
		mView9.setBackgroundResource(R.drawable.gs_point_small_unselected);
		invalidate();
	}
	/**
	 * Each character is read as a single digit from 0 to 8 naming a dot in row-major order; "048"
	 * lights the top-left, centre and bottom-right dots. A repeated digit just sets the same dot
	 * again, and a 9 matches no case and is ignored. A non-digit character makes Integer.parseInt
	 * throw NumberFormatException after the grid has already been cleared.
	 */
	public void setNineValue(String value) {
		clearView();
		for (int i = 0; i < value.length(); i++) {
			switch (Integer.parseInt(String.valueOf(value.charAt(i)))) {
				case 0:
					mView1.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 1:
					mView2.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 2:
					mView3.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 3:
					mView4.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 4:
					mView5.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 5:
					mView6.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 6:
					mView7.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 7:
					mView8.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
				case 8:
					mView9.setBackgroundResource(R.drawable.gs_point_small_selected);
					break;
			
			}
		}
		invalidate();
	}

}
