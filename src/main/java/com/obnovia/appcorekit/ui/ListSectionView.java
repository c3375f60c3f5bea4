/*
 * A drag-sortable list view that shows ListSections and their rows through a
 * ListSectionViewAdapter. setSections detaches the old sections, builds a new adapter, attaches
 * each section (and so each row) to this view, and reapplies editing and touch settings; item
 * clicks and long clicks go to the adapter. Editing mode creates a SectionController that starts
 * drags only from a row's move handle and click-removes from its remove handle. Rows call back
 * into beginUpdates/endUpdates and onListRowSelected, and multi-selection keeps selectedRows and
 * the checked items in step.
 */
package com.obnovia.appcorekit.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.obnovia.appcorekit.vendors.DragNDrop.DragSortController;
import com.obnovia.appcorekit.vendors.DragNDrop.DragSortListView;

import java.util.List;
import java.util.Vector;

public class ListSectionView extends DragSortListView
{
	/**
	 * Gesture controller for editing mode; it maps a touch to a row through the adapter and allows
	 * a drag or removal only when that row's own handle was hit.
	 */
	private class SectionController extends DragSortController 
	{
		int mPos = -1;
		private ListSectionView mListView;
		private ListSectionViewAdapter mAdapter; 
	
		public SectionController(ListSectionView listView, ListSectionViewAdapter adapter)
		{
			super(listView);
			setRemoveEnabled(false);
			mListView = listView;
			mAdapter = adapter;
			setRemoveMode(CLICK_REMOVE);
		}
	
		ListRow rowWithEvent(MotionEvent ev)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int touchPos = mListView.pointToPosition(x, y); // includes headers/footers
			return touchPos >= 0 ? mAdapter.getItem(touchPos):null;
		}
	
	    /**
	     * Override to change drag handle touch area behaviour. Default returns a
	     * drag event when the touch event occurs over the drag handle. Returning
	     * -1 means no drag event will be initiated at the touch event.
	     * @return The drag handle hit box position in the ListView.
	     * Return -1 to not allow a drag.
	     */
	    @Override
	    public int dragHandleHitPosition(MotionEvent ev)
	    {
	    	ListRow row = rowWithEvent(ev);
			// No drag unless the touched row belongs to a list view in editing mode; otherwise the
			// hit test uses the row's move handle id.
			if (row == null || row.getListView() == null || !row.getListView().isEditing()) return -1;
	        return viewIdHitPosition(ev, row.getMoveHandleIdentifier());         
	    }
	    
	    @Override
	    public boolean onDown(MotionEvent ev) 
	    {
	    	ListRow row = rowWithEvent(ev);
			// Aim click-remove at this row's remove handle only when removal is on and the row is
			// removable and editing; NO_ID otherwise, so a tap elsewhere removes nothing.
			if(row != null && isRemoveEnabled() && row.isRemovable() && row.getListView() != null && row.getListView().isEditing()) 
				setClickRemoveId(row.getRemoveHandleIdentifier());
			else
				setClickRemoveId(View.NO_ID);
	    	return super.onDown(ev);
	    }
	   
		@Override
		public int startDragPosition(MotionEvent ev)
		{
	    	int res = dragHandleHitPosition(ev);
	    	// Only a positive hit position whose row is movable starts a drag; anything else
	    	// returns -1.
	    	if(res > 0)
	    	{
	        	ListRow row = mAdapter.getItem(res);
	        	if(!row.isMovable()) res = -1;
	    	}
	    	else
	    		res = -1;
	        
	    	return res; 
		}
        
		@Override
		public View onCreateFloatView(int position)
		{
			mPos = position;
			View v = mAdapter.getView(position, null, mListView);
        	// The float view is a fresh adapter view for the dragged position; 10000 is the top of
        	// a Drawable's level range.
        	v.getBackground().setLevel(10000);
			return v;
		}
	
		@Override
		public void onDestroyFloatView(View floatView)
		{
		}
	
