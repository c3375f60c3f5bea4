/*
 * Declares common tag operations for objects holding tag keys, plus the name of the property that
 * stores them.
 */
package com.zaltanex.android.models;

import java.util.List;

public interface TagsContainer {
	
	public void addTag(Tag tag);
	public void removeTag(Tag tag);
	public void removeAllTags();
	public boolean containsTag(Tag tag);
	public List<String> getTagsList();
  public List<String> getInherithedTagsList();
	public String getTagPropertyName();

}
