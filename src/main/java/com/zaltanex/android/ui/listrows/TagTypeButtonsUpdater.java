/*
 * Matches the three tag type toggle buttons to a tag's type, checking only the button for that
 * type and unchecking the other two.
 */
package com.zaltanex.android.ui.listrows;

import android.view.View;
import android.widget.ToggleButton;

import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Tag.ETagType;

class TagTypeButtonsUpdater {
	private ToggleButton areaButton;
	private ToggleButton contextButton;
	private ToggleButton contactButton;
	final TagTypeAppearanceListener outer;
	
	TagTypeButtonsUpdater(TagTypeAppearanceListener outer, ToggleButton areaButton, ToggleButton contextButton, ToggleButton contactButton) {
		this.outer = outer;
		this.areaButton = areaButton;
		this.contextButton = contextButton;
		this.contactButton = contactButton;
	}
	
	public void updateButtons(View view, Tag tag) {
		// tag.getType() holds an ETagType ordinal and must be non-null and in range, or this
		// lookup throws.
		ETagType type = ETagType.values()[tag.getType()];
		areaButton.setChecked(type==ETagType.ETagTypeArea);
		contextButton.setChecked(type==ETagType.ETagTypeContext);
		contactButton.setChecked(type==ETagType.ETagTypeContact);
	}
}
