/*
 * Builds the area filter spinner from two vectors kept in step: keys holds each row's filter value
 * and names holds its text, so position i means the same area in both. The saved filter picks the
 * starting row. The listener writes a changed key back to the shared Filters object and asks the
 * engine to update.
 */
package com.zaltanex.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.models.Filters;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.UserPreferences;

import java.util.List;
import java.util.Vector;

public class AreaSpinner {

	/**
	 * Fills the title bar spinner with: all areas (null key), each area tag, unassigned areas.
	 * Its closed view shows the list title over the current area. Choosing another area sets the
	 * area filter and notifies the engine.
	 */
	public static void setupSpinnerForFilterByArea(final Spinner spinner, final String title, boolean enabled) {
		final Context context = spinner.getContext();
		final Vector<String> keys = new Vector<String>();
		final Vector<String> names = new Vector<String>();
		// The null key stands for all areas and sits at position 0, which is also the fallback
		// selection below.
		keys.add(null);
		names.add(context.getResources().getString(R.string.show_all_area));
		NirvanaDatabase_Tag.synchronouslyQueryAllAreaTags(new NirvanaDatabase_Tag.QueryTagsDelegate() {
			@Override
			public void onResult(List<Tag> tags) {
				// The delegate adds to both vectors together; an area row shows the tag's key as
				// its name.
				for (Tag tag : tags) {
					keys.add(tag.getKey());
					names.add(tag.getKey());
				}
			}
		});
		keys.add(Tag.kUnassignedAreas);
		names.add(context.getResources().getString(R.string.show_unassigned_areas));

		final Filters filters = UserPreferences.getInstance().getFilters();
		// indexOf finds the null key at 0 as well, and returns -1 when the saved key is no longer
		// among the rows. Max turns -1 into 0, all areas.
		final int selected = Math.max(0, keys.indexOf(filters.getAreaTagKey()));

		// Clearing the old listener before the adapter and selection change keeps it from acting
		// on this setup.
		spinner.setOnItemSelectedListener(null);
		spinner.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return keys.size();
			}

			@Override
			public Object getItem(int position) {
				return keys.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so every call inflates a new view.
				View view = LayoutInflater.from(context).inflate(R.layout.area_filter_spinner_view_title_bar, parent, false);
				((TextView)view.findViewById(R.id.title)).setText(title);
				((TextView)view.findViewById(R.id.subtitle)).setText(names.get(position));
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(R.layout.area_filter_spinner_view, parent, false);
				((TextView)view.findViewById(R.id.title)).setText(names.get(position));
				return view;
			}
		});
		spinner.setPrompt(context.getResources().getString(R.string.editing_filter_by_area));
		spinner.setSelection(selected);
		spinner.setEnabled(enabled);
		spinner.setClickable(enabled);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String key = keys.get(position);
				String current = filters.getAreaTagKey();
				// Only a real change notifies: the update handler sets this spinner up again.
				if (key == null ? current != null : !key.equals(current)) {
					// Example: with the filter at an area key, choosing row 0 gives null, which
					// differs, so the filter becomes null (all areas) and the engine is notified.
					filters.setAreaTagKey(key);
					NirvanaEngine.getInstance().notifyUpdate();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
