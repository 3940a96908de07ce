// Stand-in for com.google.firebase.storage.StorageException (firebase-storage is not served here).
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

/** Stand-in for com.google.firebase.storage.StorageException. */
public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_BUCKET_NOT_FOUND = -13011;
    public static final int ERROR_PROJECT_NOT_FOUND = -13012;
    public static final int ERROR_QUOTA_EXCEEDED = -13013;
    public static final int ERROR_NOT_AUTHENTICATED = -13020;
    public static final int ERROR_NOT_AUTHORIZED = -13021;
    public static final int ERROR_RETRY_LIMIT_EXCEEDED = -13030;
    public static final int ERROR_INVALID_CHECKSUM = -13031;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location.");
    }

    static StorageException canceled() {
        return new StorageException(ERROR_CANCELED, 0, "The operation was cancelled.");
    }

    static StorageException unknown(Throwable cause) {
        StorageException e = new StorageException(ERROR_UNKNOWN, 0, "An unknown error occurred, please check the HTTP result code and inner exception for server response.");
        e.initCause(cause);
        return e;
    }

    public int getErrorCode() { return errorCode; }

    public int getHttpResultCode() { return httpResultCode; }

    public boolean getIsRecoverableException() { return errorCode == ERROR_RETRY_LIMIT_EXCEEDED; }
}
