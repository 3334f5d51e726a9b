/*
 * Stand-in for com.google.firebase.auth.UserInfo (Firebase Authentication): a user's e-mail as
 * one sign-in provider knows it.
 */
package com.google.firebase.auth;

public interface UserInfo {
	String getEmail();
}
