/*
 * Serves UI preferences through one shared instance, reading and writing each setting as a string
 * in NirvanaDatabase_Preference under a fixed key on every call instead of caching it. Setters
 * write the encoded value first and then pass a property name and the new value to the inherited
 * didChangeValueForKey. Three encodings are used: "1"/"0" flags (the collapse flag stored
 * inverted), named strings for grouping and sorting converted by paired FromString/ToString
 * helpers, and enum ordinals for the count, project and remove options. A missing key decodes to a
 * default everywhere except getUIEnableLaterOption, which returns the raw string.
 */
package com.zaltanex.android.models;

import com.zaltanex.android.database.NirvanaDatabase_Preference;

public class UserPreferences extends NirvanaModelObject {

	/**
	 * Package-private and null until the first getInstance call creates the instance.
	 */
	static UserPreferences kSingleton = null;
	
	/**
	 * The first call creates the instance and every later call returns that same object.
	 */
	public static UserPreferences getInstance() {
		if(kSingleton == null)
			kSingleton = new UserPreferences();
		return kSingleton;
	}
	
	public enum ETaskRemoveOption {
		ETaskRemoveOptionTrash,
		ETaskRemoveOptionLogbook,
	}
	
	public enum ESortingOption {
		ESortingOptionManual,
		ESortingOptionName,
	}

	public enum ENextTasksGrouping {
		ENextTasksGroupingUnified,
		ENextTasksGroupingProject,
		ENextTasksGroupingSequential,
	}

	public enum EFocusTasksGrouping {
		EFocusTasksGroupingUnified,
		EFocusTasksGroupingProject,
		EFocusTasksGroupingState,
	}
	
	public enum EMenuDisplayCountOption {
		EMenuDisplayCountOptionDefault,
		EMenuDisplayCountOptionShowAll,
	}

	public enum EMenuDisplayProjectOption {
		EMenuDisplayProjectOptionAll,
		EMenuDisplayProjectOptionActiveOnly,
	}

	boolean expanded;
	ENextTasksGrouping nextTaskGrouping;
	EFocusTasksGrouping focusTaskGrouping;
	ESortingOption sortingOption;
	ETaskRemoveOption taskRemoveOption;
	EMenuDisplayProjectOption menuDisplayProjectOption;
	EMenuDisplayCountOption menuDisplayCountOption;
	boolean filterToolbarDisplayed;
	
	/**
	 * The only setting held in memory on the instance; everything else lives in the preference
	 * store.
	 */
	protected Filters filters = new Filters();
	
	public Filters getFilters()
	{
		return filters;
	}
	
	public boolean isFilterToolbarDisplayed()
	{
		String val = NirvanaDatabase_Preference.getPreference("UIAndroid_FilterToolbar_Displayed");
		// Only the exact string "1" counts as displayed; a missing key or any other text means
		// hidden.
		return val != null && 0 == val.compareTo("1");
	}
	
	public void setDisplayFilterToolbar(boolean displayed)
	{
		NirvanaDatabase_Preference.setPreference("UIAndroid_FilterToolbar_Displayed", displayed?"1":"0");
		didChangeValueForKey("filterToolbarDisplayed", displayed);
	}

	public boolean isExpanded() {
		String val = NirvanaDatabase_Preference.getPreference("UIBCollapseAll");
		// The stored key records collapsing, so the meaning is inverted: "0" means expanded, while
		// "1" or a missing key reads as collapsed.
		return val != null && 0 == val.compareTo("0");
	}

	public void setExpanded(boolean expanded) {
		NirvanaDatabase_Preference.setPreference("UIBCollapseAll", expanded?"0":"1");
		didChangeValueForKey("expanded", expanded);
	}

	ENextTasksGrouping nextGroupingFromString(String val)
	{
		// null or "none" gives Unified and "parentid" gives Project; any other string, including
		// the "" written for Sequential, falls through to Sequential.
		if( val == null || 0 == val.compareTo("none"))
			return ENextTasksGrouping.ENextTasksGroupingUnified;
		
		if( val != null && 0 == val.compareTo("parentid") )
			return ENextTasksGrouping.ENextTasksGroupingProject;
		
		return ENextTasksGrouping.ENextTasksGroupingSequential;
	}

	String nextGroupingToString(ENextTasksGrouping val)
	{
		String str = "";
		switch (val) {
		case ENextTasksGroupingUnified:
			str = "none";
			break;
		case ENextTasksGroupingProject:
			str = "parentid";
			break;
		case ENextTasksGroupingSequential:
			// Sequential is written as an empty string, which nextGroupingFromString maps back to
			// Sequential.
			str = "";
			break;
		default:
			str = "";
			break;
		}
		
		return str;
	}

