/*
 * Lays out tiles of two sizes in rows inside a FrameLayout and lets the user reorder them by
 * long-press dragging. addItemView places each tile at the rowOffset cursor and records it in
 * mViewList, which the hit test and the reordering read. A touch down on a tile copies its image
 * and schedules a long press. Once that fires, a translucent copy follows the finger through the
 * window manager, and each move looks up the tile under the finger. After a short pause the layout
 * is rebuilt with the dragged tile at that index, and the parent is cast to ScrollView and
 * scrolled near its edges.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.com.broadlink.econtrol.plus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetroLayout extends FrameLayout  {
	
	/**
	 * Slot of one tile. x excludes the left padding, because the view sits at x + padding, and
	 * pointToPosition hit-tests against the view's left margin.
	 */
	class ViewRange {
		public View view;
		public int celltype, x, y, width, height;
	}

	public class Item {
		public int mType;
		public int mRow;

		public Item(int type, int row) {
			mType = type;
			mRow = row;
		}
	}

	/**
	 * Tile sizes and the row width are static, so all instances share them and setMetroItemSize
	 * changes them for every one.
	 */
	private static int VIEW_WIDTH = 768;

	public static final int Horizontal = 1;
	
	public static final int Normal = 2;

	private static int ITEM_H_WIDTH = -1;

	private static int ITEM_H_HEIGHT = -1;

	private static int ITEM_NORMAL_SIZE = -1;

	private static int PADDING;

	/**
	 * Layout cursor: index 0 is the x where the next tile starts, index 1 the top of the current
	 * row.
	 */
	private int[] rowOffset = new int[] { 0, 0 };

	private List<ViewRange> mViewList = new ArrayList<ViewRange>();

	private Context mContext;

	private int mDownX, mDownY;

	/**
	 * Indexes in mViewList of the dragged tile and of the tile under the finger; -1 means none.
	 */
	private int mDragPosition, mNewPosition;
	private boolean mCanLongTouchDrag = true;
	private Handler mHandler = new Handler();
	private Vibrator mVibrator;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowLayoutParams;
	private Bitmap mDragBitmap;
	private int mStatusHeight;

	/**
	 * Finger offsets inside the dragged tile and the view-to-screen offsets, which together give
	 * the copy's screen position.
	 */
	private int mPoint2ItemTop;
	private int mPoint2ItemLeft;
	private int mOffset2Top;
	private int mOffset2Left;
	private ImageView mDragImageView;
	private View mStartDragItemView;

	private int moveX, moveY;

	public MetroLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public MetroLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		mStatusHeight = getStatusHeight(mContext);
		// Sizes come from resources only in the first instance; later instances keep whatever is
		// already set.
		if (ITEM_H_WIDTH == -1) {
			ITEM_H_WIDTH = getResources().getDimensionPixelSize(R.dimen.metro_item_h_width);
			ITEM_H_HEIGHT = getResources().getDimensionPixelSize(R.dimen.metro_item_h_height);
			ITEM_NORMAL_SIZE = getResources().getDimensionPixelSize(R.dimen.metro_item_normal_size);
			PADDING = getResources().getDimensionPixelSize(R.dimen.metro_item_padding);
		}
		this.setClipChildren(false);
		this.setClipToPadding(false);
		// 取得系统震动服务实例
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setMetroItemSize(int view_width, int item_h_width, int item_h_height, int item_normal_size, int padding) {
		VIEW_WIDTH = view_width;
		ITEM_H_WIDTH = item_h_width;
		ITEM_H_HEIGHT = item_h_height;
		ITEM_NORMAL_SIZE = item_normal_size;
		PADDING = padding;
	}

	/**
	 * Uses the top of the visible display frame. When that is 0, it falls back to the platform's
	 * internal status bar dimension found by reflection, and stays 0 if that fails. The context
	 * must be an Activity.
	 */
	private static int getStatusHeight(Context context) {
		int statusHeight = 0;
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusHeight = frame.top;
		if (0 == statusHeight) {
			Class<?> dimenClass;
			try {
				dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimen = dimenClass.newInstance();
				int statusBarHeightId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString());
				statusHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	public ViewRange getItemView(int position) {
		if (position >= mViewList.size()) {
			return null;
		}
		return mViewList.get(position);
	}

	public View addItemView(View view, int celltype) {
		return addItemView(view, celltype, PADDING);
	}
	
	public void clearItems() {
		this.removeAllViews();
		rowOffset[0] = 0;
		rowOffset[1] = 0;
		mViewList.clear();
	}

	public View addItemView(View view, int celltype, int padding) {
		view.setFocusable(true);

		int width = 0;
		int height = 0;
		// Any other celltype leaves the tile at 0 by 0.
		switch (celltype) {
		case Horizontal:
			width = ITEM_H_WIDTH;
			height = ITEM_H_HEIGHT;
			break;
		case Normal:
			width = height = ITEM_NORMAL_SIZE;
			break;
		}

		int x = rowOffset[0];
		int y = rowOffset[1];

		// Wraps when the tile plus its gap would pass the row width, moving down by this tile's
		// height. Example: width 768, 240 px tiles, 12 px padding: x goes 0, 252, 504, 756; the
		// fourth needs 1008 > 768, so it starts at x 0, y 252.
		if (x + width + padding > VIEW_WIDTH) {
			x = 0;
			y += height + padding;
		}

		FrameLayout.LayoutParams params = new LayoutParams(width, height);
		// Padding becomes each tile's left gap; the recorded x excludes it.
		params.leftMargin = x + padding;
		params.topMargin = y;
		params.rightMargin = getPaddingRight();
		view.setFocusable(true);
		this.addView(view, params);

		rowOffset[0] = x + width + padding;
		rowOffset[1] = y;

		ViewRange v = new ViewRange();
		v.view = view;
		v.x = x;
		v.y = y;
		v.width = width;
		v.height = height;
		v.celltype = celltype;

		mViewList.add(v);

		return view;
	}

	/**
	 * Runs after a one-second hold on a tile. It hides the real tile and shows the floating copy,
	 * which later moves drag along.
	 */
	private Runnable mLongClickRunnable = new Runnable() {
		public void run() {
			// 禁止外层Layout拦截当前touch事件，否则接下来的MOVE和UP会被外层捕获，就拖不动了
			getParent().requestDisallowInterceptTouchEvent(true);
			mVibrator.vibrate(50);
			mStartDragItemView.setVisibility(View.INVISIBLE);

			// 创建拖动用的镜像，开始拖动
			createDragImage(mDragBitmap, mDownX, mDownY);
		}
	};

	/**
	 * While the drag is moving, rawY in the bottom fifth of the parent's height scrolls down 5 px
	 * and in the top fifth scrolls up 5 px, repeating every 200 ms; anywhere else scrolling stops.
	 * Example: a 1000 px parent scrolls above 800 or below 200.
	 */
	private Runnable mScrollRunnable = new Runnable() {
		int scrollY = 0;

		@Override
		public void run() {
			scrollY = 0;
			ScrollView parent = (ScrollView) (MetroLayout.this.getParent());
			int scrollTop = parent.getHeight() / 5;
			int scrollBottom = parent.getHeight() * 4 / 5;

			if (parent.getScrollY() >= MetroLayout.this.getHeight() ) {
				mHandler.removeCallbacks(mScrollRunnable);
			}

			if (rawY > scrollBottom) {
				scrollY = -5;
				mHandler.postDelayed(mScrollRunnable, 200);
			} else if (rawY < scrollTop) {
				scrollY = 5;
				mHandler.postDelayed(mScrollRunnable, 200);
			} else {
				scrollY = 0;
				mHandler.removeCallbacks(mScrollRunnable);
			}

			parent.scrollTo(0, parent.getScrollY() - scrollY);
		}
	};

	/**
	 * Posted with a delay so onSwapItem can debounce rebuilds.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshView();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Remember where the motion event started

		int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 接收到down事件，对触点的坐标进行记录
			// 准备拷贝响应的Item镜像到WindowManager上，供拖动使用
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
			mNewPosition = -1;
			mDragPosition = pointToPosition(mDownX, mDownY);
			if (mDragPosition < 0 || !mCanLongTouchDrag) {
				// 如果接收down事件时，没有选中任何一个Item，或不允许长按拖动，则不执行拖动
				return super.onTouchEvent(ev);
			}
			mStartDragItemView = mViewList.get(mDragPosition).view;
			mPoint2ItemTop = mDownY - mStartDragItemView.getTop();
			mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();

			// Difference between raw and view coordinates, used to place the copy in screen space.
			mOffset2Top = (int) (ev.getRawY() - mDownY);
			mOffset2Left = (int) (ev.getRawX() - mDownX);
			// The drawing cache is on only long enough to copy it into mDragBitmap.
			mStartDragItemView.setDrawingCacheEnabled(true);

			// 存储被拖动的数据
			mDragBitmap = Bitmap.createBitmap(mStartDragItemView.getDrawingCache());
			mStartDragItemView.setDrawingCacheEnabled(false);
			mStartDragItemView.destroyDrawingCache();

			// The drag starts only if this survives 1000 ms; leaving the tile, lifting the finger
			// or a cancel removes it.
			mHandler.postDelayed(mLongClickRunnable, 1000);
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = (int) ev.getX();
			moveY = (int) ev.getY();
			// Stored for the scroll runnable.
			rawY = (int) ev.getRawY();

			// 首先判断是否进入longTouch状态，即是否触发了mLongClickRunnable
			// 在这个Runnable触发之前，只要触点移出了Item，则取消长按事件的触发，即mHandler.removeCallbacks(mLongClickRunnable);
			// 后面的代码主要处理拖动过程中的内容
			mOffset2Top = (int) (ev.getRawY() - moveY);
			// Recomputed on every move because scrolling shifts the view on screen.
			mOffset2Left = (int) (ev.getRawX() - moveX);

			// 如果处于拖动状态
			if (mDragImageView != null) {

				// 禁止外层layout拦截当前touch事件
				// 否则MOVE和UP会被外层捕获
				getParent().requestDisallowInterceptTouchEvent(true);
				// 处理拖动过程
				onDragItem(moveX, moveY);
			}
			if (!isTouchInItem(mStartDragItemView, moveX, moveY)) {
				mHandler.removeCallbacks(mLongClickRunnable);
			}
			// Returning true keeps move events coming.
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(mLongClickRunnable);
			// 取消长按任务
			if (mDragImageView != null) {
				// touch事件结束，对镜像、被隐藏的item进行处理
				existDrag();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Latest raw y of the finger, written by moves and read by the scroll runnable.
	 */
	private int rawY;

	/**
	 * refreshView keeps mDragPosition on the dragged tile, so this shows that tile again.
	 */
	private void existDrag() {
		View moveView = mViewList.get(mDragPosition).view;
		if (moveView != null)
			moveView.setVisibility(View.VISIBLE);
		removeDragImage();
		mHandler.removeCallbacks(mScrollRunnable);
	}

	private void removeDragImage() {
		// 从屏幕中删除镜像
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			// A null copy tells onTouchEvent no drag is in progress.
			mDragImageView = null;
		}
	}

	private void createDragImage(Bitmap bitmap, int downX, int downY) {
		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
		mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowLayoutParams.x = downX - mPoint2ItemLeft + mOffset2Left;
		// Screen position of the tile's corner: finger minus its offset inside the tile, plus the
		// view-to-screen offset, less the status bar height.
		mWindowLayoutParams.y = downY - mPoint2ItemTop + mOffset2Top - mStatusHeight;

		mWindowLayoutParams.alpha = 0.55f;
		mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The copy takes neither focus nor touches, so touches keep reaching this layout.
		mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		mDragImageView = new ImageView(getContext());
		mDragImageView.setImageBitmap(bitmap);
		mWindowManager.addView(mDragImageView, mWindowLayoutParams);
	}

	private void onDragItem(int moveX, int moveY) {
		mWindowLayoutParams.x = moveX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = moveY - mPoint2ItemTop + mOffset2Top - mStatusHeight;
		mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams); // 更新镜像的位置
		onSwapItem(moveX, moveY);
		// Every move restarts the single scroll pass.
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.post(mScrollRunnable);
	}

	/**
	 * Inclusive bounds; null counts as outside.
	 */
	private boolean isTouchInItem(View dragView, int x, int y) {
		if (dragView == null) {
			return false;
		}
		int leftOffset = dragView.getLeft();
		int topOffset = dragView.getTop();
		if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
			return false;
		}
		if (y < topOffset || y > topOffset + dragView.getHeight()) {
			return false;
		}
		return true;
	}

	private void onSwapItem(int moveX, int moveY) {
		// 获取我们手指移动到了哪个item上面
		mNewPosition = pointToPosition(moveX, moveY);
		// Each move cancels the pending rebuild, so one runs only after 50 ms with no further
		// move.
		mHandler.removeCallbacks(mRefreshRunnable);
		mHandler.postDelayed(mRefreshRunnable, 50);
	}

	private void refreshView() {

		// Nothing to do when either index is unknown or the finger is over the tile's own slot.
		if (mDragPosition == -1 || mNewPosition == -1) {
			return;
		}

		if (mDragPosition == mNewPosition) {
			return;
		}
		// Copy the records before clearItems empties mViewList.
		List<ViewRange> tempViewList = new ArrayList<ViewRange>();
		tempViewList.addAll(mViewList);
		clearItems();

		if (mDragPosition != -1 && mNewPosition != -1) {
			ViewRange item = tempViewList.get(mDragPosition);
			// Bubbles the dragged record to the target index, shifting those between by one.
			// Example: moving 1 to 3 turns A B C D into A C B D, then A C D B.
			if (mDragPosition < mNewPosition) {
				for (int i = mDragPosition; i < mNewPosition; i++) {
					Collections.swap(tempViewList, i, i + 1);
				}
			} else if (mDragPosition > mNewPosition) {
				for (int i = mDragPosition; i > mNewPosition; i--) {
					Collections.swap(tempViewList, i, i - 1);
				}
			}
			tempViewList.set(mNewPosition, item);
		}

		// Re-adding recomputes every slot from the start, always with the default PADDING.
		for (int i = 0; i < tempViewList.size(); i++) {
			addItemView(tempViewList.get(i).view, tempViewList.get(i).celltype);
		}
		// Later rebuilds and existDrag now find the dragged tile at its new index.
		mDragPosition = mNewPosition;
	}

	/**
	 * 根据x、y坐标获得所对应的item位置
	 */
	private int pointToPosition(int x, int y) {

		// Strict comparisons make tile edges and the gaps between tiles miss, returning -1. x is
		// checked from the left margin, y from the recorded top.
		for (int i = 0; i < mViewList.size(); i++) {
			ViewRange range = mViewList.get(i);

			int left = ((FrameLayout.LayoutParams) range.view.getLayoutParams()).leftMargin;
			if (x > left && x < (left + range.width) && y > range.y && y < (range.y + range.height)) {
				return i;
			}

		}

		return -1;
	}
}
