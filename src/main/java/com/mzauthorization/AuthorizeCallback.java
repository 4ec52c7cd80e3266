package com.mzauthorization;

/**
 * The same notice as AuthCallback, registered through addAuthorizeCallback.
 */
public interface AuthorizeCallback extends AuthCallback {
}
