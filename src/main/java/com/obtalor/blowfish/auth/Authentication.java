/*
 * Wraps one Credentials pair and can turn it into a java.net.Authenticator.
 */
package com.obtalor.blowfish.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Credentials sent as a Basic header, or, with NetworkConfig.isUseAuthenticator(), given through
 * an Authenticator when the server asks for them.
 */
public class Authentication {

	protected final Credentials credentials;

	public Authentication(Credentials credentials) {
		this.credentials = credentials;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public Authenticator getAuthenticator() {
		// Each call builds a new Authenticator that answers every challenge, whatever the host or
		// realm, with the same pair; a null password throws NullPointerException when the
		// Authenticator is asked.
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(credentials.getUsername(), credentials.getPassword().toCharArray());
			}
		};
	}
}
