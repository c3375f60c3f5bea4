/*
 * Stores a key/value preference with separate editing dates for key and value. As a
 * NirvanaModelObject it also carries an update date and a dirty flag. setKey and setValue go
 * through the inherited change hook, which stamps the matching editing date and marks the
 * preference dirty.
 */
package com.zaltanex.android.models;

import java.io.Serializable;
import java.util.Date;

public class Preference extends NirvanaModelObject implements Serializable {

	private static final long serialVersionUID = -2303374947385250999L;
	private Long pk;
	private String key;
	private String value;
	private Date keyEditingDate;
	private Date valueEditingDate;
	
	/**
	 * Overrides the clean flag that super() set, so a newly made preference starts dirty.
	 */
	public Preference() {
		super();
		this.keyEditingDate = new Date();
		this.valueEditingDate = new Date();
		this.dirty = true;
	}
	
	/**
	 * Restores every field from the arguments, replacing the update date and dirty flag that
	 * super() set.
	 */
	public Preference(Long pk, String key, String value, Date keyEditingDate, Date valueEditingDate, Date updateDate, Boolean dirty) {
		super();
		this.pk = pk;
		this.key = key;
		this.value = value;
		this.keyEditingDate = keyEditingDate;
		this.valueEditingDate = valueEditingDate;
		this.updateDate = updateDate;
		this.dirty = dirty;
	}
	public Long getPk() {
		return pk;
	}
	public void setPk(Long pk) {
		this.pk = pk;
	}
	
	/**
	 * super() still runs implicitly, so dirty stays false here, unlike the no-argument
	 * constructor; key and value stay null.
	 */
	public Preference(Long pk) {
		this.keyEditingDate = new Date();
		this.valueEditingDate = new Date();
		this.pk = pk;
	}
	public String getKey() {
		return key;
	}
	/**
	 * Notifies even when the key is unchanged, so every call marks the object dirty and restamps
	 * the editing date.
	 */
	public void setKey(String key) {
		this.key = key;
		this.didChangeValueForKey("key", key);
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
		this.didChangeValueForKey("value", value);
	}
	public Date getKeyEditingDate() {
		return keyEditingDate;
	}
	public void setKeyEditingDate(Date keyEditingDate) {
		this.keyEditingDate = keyEditingDate;
	}
	public Date getValueEditingDate() {
		return valueEditingDate;
	}
	public void setValueEditingDate(Date valueEditingDate) {
		this.valueEditingDate = valueEditingDate;
	}
}
