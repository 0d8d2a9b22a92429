/*
 * Immutable username and password read by Authentication; neither is checked for null.
 */
package com.obtalor.blowfish.auth;

public class Credentials {

	protected final String username;
	protected final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
