/*
 * Builds a single section that lists every constant of an enum-typed property as a toggle row,
 * each labelled from a string-array resource.
 */
package com.zaltanex.android.ui.listsections;

import android.content.Context;

import com.zaltanex.android.ui.listrows.ListRowFactory_Property;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;

import java.util.List;
import java.util.Vector;

public class ListSectionFactory_Enums {
	
	public static ListSection createSectionForEditingEnumProperty(
			int headerTitleIdentifier, 
			int stringArrayIdentifierForEnumValueLabels, 
			CKProperty property, 
			Context context)
	{
		String[] valueTitles = context.getResources().getStringArray(stringArrayIdentifierForEnumValueLabels);
		List<ListRow> listRows = new Vector<ListRow>();
		
		// The property's type must be an enum class; for any other class getEnumConstants returns
		// null and the loop below throws.
		Class<? extends Enum<?>> typeEnum = (Class<? extends Enum<?>>) property.getType();
		Enum<?>[] enumConstants = typeEnum.getEnumConstants();
		for (Enum<?> value : enumConstants)
		{
			int ordinal = value.ordinal();
			// Labels are looked up by ordinal, so the array needs one entry per constant, in
			// declaration order; for example, the third constant (ordinal 2) takes valueTitles[2],
			// and a shorter array throws ArrayIndexOutOfBoundsException.
			String title = valueTitles[ordinal];
			ListRow listRow = ListRowFactory_Property.createToggleListRowForProperty(title, property, value, context);
			listRows.add(listRow);
		}
		return ListSectionFactory_Standard.createListSection(headerTitleIdentifier, listRows, context);
	}
}
