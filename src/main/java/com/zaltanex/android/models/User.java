/*
 * Holds one account's identity, credentials, plan limits and trial, grace and suspension state as
 * a serializable model object. Setters for profile, credential, service-level, limit and period
 * fields assign the value and then pass the key name and new value to the inherited
 * didChangeValueForKey. The primary key, the fetch dates and the per-field editing dates are plain
 * assignments with no such call. Each editable field has a matching editing date. The short
 * constructors set those dates to construction time, while the full constructor takes every field,
 * inherited updateDate and dirty included, exactly as given.
 */
package com.zaltanex.android.models;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class User extends NirvanaModelObject implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable across builds; changing it makes earlier
	 * serialized forms fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 9119693302925665694L;

	public enum EUserServiceLevel {
		EUserServiceLevelBasic,
		EUserServiceLevelPlus,
	}
	
	
	// mark - ivars
	// local DB primary key
	private Long pk;
	
    /**
     * App-side identifier, separate from pk; both short constructors fill it with a random UUID
     * string, while the full constructor copies whatever it is passed, null included.
     */
    private String userId;
    private String name;
	private String lastName;
	private String email;
	private String username;
	private String hashedPassword;
	private String authToken;
	/**
	 * Held as a boxed Integer rather than an EUserServiceLevel value, so it can be null when the
	 * full constructor is given null.
	 */
	private Integer serviceLevel;
    // local updating info
	private Date lastServerFetchedDate;
	private Date lastFetchedDate;
	/**
	 * These editing dates default to object creation time for the short constructors; the full
	 * constructor overwrites all of them, possibly with null.
	 */
	private Date userIdEditingDate = new Date();
	private Date nameEditingDate = new Date();
	private Date lastNameEditingDate = new Date();
	private Date emailEditingDate = new Date();
	private Date usernameEditingDate = new Date();
	private Date hashedPasswordEditingDate = new Date();
	private Date authTokenEditingDate = new Date();
	private Date serviceLevelEditingDate = new Date();

	// ui info
	private Integer maxLogbook;
	private Integer maxReflists;
	private Integer maxAreas;
	private Integer maxProjects;
	/**
	 * The boxed limit and period fields start as null, not 0 or false, unless the full constructor
	 * sets them, so unboxing a getter result into a primitive throws NullPointerException.
	 */
	private Boolean inTrialPeriod;
	private Date trialEndDate;	
	private Boolean isSuspended;
	private Date graceEndDate;
	private Boolean inGracePeriod;
	private Boolean inCompPeriod;

	// mark - constructors
	public User() {
		// pk stays null here until setPk is called.
		this.userId = UUID.randomUUID().toString();
	}
	
	/**
	 * Same as the no-argument constructor but with a known primary key; userId is still freshly
	 * random.
	 */
	public User(Long parmPk) {
		this.pk = parmPk;
		this.userId = UUID.randomUUID().toString();
	}
	
	/**
	 * Copies every argument straight into its field with no null checks or defaults and no
	 * didChangeValueForKey calls, so argument order must match the field list exactly.
	 */
	public User(Long _pk_, String _userId, String _name, String _lastName, String _email, String _username,
			String _hashedPassword, String _authToken, Integer _serviceLevel, 
			Date _lastServerFetchedDate, Date _lastFetchedDate, 
			Integer _maxLogbook, Integer _maxReflists, Integer _maxAreas, Integer _maxProjects,
			Boolean _inTrialPeriod, Date _trialEndDate, 
			Boolean _isSuspended, Date _graceEndDate, 
			Boolean _inGracePeriod, Boolean _inCompPeriod, 
			Date _userIdEditingDate, Date _nameEditingDate, Date _lastNameEditingDate, 
			Date _emailEditingDate, Date _usernameEditingDate, 
			Date _hashedPasswordEditingDate, Date _authTokenEditingDate, Date _serviceLevelEditingDate,
    		Date _updateDate, Boolean _dirty) {
		this.pk = _pk_;
		this.userId = _userId;
		this.name = _name;
		this.lastName = _lastName;
		this.email = _email;
		this.username = _username;
		this.hashedPassword = _hashedPassword;
		this.authToken = _authToken;
		this.serviceLevel = _serviceLevel; 
		
		this.lastServerFetchedDate = _lastServerFetchedDate;
		this.lastFetchedDate = _lastFetchedDate; 
		
		this.maxLogbook = _maxLogbook;
		this.maxReflists = _maxReflists;
		this.maxAreas = _maxAreas;
		this.maxProjects = _maxProjects;
		
		this.inTrialPeriod = _inTrialPeriod;
		this.trialEndDate = _trialEndDate;	
		
		this.isSuspended = _isSuspended;
		this.graceEndDate = _graceEndDate;
		
		this.inGracePeriod = _inGracePeriod;
		this.inCompPeriod = _inCompPeriod;
		
		this.userIdEditingDate = _userIdEditingDate;
		this.nameEditingDate = _nameEditingDate;
		this.lastNameEditingDate = _lastNameEditingDate;
		this.emailEditingDate = _emailEditingDate;
		this.usernameEditingDate = _usernameEditingDate;
		this.hashedPasswordEditingDate = _hashedPasswordEditingDate;
		this.authTokenEditingDate = _authTokenEditingDate;
		this.serviceLevelEditingDate = _serviceLevelEditingDate;
		
		// updateDate and dirty are not declared in this class, so they come from
		// NirvanaModelObject and are set directly here.
		this.updateDate = _updateDate;
		this.dirty = _dirty;
	}
	

	// mark - getters / setters	

	public Long getPk() {
		return pk;
	}
	/**
	 * Plain assignment with no change report, unlike the profile setters below.
	 */
	public void setPk(Long value) {
		pk = value;
	}

	public String getUserId() {
		return userId;
	}
	/**
	 * The field is assigned before didChangeValueForKey runs, so anything reading getUserId during
	 * that call already sees the new value.
	 */
	public void setUserId(String parmValue) {
		userId = parmValue;
		didChangeValueForKey("userId", parmValue);
	}
		
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String parmToken) {
		authToken = parmToken;
		didChangeValueForKey("authToken", parmToken);
	}

	public String getName() {
		return name;
	}
	public void setName(String parmValue) {
		name = parmValue;
		didChangeValueForKey("name", parmValue);
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String parmValue) {
		lastName = parmValue;
		didChangeValueForKey("lastName", parmValue);
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String parmValue) {
		email = parmValue;
		didChangeValueForKey("email", parmValue);
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String parmValue) {
		username = parmValue;
		didChangeValueForKey("username", parmValue);
	}
	
	public String getHashedPassword() {
		return hashedPassword;
	}
	public void setHashedPassword(String parmValue) {
		hashedPassword = parmValue;
		didChangeValueForKey("hashedPassword", parmValue);
	}
	
	public Integer getServiceLevel() {
		return serviceLevel;
	}
	public void setServiceLevel(Integer parmValue) {
		serviceLevel = parmValue;
		didChangeValueForKey("serviceLevel", parmValue);
	}

	public Date getLastServerFetchedDate() {
		return lastServerFetchedDate;
	}
	/**
	 * Fetch-date setters only assign; they report no change.
	 */
	public void setLastServerFetchedDate(Date parmValue) {
		lastServerFetchedDate = parmValue;
	}

	public Date getLastFetchedDate() {
		return lastFetchedDate;
	}
	public void setLastFetchedDate(Date parmValue) {
		lastFetchedDate = parmValue;
	}

	public Date getUserIdEditingDate() {
		return userIdEditingDate;
	}
	/**
	 * Editing-date setters only assign, and the matching value setter never updates them, so
	 * setUserId leaves userIdEditingDate unchanged and callers must set it separately.
	 */
	public void setUserIdEditingDate(Date parmValue) {
		userIdEditingDate = parmValue;
	}

	public Date getNameEditingDate() {
		return nameEditingDate;
	}
	public void setNameEditingDate(Date parmValue) {
		nameEditingDate = parmValue;
	}

	public Date getLastNameEditingDate() {
		return lastNameEditingDate;
	}
	public void setLastNameEditingDate(Date parmValue) {
		lastNameEditingDate = parmValue;
	}

	public Date getEmailEditingDate() {
		return emailEditingDate;
	}
	public void setEmailEditingDate(Date parmValue) {
		emailEditingDate = parmValue;
	}

	public Date getUsernameEditingDate() {
		return usernameEditingDate;
	}
	public void setUsernameEditingDate(Date parmValue) {
		usernameEditingDate = parmValue;
	}

	public Date getHashedPasswordEditingDate() {
		return hashedPasswordEditingDate;
	}
	public void setHashedPasswordEditingDate(Date parmValue) {
		hashedPasswordEditingDate = parmValue;
	}

	public Date getAuthTokenEditingDate() {
		return authTokenEditingDate;
	}
	public void setAuthTokenEditingDate(Date parmValue) {
		authTokenEditingDate = parmValue;
	}

	public Date getServiceLevelEditingDate() {
		return serviceLevelEditingDate;
	}
	public void setServiceLevelEditingDate(Date parmValue) {
		serviceLevelEditingDate = parmValue;
	}


	public Integer getMaxLogbook() {
		return maxLogbook;
	}

	/**
	 * Reports the field just assigned, which equals the argument.
	 */
	public void setMaxLogbook(Integer maxAccounts) {
		this.maxLogbook = maxAccounts;
		didChangeValueForKey("maxLogbook", maxLogbook);
	}

	public Integer getMaxReflists() {
		return maxReflists;
	}

	public void setMaxReflists(Integer maxReflists) {
		this.maxReflists = maxReflists;
		didChangeValueForKey("maxReflists", maxReflists);
	}

	public Integer getMaxAreas() {
		return maxAreas;
	}

	public void setMaxAreas(Integer maxAreas) {
		this.maxAreas = maxAreas;
		didChangeValueForKey("maxAreas", maxAreas);
	}

	public Integer getMaxProjects() {
		return maxProjects;
	}

	public void setMaxProjects(Integer maxProjects) {
		this.maxProjects = maxProjects;
		didChangeValueForKey("maxProjects", maxProjects);
	}

	public Boolean getInTrialPeriod() {
		return inTrialPeriod;
	}

	public void setInTrialPeriod(Boolean inTrialPeriod) {
		this.inTrialPeriod = inTrialPeriod;
		didChangeValueForKey("inTrialPeriod", inTrialPeriod);
	}

	public Date getTrialEndDate() {
		return trialEndDate;
	}

	public void setTrialEndDate(Date trialEndDate) {
		this.trialEndDate = trialEndDate;
		didChangeValueForKey("trialEndDate", trialEndDate);
	}

	/**
	 * Returns the boxed field, which may be null when no value was ever set.
	 */
	public Boolean getIsSuspended() {
		return isSuspended;
	}

	public void setIsSuspended(Boolean isSuspended) {
		this.isSuspended = isSuspended;
		didChangeValueForKey("isSuspended", isSuspended);
	}

	public Date getGraceEndDate() {
		return graceEndDate;
	}

	public void setGraceEndDate(Date graceEndDate) {
		this.graceEndDate = graceEndDate;
		didChangeValueForKey("graceEndDate", graceEndDate);
	}

	public Boolean getInGracePeriod() {
		return inGracePeriod;
	}

	public void setInGracePeriod(Boolean inGracePeriod) {
		this.inGracePeriod = inGracePeriod;
		didChangeValueForKey("inGracePeriod", inGracePeriod);
	}

	public Boolean getInCompPeriod() {
		return inCompPeriod;
	}

	public void setInCompPeriod(Boolean inCompPeriod) {
		this.inCompPeriod = inCompPeriod;
		didChangeValueForKey("inCompPeriod", inCompPeriod);
	}
}
