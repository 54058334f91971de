/*
 * Stand-in for the Facebook SDK's LoginResult: a completed sign-in, whose token is then the current
 * AccessToken.
 */
package com.facebook.login;

public class LoginResult {
}
