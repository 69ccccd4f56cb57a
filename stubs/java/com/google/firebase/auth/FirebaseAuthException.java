// Stand-in for the Firebase Auth failure: a message with an error code such as ERROR_WRONG_PASSWORD.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
