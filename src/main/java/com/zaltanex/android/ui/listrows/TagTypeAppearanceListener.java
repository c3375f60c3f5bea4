/*
 * Fills the tag type editor row, where three toggle buttons for area, context and contact act as a
 * single choice. onSetupView reads the tag from the row value and checks the button that matches
 * its type. Each button then gets a click listener that sets the tag's type and re-syncs all three
 * through TagTypeButtonsUpdater.
 */
package com.zaltanex.android.ui.listrows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.zaltanex.android.R;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Tag.ETagType;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListRow.AppearanceListener;

final class TagTypeAppearanceListener implements AppearanceListener {
	
	@Override
	public View onCreateView(ListRow row, Context context, final View inflatedView, ViewGroup parent) {
		return inflatedView;
	}
	
	@Override
	public void onSetupView(ListRow row, final View view, final Object value) {
		final ToggleButton area_button = (ToggleButton) view.findViewById(R.id.tag_type_area_button);
		final ToggleButton context_button = (ToggleButton) view.findViewById(R.id.tag_type_context_button);
		final ToggleButton contact_button = (ToggleButton) view.findViewById(R.id.tag_type_contact_button);
		Tag tag = (Tag)value;
		// A fresh updater is built for every sync; it holds nothing beyond the three button
		// references.
		TagTypeButtonsUpdater updater = new TagTypeButtonsUpdater(TagTypeAppearanceListener.this, area_button, context_button, contact_button); 
		updater.updateButtons(view, tag);
		// A ToggleButton flips its own state before onSafeClick runs. Clicking the button that is
		// already checked unchecks it, and updateButtons checks it again because the type is
		// unchanged, so the choice cannot be cleared.
		area_button.setOnClickListener(new CKSafeClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				// Each setup attaches new listeners, so a click acts on the tag the view was last
				// set up with.
				Tag tag = (Tag)value;
				tag.setType(ETagType.ETagTypeArea.ordinal());
				TagTypeButtonsUpdater updater = new TagTypeButtonsUpdater(TagTypeAppearanceListener.this, area_button, context_button, contact_button); 
				updater.updateButtons(view, tag);
			}
		});
		context_button.setOnClickListener(new CKSafeClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				Tag tag = (Tag)value;
				tag.setType(ETagType.ETagTypeContext.ordinal());
				TagTypeButtonsUpdater updater = new TagTypeButtonsUpdater(TagTypeAppearanceListener.this, area_button, context_button, contact_button); 
				updater.updateButtons(view, tag);
			}
		});
		contact_button.setOnClickListener(new CKSafeClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				Tag tag = (Tag)value;
				tag.setType(ETagType.ETagTypeContact.ordinal());
				TagTypeButtonsUpdater updater = new TagTypeButtonsUpdater(TagTypeAppearanceListener.this, area_button, context_button, contact_button); 
				updater.updateButtons(view, tag);
			}
		});		
	}
}
