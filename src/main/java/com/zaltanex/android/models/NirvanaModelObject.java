/*
 * Base model object that records when it last changed and whether it holds unsaved edits, hooking
 * into the change notification of CKObject.
 */
package com.zaltanex.android.models;

import com.obnovia.appcorekit.kvo.CKObject;

import java.util.Date;

public class NirvanaModelObject extends CKObject {
	protected Date updateDate;
	protected Boolean dirty;
	
	public NirvanaModelObject() {
		super();
		this.updateDate = new Date();
		this.dirty = false;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public Boolean getDirty() {
		return dirty;
	}
	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * After the parent notification, sets a per-property date named key plus EditingDate (key
	 * "email" sets "emailEditingDate"), then refreshes updateDate and sets dirty.
	 */
	@Override
	protected void didChangeValueForKey(String key, Object newValue) {
    	super.didChangeValueForKey(key, newValue);
    	String editingDatePropertyName = key + "EditingDate";
    	this.setValueForKey(editingDatePropertyName, new Date());
    	this.setUpdateDate(new Date());
    	this.setDirty(true);
	}
}
