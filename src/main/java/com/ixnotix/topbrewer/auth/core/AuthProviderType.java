/*
 * Declares the provider constants; GOOGLE is the only one.
 */
package com.ixnotix.topbrewer.auth.core;

/**
 * The sign-in providers the login prompt can offer, one button each.
 */
public enum AuthProviderType {
	GOOGLE
}
