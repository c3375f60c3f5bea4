// Stand-in for the vendored drag-sort list widget that the UI kit imports: only the members the kit calls.
// Written from the kit's call sites (ListSectionView, ListSectionViewAdapter); not the public library.
package com.obnovia.appcorekit.vendors.DragNDrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new position. A {@link DragSortController} set as the
 * list's touch listener starts drags and click-removes; this class follows the drag, asks the
 * {@link DragListener} which targets are allowed and reports the result to the {@link DropListener}.
 */
public class DragSortListView extends ListView
{
	/** Told once, on release, where the dragged row goes (the last target the DragListener accepted). */
	public interface DropListener
	{
		void drop(int from, int to);
	}

	/** Told when a row is removed (click on its remove handle). */
	public interface RemoveListener
	{
		void remove(int which);
	}

	/** Asked while dragging whether the row may go to {@code to}; told when a drag starts. */
	public interface DragListener
	{
		boolean drag(int from, int to);

		void startDrag(int which);
	}

	/** Builds, moves and discards the view that follows the finger during a drag. */
	public interface FloatViewManager
	{
		View onCreateFloatView(int position);

		/**
		 * {@code position} is the float view's top-left in list coordinates; changes made to it are
		 * honoured. Returning false leaves the float view where it was.
		 */
		boolean onDragFloatView(View floatView, Point position, Point touch, int from, int to);

		void onDestroyFloatView(View floatView);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;
	private FloatViewManager mFloatViewManager;
	private OnTouchListener mTouchListener;
	private boolean mDragEnabled = true;

	// Drag state (list positions).
	private boolean mDragging;
	private int mDragFrom = INVALID_POSITION;
	private int mLastAccepted = INVALID_POSITION;
	private View mFloatView;
	private FloatViewManager mFloatViewOwner;
	private final Point mFloatPos = new Point();
	private int mTouchOffsetY;

	public DragSortListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFloatViewManager(FloatViewManager manager)
	{
		mFloatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled)
	{
		mDragEnabled = enabled;
		if (!enabled && mDragging) endDrag(false);
	}

	boolean isDragEnabled()
	{
		return mDragEnabled;
	}

	boolean isDragging()
	{
		return mDragging;
	}

	/** Registers the adapter as drop, remove and drag listener for whichever interfaces it implements. */
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mDragging) endDrag(false);
		mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
		mRemoveListener = adapter instanceof RemoveListener ? (RemoveListener) adapter : null;
		mDragListener = adapter instanceof DragListener ? (DragListener) adapter : null;
		super.setAdapter(adapter);
	}

	/** Remembered so that touches a row would otherwise take still reach a DragSortController first. */
	@Override
	public void setOnTouchListener(OnTouchListener listener)
	{
		mTouchListener = listener;
		super.setOnTouchListener(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (mTouchListener instanceof DragSortController && isEnabled())
		{
			// The controller ignores the second delivery of this same event through onTouch.
			if (mTouchListener.onTouch(this, ev)) return true;
		}
		if (mDragging) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Reached while dragging only when the drag was started without the controller being the
		// touch listener: the drag gets the events, not the list's scrolling/clicking.
		if (mDragging)
		{
			handleDragEvent(ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// ------------------------------------------------------------------ drag logic (controller API)

	/** Starts dragging the row at list position {@code position}; false if not possible. */
	boolean beginDrag(int position, int x, int y)
	{
		if (!mDragEnabled || mDragging) return false;

		mDragging = true;
		mDragFrom = position;
		mLastAccepted = position;

		ViewParent parent = getParent();
		if (parent != null) parent.requestDisallowInterceptTouchEvent(true);

		if (mDragListener != null) mDragListener.startDrag(position);

		View row = getChildAt(position - getFirstVisiblePosition());
		int rowTop = row != null ? row.getTop() : y;
		int rowHeight = row != null ? row.getHeight() : 0;
		mTouchOffsetY = y - rowTop;
		mFloatPos.set(getPaddingLeft(), rowTop);

		mFloatViewOwner = mFloatViewManager;
		mFloatView = mFloatViewOwner != null ? mFloatViewOwner.onCreateFloatView(position) : null;
		if (mFloatView != null) measureFloatView(rowHeight);
		invalidate();
		return true;
	}

	/** Feeds a MOVE / UP / CANCEL to the running drag. UP drops, CANCEL ends without a drop. */
	void handleDragEvent(MotionEvent ev)
	{
		if (!mDragging) return;
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				dragTo((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				dragTo((int) ev.getX(), (int) ev.getY());
				endDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag(false);
				break;
			default:
				break;
		}
	}

	/** Removes the row at list position {@code position} through the RemoveListener. */
	void removeItem(int position)
	{
		if (mRemoveListener == null) return;
		mRemoveListener.remove(position);
	}

	private void dragTo(int x, int y)
	{
		int to = positionForY(y);
		if (to != INVALID_POSITION)
		{
			if (to == mDragFrom)
				mLastAccepted = mDragFrom; // back over its own cell: nothing moves
			else if (mDragListener == null || mDragListener.drag(mDragFrom, to))
				mLastAccepted = to;
		}

		if (mFloatView != null && mFloatViewOwner != null)
		{
			Point position = new Point(getPaddingLeft(), y - mTouchOffsetY);
			Point touch = new Point(x, y);
			if (mFloatViewOwner.onDragFloatView(mFloatView, position, touch, mDragFrom, to == INVALID_POSITION ? mLastAccepted : to))
				mFloatPos.set(position.x, position.y);
		}
		invalidate();
	}

	/** The row under y, clamped to the visible rows; gaps go to the row below. */
	private int positionForY(int y)
	{
		int count = getChildCount();
		if (count == 0) return INVALID_POSITION;
		int first = getFirstVisiblePosition();
		int pos = first + count - 1;
		for (int i = 0; i < count; i++)
		{
			if (y < getChildAt(i).getBottom())
			{
				pos = first + i;
				break;
			}
		}
		return pos;
	}

	private void endDrag(boolean drop)
	{
		if (!mDragging) return;
		int from = mDragFrom;
		int to = mLastAccepted;
		mDragging = false;
		mDragFrom = INVALID_POSITION;
		mLastAccepted = INVALID_POSITION;

		View floatView = mFloatView;
		FloatViewManager owner = mFloatViewOwner;
		mFloatView = null;
		mFloatViewOwner = null;
		if (owner != null && floatView != null) owner.onDestroyFloatView(floatView);

		if (drop && mDropListener != null) mDropListener.drop(from, to);
		invalidate();
	}

	private void measureFloatView(int rowHeight)
	{
		int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		ViewGroup.LayoutParams lp = mFloatView.getLayoutParams();
		int hSpec = lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mFloatView.measure(wSpec, hSpec);
		if (mFloatView.getMeasuredHeight() == 0 && rowHeight > 0)
			mFloatView.measure(wSpec, MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
		mFloatView.layout(0, 0, mFloatView.getMeasuredWidth(), mFloatView.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (mDragging && mFloatView != null && mFloatView.getVisibility() == VISIBLE)
		{
			int save = canvas.save();
			canvas.translate(mFloatPos.x, mFloatPos.y);
			mFloatView.draw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