	public ENextTasksGrouping getNextTaskGrouping() {
		String val = NirvanaDatabase_Preference.getPreference("UIBNextGroupBy");
		return nextGroupingFromString(val);
	}
	public void setNextTaskGrouping(ENextTasksGrouping grouping) {
		NirvanaDatabase_Preference.setPreference("UIBNextGroupBy", nextGroupingToString(grouping));
		didChangeValueForKey("nextTaskGrouping", grouping);
	}


	
	EFocusTasksGrouping focusGroupingFromString(String val)
	{
		// null gives Unified and "parentid" gives Project; any other string, such as the "state"
		// written for State, gives State.
		if( val == null )
			return EFocusTasksGrouping.EFocusTasksGroupingUnified;
		
		if( 0 == val.compareTo("parentid") )
			return EFocusTasksGrouping.EFocusTasksGroupingProject;
		
		return EFocusTasksGrouping.EFocusTasksGroupingState;
	}

	String focusGroupingToString(EFocusTasksGrouping val)
	{
		String str = "";
		switch (val) {
		case EFocusTasksGroupingUnified:
			// Unified is encoded as null, the only input that focusGroupingFromString maps to
			// Unified.
			str = null;
			break;
		case EFocusTasksGroupingProject:
			str = "parentid";
			break;
		case EFocusTasksGroupingState:
			str = "state";
			break;
		default:
			str = "";
			break;
		}
		
		return str;
	}
	
	public EFocusTasksGrouping getFocusTaskGrouping() {
		String val = NirvanaDatabase_Preference.getPreference("UIBFocusGroupBy");
		return focusGroupingFromString(val);
	}
	public void setFocusTaskGrouping(EFocusTasksGrouping grouping) {
		NirvanaDatabase_Preference.setPreference("UIBFocusGroupBy", focusGroupingToString(grouping));
		didChangeValueForKey("focusTaskGrouping", grouping);
	}

	public EMenuDisplayCountOption getMenuDisplayCountOption() {
		String val = NirvanaDatabase_Preference.getPreference("UIAndroid_MenuDisplayCountOption");
		if( val != null )
			return EMenuDisplayCountOption.values()[Integer.parseInt(val)];
		
		return EMenuDisplayCountOption.EMenuDisplayCountOptionDefault;
	}
	public void setMenuDisplayCountOption(EMenuDisplayCountOption option) {
		// Writes the ordinal as decimal text, for example "1" for ShowAll.
		NirvanaDatabase_Preference.setPreference("UIAndroid_MenuDisplayCountOption", ""+option.ordinal());
		didChangeValueForKey("menuDisplayCountOption", option);
	}

	public EMenuDisplayProjectOption getMenuDisplayProjectOption() {
		String val = NirvanaDatabase_Preference.getPreference("UIAndroid_MenuDisplayProjectOption");
		if( val != null )
			return EMenuDisplayProjectOption.values()[Integer.parseInt(val)]; 

		return EMenuDisplayProjectOption.EMenuDisplayProjectOptionAll;
	}
	public void setMenuDisplayProjectOption(EMenuDisplayProjectOption option) {
		NirvanaDatabase_Preference.setPreference("UIAndroid_MenuDisplayProjectOption", ""+option.ordinal());
		didChangeValueForKey("menuDisplayProjectOption", option);
	}

	public String getUIEnableLaterOption()
	{
		// Returns the raw stored string without decoding, or whatever the store gives for a
		// missing key.
		return NirvanaDatabase_Preference.getPreference("UIEnableLater");
	}
		

	public ETaskRemoveOption getTaskRemoveOption() {
		// The key name mentions trash, but it holds an ETaskRemoveOption ordinal: "0" is Trash and
		// "1" is Logbook.
		String val = NirvanaDatabase_Preference.getPreference("UIAndroid_TrashRemoveOption");
		if( val != null )
			return ETaskRemoveOption.values()[Integer.parseInt(val)]; 

		return ETaskRemoveOption.ETaskRemoveOptionTrash;
	}
	public void setTaskRemoveOption(ETaskRemoveOption option) {
		NirvanaDatabase_Preference.setPreference("UIAndroid_TrashRemoveOption", ""+option.ordinal());
		didChangeValueForKey("taskRemoveOption", option);
	}

	
	ESortingOption sortingFromString(String val)
	{
		// Only "alpha" selects Name; null, "manually" and any unrecognised string all fall back to
		// Manual.
		if( val == null || 0 == val.compareTo("manually") )
			return ESortingOption.ESortingOptionManual;

		if( 0 == val.compareTo("alpha") )
			return ESortingOption.ESortingOptionName;
		
		return ESortingOption.ESortingOptionManual;
	}

	String sortingToString(ESortingOption val)
	{
		String str = "";
		switch (val) {
		case ESortingOptionManual:
			str = "manually";
			break;
		case ESortingOptionName:
			str = "alpha";
			break;
		default:
			str = "";
			break;
		}
		
		return str;
	}

	public ESortingOption getSortingOption() {
		String val = NirvanaDatabase_Preference.getPreference("UISortProjects");
		return sortingFromString(val);
	}
	public void setSortingOption(ESortingOption option) {
		// Stored under the same key that getSortingOption reads, as "manually" or "alpha".
		NirvanaDatabase_Preference.setPreference("UISortProjects", sortingToString(option));
		didChangeValueForKey("sortingOption", option);
	}
}