		@Override
		public boolean onDragFloatView(View floatView, Point position, Point touch, int from, int to)
		{
			// Pinning x to 0 keeps the dragged view from moving sideways.
			position.x = 0;
			return true;
		}
	}

	protected ListSectionViewAdapter listSectionViewAdapter;

	public List<ListSection> getSections()
	{
		return listSectionViewAdapter!=null?listSectionViewAdapter.getSections():null;
	}
	
	SectionController mSectionController = null;

	boolean mRemoveEnabled = false;
	
	public ListSectionView(Context context) 
	{
		this(context, null);
		
		setDragEnabled(false);
		setRemoveEnabled(false);
	}
	
	public ListSectionView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setDragEnabled(false);
		setRemoveEnabled(false);
	}

	protected void finalize() throws Throwable 
	{
		listSectionViewAdapter = null;
		super.finalize();
	}	
	
	/**
	 * Unchecks every section and row position, then detaches all sections and their rows from this
	 * view so the old rows stop sending updates here.
	 */
	protected void reset()
	{
		// Reset Selection
		if(listSectionViewAdapter!=null) 
		{
			for(ListSection section:getSections()) 
			{
				int index = listSectionViewAdapter.indexOfItem(section);
				setItemChecked(index, false);
				for(ListRow row:section.rows) 
				{
					index = listSectionViewAdapter.indexOfItem(row);
					setItemChecked(index, false);
				}
			}
	
			if(listSectionViewAdapter!=null) 
				for(ListSection section:listSectionViewAdapter.sections) 
					section.setListView(null);
		}
    }
    	
	public void setSections(List<ListSection> sections)
	{
		reset();

		// A null or empty list clears the adapter instead of building one.
		if(sections!=null && sections.size()!=0)
		{
			ListSectionViewAdapter adapter = new ListSectionViewAdapter(getContext(), sections);
			final ListSectionView listView = this;
			adapter.dropListener = new ListSectionViewAdapter.DropListener()
			{
				@Override
				public void onDrop(int from, ListRow fromRow, int to, ListRow toRow)
				{
					// A drop shifts positions, so the checked items are recomputed from each row's
					// selected flag.
					if(listView.multiselectionEnabled) listView.updateAllSelectedIndexs();
				}
			};
			
			if(adapter!=null) 
			{
				for(ListSection section:sections) { 
					section.setListView(this); 
				}
			}
			
			listSectionViewAdapter = adapter;
			
			setAdapter(adapter);
	
			// The controller holds the adapter, so it is rebuilt for the new adapter when editing.
			mSectionController = editing ? new SectionController(this, listSectionViewAdapter) : null;
			setListSectionViewEditable(this, editing);
			setTouchEnabled(touchEnabled);
			
			this.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					adapter.onItemLongClick(view, position, id);
					return true;
				}}); 
		}
		else
		{
			listSectionViewAdapter = null;
			setAdapter(null);
		}
    }
	
	public void setRemoveEnabled(boolean enabled) 
	{
		// Kept here as well so the value survives controller replacement; a current controller
		// gets it at once.
		this.mRemoveEnabled = enabled;
		if(mSectionController != null) mSectionController.setRemoveEnabled(this.mRemoveEnabled);
	}
	
	public boolean isRemoveEnabled() 
	{
		return this.mRemoveEnabled;
	}

	protected boolean touchEnabled = true; 
	void setTouchEnabled(boolean touchEnabled)
	{
		// Disabling touch removes the item click listener; ListRow.onClick also checks this flag.
		this.touchEnabled = touchEnabled;

		
    	final ListSectionView listView = ListSectionView.this;
		OnItemClickListener l = !touchEnabled?null:new OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {	        	
				Log.d("ListView clicked on item : ", "view " +  view + " at position " + position);
				listView.listSectionViewAdapter.onItemClick(view, position);
	        }
	    };
		
		setOnItemClickListener(l);
	}
	
	/**
	 * Drag and remove follow the flag, the controller (possibly null) becomes the float view
	 * manager and, only with touch enabled, the touch listener; then each visible row updates its
	 * handles in place, while rows bound later get them in onSetupView.
	 */
	static void setListSectionViewEditable(ListSectionView listView, boolean editable) 
	{
		listView.setDragEnabled(editable);
		listView.setRemoveEnabled(editable);
		listView.setFloatViewManager(listView.mSectionController);
		listView.setOnTouchListener(listView.touchEnabled ? listView.mSectionController : null);
		
		for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) 
		{
			ListRow row = (ListRow) listView.getAdapter().getItem(i);
			View v = listView.getChildAt(i - (listView.getFirstVisiblePosition()));
			row.setEditing(editable, v);
		}
	}
	
	/**
	 * -1 means no update is open; beginUpdates raises it and endUpdates lowers it, notifying once
	 * it drops below zero. begin, begin gives 1; end gives 0 with no refresh; the second end gives
	 * -1 and refreshes once.
	 */
	protected int updatingCount = -1;
	public void beginUpdates() 
	{
		updatingCount++;
	}
	
	public void endUpdates() 
	{
		updatingCount--;
		if(listSectionViewAdapter!=null && updatingCount<0) listSectionViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Null when the row is outside the visible positions; the child index is the adapter position
	 * minus the first visible one, so position 12 with first visible 10 is child 2.
	 */
	public View getViewForRow(ListRow row)
	{
		View view = null;
		if(listSectionViewAdapter!=null) 
		{
			int index = listSectionViewAdapter.indexOfItem(row);
			if(index>=this.getFirstVisiblePosition() && index<=this.getLastVisiblePosition())
				view = this.getChildAt(index - this.getFirstVisiblePosition());
		}
		return view;
	}
	
	protected boolean editing = false;
	public void setEditing(boolean editing)
	{
		// The controller is rebuilt or dropped before it is applied, so the float view manager and
		// touch listener never keep an old controller.
		if(this.editing != editing)
		{
			this.editing = editing;
			mSectionController = editing ? new SectionController(this, listSectionViewAdapter) : null;
			setListSectionViewEditable(this, editing);
		}
	}
	
	public boolean isEditing()
	{
		return editing;
	}
	
	protected boolean multiselectionEnabled = false;
	
	protected Vector<ListRow> selectedRows = null;
		
	/**
	 * Turning it on starts an empty selection list; turning it off drops the list and clears
	 * checked positions and selected flags. Those setSelected calls reach onListRowSelected, which
	 * ignores them because selectedRows is already null.
	 */
	public void setMultiSelectionEnabled(boolean enabled)
	{
		if(multiselectionEnabled != enabled)
		{
			multiselectionEnabled = enabled;
			
			selectedRows = enabled? new Vector<ListRow>():null;
			
			if(!enabled && listSectionViewAdapter!=null) // reset selection
			{
				for(ListSection section:getSections()) 
				{
					int index = listSectionViewAdapter.indexOfItem(section);
					setItemChecked(index, false);
					section.setSelected(false);
					for(ListRow row:section.rows) 
					{
						index = listSectionViewAdapter.indexOfItem(row);
						setItemChecked(index, false);
						row.setSelected(false);
					}
				}
			}
			   
			this.setChoiceMode(enabled?CHOICE_MODE_MULTIPLE:CHOICE_MODE_NONE);			 
		}
	}
	
	/**
	 * Re-syncs the list's checked positions from each section's and row's selected flag.
	 */
	void updateAllSelectedIndexs() 
	{
		for(ListSection section:getSections()) 
		{
			int index = listSectionViewAdapter.indexOfItem(section);
			setItemChecked(index, section.selected);
			for(ListRow row:section.rows) 
			{
				index = listSectionViewAdapter.indexOfItem(row);
				setItemChecked(index, row.selected);
			}
		}
	}
	
	public boolean isMultiSelectionEnabled()
	{
		return  multiselectionEnabled;
	}
	
	public List<ListRow> getSelectedRows()
	{
		return selectedRows;
	}	
	
	public interface MultiSelectionHandler
    {
		public void onItemSelectionChanged(ListSectionView listSectionView, ListRow listRow, boolean selected);
    }
	
	protected MultiSelectionHandler multiSelectionHandler = null;
	
	public void setMultiSelectionHandler(MultiSelectionHandler multiSelectionHandler)
	{
		this.multiSelectionHandler = multiSelectionHandler;
	}
	
	/**
	 * Called by ListRow.setSelected; the row is added or removed only when its membership actually
	 * changes, so the handler sees each change once. Ignored when multi-selection is off.
	 */
	protected void onListRowSelected(ListRow row, boolean selected)
	{
		if(selectedRows != null)
		{
			if(selected && !selectedRows.contains(row)) 
			{
				selectedRows.add(row);
				int index = listSectionViewAdapter.indexOfItem(row);
				setItemChecked(index, true);
				if(multiSelectionHandler!=null) multiSelectionHandler.onItemSelectionChanged(this, row, selected);
			}
			else if(!selected && selectedRows.contains(row)) 
			{
				selectedRows.remove(row);
				int index = listSectionViewAdapter.indexOfItem(row);
				setItemChecked(index, false);
				if(multiSelectionHandler!=null) multiSelectionHandler.onItemSelectionChanged(this, row, selected);
			}
		}
	}
}
