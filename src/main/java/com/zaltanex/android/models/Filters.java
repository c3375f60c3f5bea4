/*
 * Holds filter settings (effort, time, tag keys, area tag key and a due-date flag) as an
 * observable model object. Its setters report changes through didChangeValueForKey, which stamps
 * the update date and marks the object dirty. Tag keys are kept as one string and converted to and
 * from a list by Task helpers whenever the TagsContainer methods read or edit them.
 * resetNonGlobalAttributes and hasNonGloablAttributes leave out the area tag key, so it survives a
 * reset and does not count as a set filter.
 */
package com.zaltanex.android.models;

import java.util.List;
import java.util.Objects;

public class Filters extends NirvanaModelObject implements TagsContainer {

	private Integer effort;
	private Integer time;
	private String tagKeys;
	private String areaTagKey;
	private boolean filterByDueDate;

	/**
	 * Starts with effort and time at their show-all values and due-date filtering off, while
	 * tagKeys and areaTagKey stay null.
	 */
	public Filters() {
		super();
		this.effort = Task.ETaskEffort.ETaskEffortShowAll.ordinal();
		this.time = Task.effortTimeShowAll;
		this.filterByDueDate = false;
	}
	
	/**
	 * Assigns fields directly, so no change notification fires and the dirty flag is untouched;
	 * areaTagKey keeps its value.
	 */
	public void resetNonGlobalAttributes() {
		this.effort = Task.ETaskEffort.ETaskEffortShowAll.ordinal();
		this.tagKeys = null;
		this.filterByDueDate = false;
		this.time = Task.effortTimeShowAll;		
	}

	
	/**
	 * True when effort, tag keys, the due-date flag or time differs from its default; an empty tag
	 * string counts the same as null.
	 */
	public boolean hasNonGloablAttributes() {
		return this.effort != Task.ETaskEffort.ETaskEffortShowAll.ordinal() 
			|| (this.tagKeys != null && this.tagKeys.length() > 0)
			|| this.filterByDueDate
			|| this.time != Task.effortTimeShowAll
			;
		
	}
	
	/**
	 * Copies fields directly into a fresh Filters, so the copy gets a new update date and a clean
	 * flag from the constructor rather than this object's.
	 */
	public Filters copy() {
		Filters f = new Filters();
		f.time = this.time;
		f.effort = this.effort;
		f.tagKeys = this.tagKeys;
		f.filterByDueDate = this.filterByDueDate;
		f.areaTagKey = this.areaTagKey;
		return f;
	}
	
	/**
	 * Overwrites all five filter fields from f without any notification; f must not be null.
	 */
	public void set(Filters f) {
		this.time = f.time;
		this.effort = f.effort;
		this.tagKeys = f.tagKeys;
		this.filterByDueDate = f.filterByDueDate;
		this.areaTagKey = f.areaTagKey;		
	}
	
	public Integer getEffort() {
		return effort;
	}

	public void setEffort(Integer effort) {
		if (this.effort != effort) {
			this.effort = effort;
			this.didChangeValueForKey("effort", effort);
		}
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		if (!Objects.equals(this.time, time)) {
			this.time = time;
			this.didChangeValueForKey("time", time);
		}
	}

	public String getTagKeys() {
		return tagKeys;
	}

	/**
	 * Notifies only on a real change: null to a value, a value to null, or two strings that
	 * compareTo reports as different.
	 */
	public void setTagKeys(String tagKeys) {
		if (this.tagKeys == null && tagKeys != null
				|| this.tagKeys != null && tagKeys == null
				|| this.tagKeys != null && tagKeys != null && this.tagKeys.compareTo(tagKeys)!=0
				)
		{
			this.tagKeys = tagKeys;
			this.didChangeValueForKey("tagKeys", tagKeys);
		}
	}
	
	@Override
	public void removeAllTags() {
		this.setTagKeys(null);		
	}
	

	@Override
	public boolean containsTag(Tag tag) {
		List<String> list = Task.getTagsListFromString(this.tagKeys);
		return list.contains(tag.getKey());
	}
	
	@Override
	public List<String> getTagsList() {
		return Task.getTagsListFromString(this.tagKeys);
	}
	
	/**
	 * Replaces the whole tag string with this one key rather than appending, so exactly one tag
	 * remains afterwards.
	 */
	@Override
	public void addTag(Tag tag) {
		this.setTagKeys(tag.getKey());
	}
	
	/**
	 * Rebuilds the string from the list minus this key; when the key is absent nothing is stored
	 * and nothing is notified.
	 */
	@Override
	public void removeTag(Tag tag) {
		List<String> list = Task.getTagsListFromString(this.tagKeys);
		if (list.contains(tag.getKey())) {
			list.remove(tag.getKey());
			this.setTagKeys(Task.generateTagKeysFromList(list));
		}
		
	}
  @Override
  public String getTagPropertyName() {
    return "tagKeys";
  }


  /**
   * Filters inherit no tags, so this returns null rather than an empty list.
   */
  @Override
  public List<String> getInherithedTagsList() {
    return null;
  }

	public String getAreaTagKey() {
		return areaTagKey;
	}

	public void setAreaTagKey(String tagKey) {
		if (this.areaTagKey == null && tagKey != null
				|| this.areaTagKey != null && tagKey == null
				|| this.areaTagKey != null && tagKey != null && this.areaTagKey.compareTo(tagKey)!=0
				)
		{
			this.areaTagKey = tagKey;
			this.didChangeValueForKey("areaTagKey", tagKey);
		}
	}
	
	/**
	 * Returns null both for a null and for an empty area key.
	 */
	public String getAreaFilterTitle() {
		if (this.areaTagKey != null && this.areaTagKey.length() > 0)
		{
			return this.areaTagKey;
		} else {
			return null;
		}
	}
	
	public boolean isFilteredByDueDate() {
		return filterByDueDate;
	}

	public void setFilterByDueDate(boolean filterByDueDate) {
		if (this.filterByDueDate != filterByDueDate)
		{
			this.filterByDueDate = filterByDueDate;
			this.didChangeValueForKey("filterByDueDate", this.filterByDueDate);
		}
	}


}
