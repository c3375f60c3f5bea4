// Stand-in for the vendored drag-sort controller that the UI kit imports: only the members the kit calls.
// Written from the kit's call sites (ListSectionView.SectionController); not the public library.
package com.obnovia.appcorekit.vendors.DragNDrop;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;

/**
 * Touch listener for a {@link DragSortListView}: a touch that goes down on a row's drag handle
 * starts a drag of that row; a tap (down then up without moving) on a row's click-remove view
 * removes the row. The subclass says where a drag starts and supplies the
 * {@link DragSortListView.FloatViewManager} methods.
 */
public abstract class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager
{
	/** Remove mode: a tap on the view with the click-remove id removes its row. */
	public static final int CLICK_REMOVE = 0;

	private final DragSortListView mListView;
	private final int mTouchSlop;
	private boolean mRemoveEnabled;
	private int mRemoveMode = CLICK_REMOVE;
	private int mClickRemoveId = View.NO_ID;

	// Current gesture.
	private boolean mConsuming;          // this gesture belongs to the controller (drag or remove tap)
	private int mClickRemoveHitPos = AdapterView.INVALID_POSITION;
	private float mDownX;
	private float mDownY;

	// The list may hand the same event twice (onInterceptTouchEvent, then the touch listener).
	private MotionEvent mLastEvent;
	private int mLastAction;
	private long mLastTime;
	private float mLastX;
	private float mLastY;
	private boolean mLastResult;

	public DragSortController(DragSortListView listView)
	{
		mListView = listView;
		mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public void setRemoveEnabled(boolean enabled)
	{
		mRemoveEnabled = enabled;
	}

	public boolean isRemoveEnabled()
	{
		return mRemoveEnabled;
	}

	/** Only {@link #CLICK_REMOVE} (0) removes anything; other modes disable removal. */
	public void setRemoveMode(int mode)
	{
		mRemoveMode = mode;
	}

	/** Id of the view inside a row that removes the row when tapped; -1 for none. */
	public void setClickRemoveId(int id)
	{
		mClickRemoveId = id;
	}

	/**
	 * The list position of the row whose descendant with {@code viewId} is under the touch point
	 * (event coordinates relative to the list), or -1.
	 */
	public int viewIdHitPosition(MotionEvent ev, int viewId)
	{
		if (viewId == View.NO_ID) return -1;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = mListView.pointToPosition(x, y);
		if (position == AdapterView.INVALID_POSITION) return -1;
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		if (row == null) return -1;
		View target = row.findViewById(viewId);
		if (target == null || target.getVisibility() != View.VISIBLE) return -1;

		// Bounds of target in the list's coordinates.
		int left = 0;
		int top = 0;
		View v = target;
		while (v != row)
		{
			left += v.getLeft();
			top += v.getTop();
			ViewParent parent = v.getParent();
			if (!(parent instanceof View)) return -1;
			v = (View) parent;
			if (v.getVisibility() != View.VISIBLE) return -1;
			left -= v.getScrollX();
			top -= v.getScrollY();
		}
		left += row.getLeft();
		top += row.getTop();
		boolean hit = x >= left && x < left + target.getWidth() && y >= top && y < top + target.getHeight();
		return hit ? position : -1;
	}

	/** The row whose drag handle is under the touch, or -1. */
	public abstract int dragHandleHitPosition(MotionEvent ev);

	/** The row a touch-down starts dragging, or -1. */
	public abstract int startDragPosition(MotionEvent ev);

	/**
	 * Touch-down: records a hit on the click-remove view (remove enabled, click-remove mode), else
	 * starts a drag at {@link #startDragPosition} when dragging is enabled. True if the gesture is
	 * taken by the controller.
	 */
	public boolean onDown(MotionEvent ev)
	{
		mClickRemoveHitPos = -1;
		if (mRemoveEnabled && mRemoveMode == CLICK_REMOVE && mClickRemoveId != View.NO_ID)
			mClickRemoveHitPos = viewIdHitPosition(ev, mClickRemoveId);
		if (mClickRemoveHitPos >= 0) return true;

		if (mListView.isDragEnabled())
		{
			int position = startDragPosition(ev);
			if (position >= 0) return mListView.beginDrag(position, (int) ev.getX(), (int) ev.getY());
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		if (ev == mLastEvent && ev.getActionMasked() == mLastAction && ev.getEventTime() == mLastTime
				&& ev.getX() == mLastX && ev.getY() == mLastY)
			return mLastResult;
		boolean result = handleTouch(ev);
		mLastEvent = ev;
		mLastAction = ev.getActionMasked();
		mLastTime = ev.getEventTime();
		mLastX = ev.getX();
		mLastY = ev.getY();
		mLastResult = result;
		return result;
	}

	private boolean handleTouch(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			mDownX = ev.getX();
			mDownY = ev.getY();
			mConsuming = onDown(ev);
			return mConsuming;
		}

		if (mListView.isDragging())
		{
			mListView.handleDragEvent(ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) endGesture();
			return true;
		}

		if (!mConsuming) return false;
		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)
					mClickRemoveHitPos = -1; // moved: no longer a tap
				break;
			case MotionEvent.ACTION_UP:
				int position = mClickRemoveHitPos;
				endGesture();
				if (position >= 0) mListView.removeItem(position);
				break;
			case MotionEvent.ACTION_CANCEL:
				endGesture();
				break;
			default:
				break;
		}
		return true;
	}

	private void endGesture()
	{
		mConsuming = false;
		mClickRemoveHitPos = -1;
	}
}
