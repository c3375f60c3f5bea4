/*
 * Groups rows under a section header that is itself a ListRow with no value, not selectable and
 * not movable. It owns the list of child rows and keeps each child's list view in step with its
 * own: attaching the section attaches every child, and rows added or removed through its methods
 * are attached or detached before the owning view is refreshed.
 */
package com.obnovia.appcorekit.ui;

import java.util.List;
import java.util.Vector;

public class ListSection extends ListRow
{
	protected List<ListRow> rows;

	public List<ListRow> getRows() 
	{
		return rows;
	}

	public ListSection(int layoutIdentifier, List<ListRow> rows) 
	{
		super(layoutIdentifier, null);

		// A null list becomes an empty Vector, so the other methods can use rows without a null
		// check.
		this.rows = rows!=null ? rows : (new Vector<ListRow>());
		
		this.selectable = false;
		this.movable = false;
	}

	protected void finalize() throws Throwable
	{
		rows = null;
		super.finalize();
	}		
	
	public int getCount() 
	{
		return rows.size();
	}

	public ListRow getRow(int location) 
	{
		return rows.get(location);
	}
	
	public int getIndexOfRow(ListRow listRow) 
	{
		return rows.indexOf(listRow);
	}
	
	/**
	 * Matches by identity (==), not equals, and returns the first match or null.
	 */
	public ListRow getRowWithValue(Object aValue) 
	{
		ListRow row = null;
		for(ListRow listRow:rows) 
		{
			if(listRow.getValue() == aValue) 
			{
				row = listRow; 
				break;
			}
		}
		return row;
	}

	
	protected void setListView(ListSectionView listView) 
	{
		super.setListView(listView);
		for(ListRow row:rows) row.setListView(listView);
	}
	
	public void insertRowsAtIndex(List<ListRow> rows, int index) 
	{
		// Empty lists and indexes outside 0..size are silently ignored; an index equal to size
		// appends, which is how addRows works.
		if(rows.size()>0 && index<=this.rows.size() && index>=0)
		{
			for(ListRow row:rows) row.setListView(getListView());
			this.rows.addAll(index, rows);
			notifyListViewForUpdates();
		}
	}
	
	public void addRows(List<ListRow> rows) 
	{
		insertRowsAtIndex(rows, this.rows.size());
	}

	public void removeRows(List<ListRow> rows) 
	{
		if(rows.size()>0)
		{
			for(ListRow row:rows) row.setListView(null);
			// removeAll drops every occurrence of each given row, compared with equals.
			this.rows.removeAll(rows);
			notifyListViewForUpdates();
		}
	}
	
	public void removeAllRows() 
	{
		if(rows.size()>0)
		{
			for(ListRow row:rows) row.setListView(null);
			rows.clear();			
			notifyListViewForUpdates();
		}
	}
}
