/*
 * Models one entry of a sectioned list: it carries an arbitrary value, a layout resource and
 * optional listeners for appearance, clicks, long clicks, moves, removal and editing, and holds a
 * weak reference to the ListSectionView that currently shows it. The view calls onCreateView to
 * build a row view, then onSetupView to apply editing handles, selection state and the appearance
 * listener, and routes touches to onClick, onLongClick, canMove, onMove and onRemove. Hiding or
 * selecting a row pushes the change back to the owning view through beginUpdates/endUpdates or
 * onListRowSelected, so these reach the screen only once setListView has attached the row.
 */
package com.obnovia.appcorekit.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.zip.CRC32;

public class ListRow
{
	/**
	 * Told when setListView moves the row between list views: willMoveFromListView fires while the
	 * old view is still stored and didMoveToListView after the new one is set; neither fires when
	 * the view stays the same.
	 */
	public interface OwnershipListener 
	{
		public void willMoveFromListView(ListRow listRow, ListSectionView listSectionView);
		
		public void didMoveToListView(ListRow listRow, ListSectionView listSectionView);
	}
	
	
	/**
	 * onCreateView receives the view inflated from layoutIdentifier, or null when there is none,
	 * as convertView, and the view it returns replaces that one.
	 */
	public interface AppearanceListener 
	{
		public View onCreateView(ListRow listRow, Context context, View convertView, ViewGroup parent);
		
		public void onSetupView(ListRow listRow, View view, Object value);
	}
	
	public interface OnClickListener
	{
		public void onClick(ListRow listRow, View view, Object value);
	}

	public interface OnLongClickListener
	{
		public void onLongClick(ListRow listRow, View view, Object value);
	}

	public interface OnMoveListener
	{
		// This method is called to determinate if a move 
		// is possible between two position in list view
		public boolean canMove(ListRow listRow, 
				ListSection fromSection, int fromPosition, 
				ListSection toSection, int toPosition);
		
		public void onMove(ListRow listRow, 
				ListSection fromSection, int fromPosition, 
				ListSection toSection, int toPosition);
	}

	public interface OnRemoveListener
	{
		public void onRemove(ListRow listRow, 
				ListSection fromSection, int fromPosition); 
	}

	public interface OnEditingListener
	{
		public void onSetupForEditing(ListRow listRow, View view, Object value, boolean editing); 
	}

	protected Object value = null;
	protected boolean hidden = false;
	
	protected OwnershipListener ownershipListener = null;
	/**
	 * Weak so that a row kept alive elsewhere does not keep the list view in memory; getListView
	 * returns null once it is cleared or collected.
	 */
	private WeakReference<ListSectionView> listView = null;
	
	/**
	 * -1 means there is no layout to inflate, so onCreateView relies only on the appearance
	 * listener.
	 */
	protected int layoutIdentifier = -1;
	AppearanceListener mAppearanceListener = null;
	
	/**
	 * The constructor sets this to the layout identifier; setReuseIdentifier replaces it with a
	 * hash of a string.
	 */
	protected int reuseIdentifier = -1;
	
	protected boolean selectable = true;
	OnClickListener mClickListener = null;
	OnLongClickListener mLongClickListener = null;
	
	protected boolean movable = false;
	/**
	 * Set together with movable by setOnMoveListener; it is the id of the child view used as the
	 * drag handle.
	 */
	protected int moveHandleIdentifier = -1;
	OnMoveListener mOnMoveListener = null;

	protected boolean removable = false;
	protected int removeHandleIdentifier = -1;
	OnRemoveListener mOnRemoveListener = null;
	OnEditingListener mEditingListener = null;
	
	protected boolean selected = false;
	
