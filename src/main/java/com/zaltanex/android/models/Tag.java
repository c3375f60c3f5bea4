/*
 * Represents a tag of one of three ETagType kinds, stored by ordinal in type, with a key, email
 * and user id that each have their own editing date. Setters notify only when the value actually
 * changes. The inherited change hook then stamps the matching EditingDate field, refreshes
 * updateDate and marks the tag dirty. The no-argument constructor reads the current user from
 * NirvanaEngine, so the engine must have a current user before a Tag is made that way.
 */
package com.zaltanex.android.models;

import com.zaltanex.android.NirvanaEngine;

import java.io.Serializable;
import java.util.Date;

public class Tag extends NirvanaModelObject implements Serializable {

	private static final long serialVersionUID = -9030043871784733768L;
	private Long pk;
	private Integer type;
	private String key;
	private String email;
	private String userId;
	private Date typeEditingDate;
	private Date keyEditingDate;
	private Date emailEditingDate;
	private Date userIdEditingDate;
	
	public static String kUnassignedAreas = "com.nirvana.unassigned_areas";
	
	/**
	 * Defaults the type to context and marks the tag dirty; the four editing dates all start at
	 * the current time.
	 */
	public Tag() {
		super();
		this.userId = NirvanaEngine.getInstance().getCurrentUser().getUserId();
		this.type = ETagType.ETagTypeContext.ordinal();
		this.keyEditingDate = new Date();
		this.typeEditingDate = new Date();
		this.emailEditingDate = new Date();
		this.userIdEditingDate = new Date();
		this.dirty = true;
	}
	public Long getPk() {
		return pk;
	}
	public void setPk(Long pk) {
		this.pk = pk;
	}
	
	/**
	 * Leaves type, key, email and userId null, and dirty stays false from the implicit super().
	 */
	public Tag(Long pk) {
		this.keyEditingDate = new Date();
		this.typeEditingDate = new Date();
		this.emailEditingDate = new Date();
		this.userIdEditingDate = new Date();
		this.pk = pk;
	}
	
	/**
	 * Restores all fields from the arguments, replacing the update date and dirty flag set by
	 * super().
	 */
	public Tag(Long pk, Integer type, String key, String email, String userId,
			Date typeEditingDate, Date keyEditingDate, Date emailEditingDate,
			Date userIdEditingDate, Date updateDate, Boolean dirty) {
		super();
		this.pk = pk;
		this.type = type;
		this.key = key;
		this.email = email;
		this.userId = userId;
		this.typeEditingDate = typeEditingDate;
		this.keyEditingDate = keyEditingDate;
		this.emailEditingDate = emailEditingDate;
		this.userIdEditingDate = userIdEditingDate;
		this.updateDate = updateDate;
		this.dirty = dirty;
	}
	public Integer getType() {
		return type;
	}
	/**
	 * Callers pass an ETagType ordinal, as the constructor does with ETagTypeContext, which is 0.
	 */
	public void setType(Integer type) {
		if (this.type != type) {
			this.type = type;
			this.didChangeValueForKey("type", type);
		}
	}
	public String getKey() {
		return key;
	}
	
	/**
	 * Uses the same null-aware test as the other string setters: notify on null to a value, a
	 * value to null, or differing text.
	 */
	public void setKey(String key) {
		if (this.key == null && key != null
				|| this.key != null && key == null
				|| this.key != null && key != null && this.key.compareTo(key)!=0
				)
		{
			this.key = key;
			this.didChangeValueForKey("key", key);
		}
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		if (this.email == null && email != null
				|| this.email != null && email == null
				|| this.email != null && email != null && this.email.compareTo(email)!=0
				)
		{
			this.email = email;
			this.didChangeValueForKey("email", email);
		}
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		if (this.userId == null && userId != null
				|| this.userId != null && userId == null
				|| this.userId != null && userId != null && this.userId.compareTo(userId)!=0
				)
		{		
			this.userId = userId;
			this.didChangeValueForKey("userId",userId);
		}
	}
	public Date getTypeEditingDate() {
		return typeEditingDate;
	}
	public void setTypeEditingDate(Date typeEditingDate) {
		this.typeEditingDate = typeEditingDate;
	}
	public Date getKeyEditingDate() {
		return keyEditingDate;
	}
	public void setKeyEditingDate(Date keyEditingDate) {
		this.keyEditingDate = keyEditingDate;
	}
	public Date getEmailEditingDate() {
		return emailEditingDate;
	}
	public void setEmailEditingDate(Date emailEditingDate) {
		this.emailEditingDate = emailEditingDate;
	}
	public Date getUserIdEditingDate() {
		return userIdEditingDate;
	}
	public void setUserIdEditingDate(Date userIdEditingDate) {
		this.userIdEditingDate = userIdEditingDate;
	}

	/**
	 * The type field holds ordinal(), so reordering these constants changes what existing type
	 * values mean.
	 */
	public static enum ETagType {
	    ETagTypeContext,
	    ETagTypeArea,
	    ETagTypeContact
	}
}
