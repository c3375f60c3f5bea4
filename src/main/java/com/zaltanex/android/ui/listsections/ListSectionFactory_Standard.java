/*
 * Builds ListSection objects, with or without a header row. The overloads fill in defaults: no
 * value, a title taken from a string resource or none, and the standard header layout. They all
 * end in the last overload. That overload either builds a section without a header or builds one
 * whose header layout gets the title text when the view is set up.
 */
package com.zaltanex.android.ui.listsections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanex.android.R;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;

import java.util.List;

public class ListSectionFactory_Standard {

	public static ListSection createListSection(List<ListRow> listRows, Context context)
	{
		return createListSection(null, listRows, context);
	}
	
	public static ListSection createListSection(Object value, List<ListRow> listRows, Context context)
	{
		// A header id of -1 resolves to no title, so sections from this overload have no header.
		return createListSection(value, -1, listRows, context, R.layout.list_row_header);
	}
	
	public static ListSection createListSection(int headerTitleIdentifier, List<ListRow> listRows, Context context)
	{
		return createListSection(null, headerTitleIdentifier, listRows, context, R.layout.list_row_header);
	}
	
	public static ListSection createListSection(int headerTitleIdentifier, List<ListRow> listRows, Context context, int layoutIdentifierForHeaderListRow)
	{
		return createListSection(null, headerTitleIdentifier, listRows, context, layoutIdentifierForHeaderListRow);
	}
	
	public static ListSection createListSection(Object value, String headerTitle, List<ListRow> listRows, Context context)
	{
		return createListSection(value, headerTitle, listRows, context, R.layout.list_row_header);
	}
	
	public static ListSection createListSection(Object value, int headerTitleIdentifier, List<ListRow> listRows, Context context, int layoutIdentifierForHeaderListRow)
	{
		// A negative resource id stands for no header, and the title becomes null; for example, -1
		// gives null, while zero or above is looked up as a string.
		return createListSection(value, headerTitleIdentifier >= 0 ? context.getResources().getString(headerTitleIdentifier) : null, listRows, context, layoutIdentifierForHeaderListRow);
	}

	public static ListSection createListSection(Object value, final String headerTitle, List<ListRow> listRows, final Context context, int layoutIdentifierForHeaderListRow)
	{
		ListSection listSection = null;
		// A null title decides the shape: the section gets layout id -1 and no appearance
		// listener, and layoutIdentifierForHeaderListRow is ignored.
		if (headerTitle == null)
		{
			// no header
			listSection = new ListSection(-1, listRows);
			listSection.setValue(value);
		}
		else
		{
			listSection = new ListSection(layoutIdentifierForHeaderListRow, listRows);

			listSection.setValue(value);
			// The listener only fills in the title during setup, and onCreateView hands back the
			// view it was given; headerTitle is captured, so the text stays fixed for the life of
			// the section.
			listSection.setAppearanceListener(new ListRow.AppearanceListener()
			{
				@Override
				public View onCreateView(ListRow listRow, Context context, View view, ViewGroup parent)
				{
					return view;
				}

				@Override
				public void onSetupView(ListRow listRow, View view, Object value) 
				{
					TextView textview = (TextView)view.findViewById(R.id.textview_title);
					// Header layouts without a textview_title view are left as they are and do not
					// throw.
					if (textview != null)
						textview.setText(headerTitle);
				}
				
			});
		}
        return listSection;
	}
}