	public ListRow(int layoutIdentifier, Object value) 
	{
		this.layoutIdentifier = layoutIdentifier;
		this.reuseIdentifier = layoutIdentifier;
		this.value = value;
	}	
	
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}	

	public void setHidden(boolean hidden)
	{
		// Only a real change triggers a refresh, so repeated calls with the same value do nothing.
		if(this.hidden != hidden) 
		{
			this.hidden = hidden;
			notifyListViewForUpdates();
		}
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	protected void finalize() throws Throwable 
	{
		value = null;
		ownershipListener = null;
		listView = null;
		mAppearanceListener = null;
		mClickListener = null;
		mLongClickListener = null;
		mOnMoveListener = null;
		mOnRemoveListener = null;
		super.finalize();
	}
	
	/**
	 * An empty begin/end pair on the owning view: with no other update open, endUpdates brings the
	 * counter back below zero and the adapter is told the data changed; inside an outer
	 * beginUpdates the refresh waits for the outer endUpdates.
	 */
	public void notifyListViewForUpdates()
	{
		if(getListView()!=null) 
		{
			getListView().beginUpdates();
			getListView().endUpdates();
		}
	}
	
	public View getView()
	{
		// Gives the row's child view only while the row is on screen; off-screen or detached rows
		// give null.
		return getListView()!=null ? getListView().getViewForRow(this): null;
	}
	
	public void setOwnershipListener(OwnershipListener ownershipListener)
	{
		this.ownershipListener = ownershipListener;
	}
	
	public OwnershipListener getOwnershipListener()
	{
		return ownershipListener;
	}
	
	/**
	 * The old view is announced before the reference is replaced and the new one after, so the
	 * listener sees getListView() return the old view and then the new one. Passing null detaches
	 * the row; getListView then returns null.
	 */
	protected void setListView(ListSectionView listView)
	{
		ListSectionView oldListView = getListView();
		if(ownershipListener!=null && listView!=oldListView && oldListView!=null) 
			ownershipListener.willMoveFromListView(this, oldListView);
		this.listView  = new WeakReference<ListSectionView>(listView);
		if(ownershipListener!=null && listView!=oldListView && listView!=null) 
			ownershipListener.didMoveToListView(this, listView);
	}

	public ListSectionView getListView()
	{
		return listView!=null ? listView.get(): null;
	}

	public int getLayoutIdentifier()
	{
		return layoutIdentifier;
	}

	public void setAppearanceListener(AppearanceListener appearanceListener)
	{
		mAppearanceListener = appearanceListener;
	}
	
	public AppearanceListener getAppearanceListener()
	{
		return mAppearanceListener;
	}
	
	public boolean shouldDisplayRow()
	{
		// A row is drawn only when it is not hidden and has a layout or an appearance listener to
		// build its view.
		return !hidden && (layoutIdentifier>=0 || mAppearanceListener != null);
	}

	/**
	 * Hashes the string's bytes with CRC32 and casts the 32-bit result to int, so values at or
	 * above 2^31 wrap to negatives: 4294967295 becomes -1. A null identifier throws
	 * NullPointerException.
	 */
	public void setReuseIdentifier(String identifier)
	{
		CRC32 crc = new CRC32();
		crc.update(identifier.getBytes());
		reuseIdentifier = (int) crc.getValue();
	}

	public int getReuseIdentifier()
	{
		return reuseIdentifier;
	}

	// Selection 
	
	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}

	public void setOnClickListener(OnClickListener clickListener)
	{
		mClickListener = clickListener;
	}
	
	public OnClickListener getOnClickListener()
	{
		return mClickListener;
	}

	// LongPress 
	
	public void setOnLongClickListener(OnLongClickListener longClickListener)
	{
		mLongClickListener = longClickListener;
	}
	
	public OnLongClickListener getOnLongClickListener()
	{
		return mLongClickListener;
	}

	// Move
	
	public boolean isMovable()
	{
		return movable;
	}

	public int getMoveHandleIdentifier()
	{
		return moveHandleIdentifier;
	}

	/**
	 * A handle id of zero or less leaves the row immovable even when a listener is given; canMove
	 * still asks that listener.
	 */
	public void setOnMoveListener(int moveHandleIdentifier, OnMoveListener onMoveListener)
	{
		this.moveHandleIdentifier = moveHandleIdentifier;
		this.movable = moveHandleIdentifier>0;
		this.mOnMoveListener = onMoveListener;
	}
		
	public OnMoveListener getOnMoveListener()
	{
		return this.mOnMoveListener;
	}
	
	// Remove

	public boolean isRemovable()
	{
		return removable;
	}

	public int getRemoveHandleIdentifier()
	{
		return removeHandleIdentifier;
	}

	/**
	 * A handle id of zero or less leaves the row non-removable while still storing the listener.
	 */
	public void setOnRemoveListener(int removeHandleIdentifier, OnRemoveListener onRemoveListener)
	{
		this.removeHandleIdentifier = removeHandleIdentifier;
		this.removable = removeHandleIdentifier>0;
		this.mOnRemoveListener = onRemoveListener;
	}

	public OnRemoveListener getOnRemoveListener()
	{
		return this.mOnRemoveListener;
	}

	// Editing
	
	public void setOnEditingListener(OnEditingListener onEditingListener)
	{
		this.mEditingListener = onEditingListener;
	}

	public OnEditingListener getOnEditingListener()
	{
		return this.mEditingListener;
	}

	/**
	 * Inflates without a parent, so the layout root's layout parameters are not applied here; the
	 * appearance listener, if set, receives that view (or null) and may return another one, which
	 * is what the list gets.
	 */
	protected View onCreateView(Context context, ViewGroup parent)
	{
		View inflatedView = null;

		if(layoutIdentifier!=-1)
		{
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflatedView = li.inflate(layoutIdentifier, null);
		}
		 
		if(mAppearanceListener!=null) inflatedView = mAppearanceListener.onCreateView(this, context, inflatedView, parent);
			
		return inflatedView;
	}
	
	/**
	 * Updates the flag, then the on-screen view if visible, then the owning view's selection list;
	 * an unchanged state does nothing, which stops repeat notifications.
	 */
	public void setSelected(boolean selectedState)
	{
		if(selected != selectedState) 
		{
			selected = selectedState;
			View v = getView();
			if(v!=null) v.setSelected(selectedState);
			ListSectionView listView = getListView();
			if(listView!=null) listView.onListRowSelected(this, selectedState);
		}
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Editing handles are applied first, then the selected state, and the appearance listener runs
	 * last so it can override both. The row must be attached to a list view.
	 */
	protected void onSetupView(View view)
	{
		setEditing(listView.get().isEditing(), view);
		
		view.setSelected(selected);
		
		if(mAppearanceListener!=null) mAppearanceListener.onSetupView(this, view, value);
	}

	/**
	 * With touch enabled or no list view, a tap in multi-selection mode toggles selection instead
	 * of clicking; otherwise the click listener runs only outside editing mode. With touch
	 * disabled nothing happens.
	 */
	protected void onClick(View view)
	{
		ListSectionView listView = getListView();
		if(listView==null || listView.touchEnabled) 
		{
			if(listView!=null && listView.isMultiSelectionEnabled())
				setSelected(!selected);
			else if(listView==null || !listView.isEditing())
				if (mClickListener!=null) mClickListener.onClick(this, view, value);
		}
	}
	
	protected void onLongClick(View view)
	{
		if (mLongClickListener!=null) mLongClickListener.onLongClick(this, view, value);
	}

	protected void onMove(ListSection fromSection, int fromPosition, ListSection toSection, int toPosition)
	{
		if (mOnMoveListener!=null) mOnMoveListener.onMove(this, fromSection, fromPosition, toSection, toPosition);
	}
	
	protected boolean canMove(ListSection fromSection, int fromPosition, ListSection toSection, int toPosition)
	{
		// With no move listener every move is allowed.
		return mOnMoveListener!=null?mOnMoveListener.canMove(this, fromSection, fromPosition, toSection, toPosition):true;
	}

	protected void onRemove(ListSection fromSection, int fromPosition)
	{
		if (mOnRemoveListener!=null) mOnRemoveListener.onRemove(this, fromSection, fromPosition);
	}

	/**
	 * Each handle is visible only in editing mode and GONE otherwise; a handle id not found in the
	 * view is skipped. The editing listener is called whether or not the row has handles.
	 */
	protected void setEditing(boolean editing, View view)
	{
		if(view==null) return;
		
		if(this.isMovable()) 
		{
			int moveIdentifier = this.getMoveHandleIdentifier();
			View moveView = view.findViewById(moveIdentifier);
			if(moveView != null) moveView.setVisibility(editing? View.VISIBLE: View.GONE);
		}

		if(this.isRemovable()) 
		{
			int removeIdentifier = this.getRemoveHandleIdentifier();
			View removeView = view.findViewById(removeIdentifier);
			if(removeView != null) removeView.setVisibility(editing? View.VISIBLE: View.GONE);
		}
		
		if (mEditingListener != null) mEditingListener.onSetupForEditing(this, view, value, editing);
	}

}
