/*
 * Flattens a list of sections into the positions of an Android list, and maps drag-and-drop moves
 * back onto the section data. Each section that is not hidden contributes its own header row, if
 * that row is displayed, followed by its displayed rows. getCount, getItem and indexOfItem all
 * walk the sections in this same order, so a position means the same thing in each of them. Rows
 * create and fill their own views, and each reuse identifier is given a view type index that is
 * rebuilt on every notifyDataSetChanged. The drag callbacks turn flat positions into a section
 * plus an index inside it, ask the row whether it may move, and on drop or remove change that
 * section's rows before refreshing.
 */
package com.obnovia.appcorekit.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnovia.appcorekit.vendors.DragNDrop.DragSortListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class ListSectionViewAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.RemoveListener, DragSortListView.DragListener {

	protected Context context;
	protected List<ListSection> sections;
	
	/**
	 * Reuse identifier to view type index, handed out in first-seen order from 0; entries are
	 * never removed, so the type count only grows.
	 */
	protected HashMap<Integer, Integer> layoutIdentifierToIndex = new HashMap<Integer, Integer>(); 

    /**
     * Last drag query and its answer; drag returns the cached answer when called again with the
     * same pair, and startDrag clears it.
     */
    int lastMoveFrom = -1, lastMoveTo = -1;
    boolean lastMoveResult = true;

	
	public ListSectionViewAdapter(Context context, List<ListSection> sections) {
		this.context = context;
		this.sections = sections;
		
		// Must run after sections is set, because it walks getCount and getItem.
		updatesLayoutIdentifiers();
	}

	@Override
	protected void finalize() throws Throwable {
		context = null;
		sections = null;
		super.finalize();
	}

	protected void updatesLayoutIdentifiers() {
		//Process layout identifiers
		Vector<Integer> identifiers = new Vector<Integer>();
		// Seeding with the existing keys keeps earlier indices stable; a new identifier gets the
		// current count as its index, e.g. with A→0 and B→1 a new C gets 2.
		identifiers.addAll(layoutIdentifierToIndex.keySet());
		for (int i=0; i<getCount(); i++){
			ListRow row = getItem(i);
			if (identifiers.contains(row.getReuseIdentifier()) == false) {
				layoutIdentifierToIndex.put(row.getReuseIdentifier(), identifiers.size());
				identifiers.add(row.getReuseIdentifier());
			}
		}
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		// The type map is rebuilt before observers are told, so getItemViewType finds an index for
		// any identifier that was just added.
		updatesLayoutIdentifiers();
		super.notifyDataSetChanged();
	}
	
	public List<ListSection> getSections() {
		return sections;
	}
	
	/**
	 * Linear search by list membership; a section header is not in any rows list, so for a header
	 * this returns null.
	 */
	ListSection getSection (ListRow row) {
        for (ListSection section : sections) {
            if (section.rows.contains(row))
                return section;
        }
        return null;
    }
    
	
	public static interface DropListener {
		public void onDrop (int from, ListRow itemFrom, int to, ListRow itemTo);
	}
	protected DropListener dropListener = null;
	

	@Override
	public void startDrag(int which) {
		lastMoveFrom = -1;
		lastMoveTo = -1;
		lastMoveResult = true;
	}

	@Override
	public boolean drag(int from, int to) {
        if (from == lastMoveFrom && lastMoveTo == to) {
            return lastMoveResult;
        }
        lastMoveFrom = from;
        lastMoveTo = to;
        
        ListRow rowFrom = getItem(from);
        ListRow rowTo = getItem (to);
        
        //Ignore if same cell
        if (rowFrom == rowTo) {
        	lastMoveResult = false;
        	return false;
        }
        
        // A header row stands for its own section; getIndexOfRow giving a negative index is
        // treated as "the target is a header".
        ListSection sectionFrom = (rowFrom instanceof ListSection)?(ListSection)rowFrom:getSection(rowFrom);
        ListSection sectionTo = (rowTo instanceof ListSection)?(ListSection)rowTo:getSection(rowTo);

        int indexFrom = sectionFrom.getIndexOfRow(rowFrom);
        int indexTo   = sectionTo.getIndexOfRow(rowTo);
        int indexSectionTo = indexOfItem(sectionTo);
        
        //Ignore if moving onto the first section header
        if (indexSectionTo == 0 && indexTo < 0) {
            lastMoveResult = false;
            return false;
        } 
        
        // When dropped on a header, a downward move or a move within the same section goes to
        // index 0. An upward move from another section appends at sectionTo.getCount(). For
        // example, from 7 to header 3 of another section, the row is appended.
        if (indexTo < 0) {
        	if (from < to || sectionFrom == sectionTo) {
        		 indexTo = 0;
        	} else {
        		indexTo = sectionTo.getCount();
        	}
        }

        //Ignore if the row would stay at the same position
        if (indexTo == indexFrom && sectionFrom == sectionTo) {
            lastMoveResult = false;
            return false;
        }

        // Only the moving row decides a move that passed the checks above.
        lastMoveResult = rowFrom.canMove(sectionFrom, indexFrom, sectionTo, indexTo);
        return lastMoveResult;
	}

	@Override
	public void drop(int from, int to) {
		if (from == to)
			return;
		
		ListRow rowFrom = getItem(from);
        ListRow rowTo = getItem (to);

        ListSection sectionFrom = (rowFrom instanceof ListSection)?(ListSection)rowFrom:getSection(rowFrom);
        ListSection sectionTo = (rowTo instanceof ListSection)?(ListSection)rowTo:getSection(rowTo);

        int indexFrom = sectionFrom.getIndexOfRow(rowFrom);
        int indexTo   = sectionTo.getIndexOfRow(rowTo);

        // Same header rule as drag, so drop lands where drag approved.
        if (indexTo < 0) {
        	if (from < to || sectionFrom == sectionTo) {
        		 indexTo = 0;
        	} else {
        		indexTo = sectionTo.getCount();
        	}
        }
        
		//Perform move
		sectionFrom.rows.remove(indexFrom);
		// The insert index applies to the list after the removal above.
		sectionTo.rows.add(indexTo, rowFrom);
		rowFrom.onMove(sectionFrom, indexFrom, sectionTo, indexTo);
		// The adapter is refreshed before the listener runs, so the listener sees the new order.
		notifyDataSetChanged();
		
		//Callback
		if (dropListener != null)
			dropListener.onDrop(from, rowFrom, to, rowTo);
	}

	@Override
	public void remove(int which) {
		ListRow rowFrom = getItem(which);
        ListSection sectionFrom = getSection(rowFrom);
        int indexFrom = sectionFrom.getIndexOfRow(rowFrom);
        
        sectionFrom.rows.remove(indexFrom);
        rowFrom.onRemove(sectionFrom, indexFrom);
        
        notifyDataSetChanged();
        
	}

	
	@Override
	public int getItemViewType(int position) {
		ListRow row = getItem(position);
		// Every row present at the last refresh has an entry, because updatesLayoutIdentifiers put
		// one in.
		return layoutIdentifierToIndex.get(row.getReuseIdentifier());
	}

	public int getViewTypeCount() {
		// Android requires at least one view type, hence 1 when no rows exist.
		return (layoutIdentifierToIndex.size() > 0)?layoutIdentifierToIndex.size():1;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ListRow row = getItem(position);
        // A recycled convertView of the same type is reused as is, so onSetupView must fully reset
        // it.
        if (convertView == null) {
	        convertView = row.onCreateView(context, parent);
        } 
        row.onSetupView(convertView);

        return convertView;
	}
	
	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		ListRow row = getItem(position);
		return row.isSelectable();
	}
	
	
	@Override
	public int getCount() {
		if (sections == null)
			return 0;
		
		int row_count = 0;
		// Counts a section's header only when it displays, then its displayed rows; a hidden
		// section adds nothing, headers included.
		for (ListSection section : sections) {
			if (section.isHidden() == true)
				continue;
			
			if (section.shouldDisplayRow() == true) row_count++;
			for (ListRow row : section.rows) {
				if (row.shouldDisplayRow() == false)
					continue;
				
				row_count++; 
			}
		}	
		
		return row_count;
	}

	/**
	 * Returns -1 when the row is hidden, in a hidden section, or absent.
	 */
	public int indexOfItem (ListRow requestedRow) {
		int row_count = 0;
		for (ListSection section : sections) {
			if (section.isHidden() == true)
				continue;
			
			if (section.shouldDisplayRow() == true) {
				if (section == requestedRow)
					return row_count;
				
				row_count++;
			}
			for (ListRow row : section.rows) {
				if (row.shouldDisplayRow() == false)
					continue;
				
				if (row == requestedRow)
					return row_count;
				
				row_count++; 
			}
		}	
		
		return -1;
	}
	

	/**
	 * Returns null for a position past the last displayed row.
	 */
	@Override
	public ListRow getItem(int position) {
		int row_count = 0;
		for (ListSection section : sections) {
			ListRow row = section;
			if (section.isHidden() == true)
				continue;

			if (section.shouldDisplayRow() == true) {
				if (row_count == position)
					return row;
				
				row_count++;
			}
			for (Iterator<ListRow> row_it = section.rows.iterator(); row_it.hasNext(); ) {
				row = row_it.next();
				if (row.shouldDisplayRow() == false)
					continue;
				
				if (row_count == position)
					return row;
				
				row_count++; 
			}
		}	
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever rows move.
		return position;
	}
	
	protected void onItemClick (View view, int position) {
		ListRow row = getItem(position);
		row.onClick(view);
	}

	protected void onItemLongClick (View view, int position, long id) {
		ListRow row = getItem(position);
		row.onLongClick(view);
	}
}
