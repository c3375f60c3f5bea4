/*
 * Builds two kinds of tag rows. The editing row wraps a tag-selection toggle row and applies each
 * toggle to a TagsContainer. Inherited tags always stay toggled, other tags are added or removed,
 * and in single-selection mode a new selection replaces all others. In single-selection mode, a
 * property listener that is attached only while the row is in a list view also refreshes the check
 * mark. The display row shows the inherited tags and then the remaining tags as inflated bubbles,
 * or a "none" label when both lists are empty.
 */
package com.zaltanex.android.ui.listrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltanex.android.R;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.TagsContainer;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSectionView;

import java.util.List;

public class ListRowFactory_Tags {

	
    public static ListRow createListRowForEditingTagProperty(final TagsContainer tagsContainer, final Tag tag, final CKProperty property, final boolean allowMultiSelection, 
    		Context context, final ListRowFactory_Toggle.ToggleListRowHandler delegate) {
    	
    	final ListRow tagRow = ListRowFactory_Task_Editing.createListRowForTagSelection(tagsContainer, tag, context, allowMultiSelection,new ListRowFactory_Toggle.ToggleListRowHandler() {

			@Override
			public boolean onToggle(Object data, boolean isToggled) {
				boolean toggleResult = isToggled;
				Tag tag = (Tag)data;
				
				// Checkes the inherited tags
				List<String> inheritedTagsList = tagsContainer.getInherithedTagsList();
				// An inherited tag cannot be switched off. The container is left untouched, and
				// both the result and the delegate report true whatever isToggled was.
				if (inheritedTagsList != null && inheritedTagsList.contains(tag.getKey())) {
					toggleResult = true;
					if (delegate != null) {
						delegate.onToggle(data, true);
					}
				}
				else {
		    		if (isToggled) {
				    	if (!allowMultiSelection) {
				    		// In single-selection mode, adding a tag first removes every other
				    		// tag, so the container holds at most this one.
				    		tagsContainer.removeAllTags();
				    	}
		    			tagsContainer.addTag(tag);
		    		}
		    		else {
		    			tagsContainer.removeTag(tag);
		    		}
		    		
		    		// With multi-selection the requested state is returned. Otherwise the
		    		// container's actual membership is returned. For example, untoggling the only
		    		// tag removes it, so the result is false.
		    		toggleResult = (allowMultiSelection == true) ? isToggled : tagsContainer.containsTag(tag);
					if (delegate != null) {
						delegate.onToggle(tag, toggleResult);
					}
				}
				
				return toggleResult;
			}
		
    	});
    	
    	// Only single-selection rows watch the property, because another row's selection can
    	// uncheck this one.
    	if (!allowMultiSelection) {
	    	//register to property changes
			final CKProperty.PropertyChangeListener propertyListener = new CKProperty.PropertyChangeListener() {
				@Override
				public void onPropertyChanged(Object newValue) {
					View view = tagRow.getView();
					if (view != null) {
						
						ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
						
						if (checkImageView != null) {
							// The property is compared with this tag's key, and a null property
							// value leaves the row unchecked.
							boolean isToggled = (property.getValue() != null) ? property.getValue().equals(tag.getKey()) : false; 
							checkImageView.setEnabled(isToggled ? true : false);
						}
					}
				}
			};
			
	    	// Registration follows list membership. The listener is added when the row enters a
	    	// list view and removed when it leaves, and both calls must stay paired.
	    	tagRow.setOwnershipListener(new ListRow.OwnershipListener() {
				
				@Override
				public void didMoveToListView(ListRow row, ListSectionView listView) {
					property.registerPropertyChangeListener(propertyListener);
				}
				
				@Override
				public void willMoveFromListView(ListRow row, ListSectionView listView) {
					property.unregisterPropertyChangeListener(propertyListener);
				}
			});
    	}
    	
    	return tagRow;
    }

    public static ListRow createListRowForDisplayingTagsList(final TagsContainer tagsContainer, final Context context, final ListRowFactory_Standard.ListRowSelectionHandler delegate) {

        // The container itself is the row data, and both listeners receive it back as data.
        final ListRow listRow = new ListRow(R.layout.list_row_tags_list, tagsContainer);

        listRow.setAppearanceListener(new ListRow.AppearanceListener() {

            @Override
            public View onCreateView(ListRow row, Context context, View view, ViewGroup parent) {
                return view;
            }

            @SuppressWarnings ("deprecation")
			@Override
            public void onSetupView(ListRow row, View view, Object data) {

            	// Get the inherited and non inherited tags lists
            	TagsContainer tagsContainer = (TagsContainer)data;

            	List<String> tagsInheritedList = tagsContainer.getInherithedTagsList();
                List<String> tagsList = tagsContainer.getTagsList(); // this list can be changed on place

                // Remove inherited tags from the non inherited tags list to avoid duplicates
                if (tagsInheritedList != null) {
                    for (String itag : tagsInheritedList) {
                        // Each inherited title is removed from the regular list object returned
                        // above, so a tag is drawn only once, as inherited.
                        tagsList.remove(itag);
                    }
                }

            	// Gets view for tags list
            	LinearLayout linearLayoutTags = (LinearLayout)view.findViewById(R.id.linear_layout_tags);
            	// Bubbles from an earlier setup of a reused view are cleared before the new ones
            	// are added.
            	linearLayoutTags.removeAllViews();
            	
            	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	
            	// Displays inherited tags
                if (tagsInheritedList != null) {
                    for (String tagInheritedTitle : tagsInheritedList) {
                    	// Inherited tags use their own bubble layout, and they come before the
                    	// regular tags.
                    	LinearLayout view_tag = (LinearLayout)vi.inflate(R.layout.textview_tag_inherited, null);
                    	TextView textView = (TextView)view_tag.findViewById(R.id.tag_bubble_textview);
                    	textView.setText(tagInheritedTitle);
                    	linearLayoutTags.addView(view_tag);
                	}
                }

                // Displays non inherited tags
                for (String tagTitle : tagsList) {
                	LinearLayout view_tag = (LinearLayout)vi.inflate(R.layout.textview_tag, null);
                	TextView textView = (TextView)view_tag.findViewById(R.id.tag_bubble_textview);
                	textView.setText(tagTitle);
                	linearLayoutTags.addView(view_tag);
            	}
                
                TextView textView = (TextView)view.findViewById(R.id.list_row_tags_none);
                // The "none" label appears only when both lists are empty or null.
                if ((tagsInheritedList != null && tagsInheritedList.size() > 0) || (tagsList != null && tagsList.size() > 0)) {
                	textView.setVisibility(View.GONE);
                }
                else {
                	textView.setVisibility(View.VISIBLE);
                }
            }
        });

        listRow.setOnClickListener(new ListRow.OnClickListener() {

            @Override
            public void onClick(ListRow row, View clickedView, Object data) {

                // Let the delegate know that the row has been selected
                delegate.onSelect(row, data);
            }

        });

        return listRow;
    }
}
