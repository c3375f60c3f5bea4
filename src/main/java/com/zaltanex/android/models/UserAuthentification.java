package com.zaltanex.android.models;

/**
 * The credentials sent to the server; the password is already hashed.
 */
public class UserAuthentification {
	private String username;
	private String hashedPassword;

	public UserAuthentification(String username, String hashedPassword) {
		this.username = username;
		this.hashedPassword = hashedPassword;
	}

	public String getUsername() {
		return username;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}
}
