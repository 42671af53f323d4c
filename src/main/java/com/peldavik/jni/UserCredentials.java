package com.peldavik.jni;

/**
 * The user a request acts as, and the tenant whose volumes it may open.
 */
public final class UserCredentials {

    private final String userName;
    private final String tenant;

    public UserCredentials(String userName, String tenant) {
        this.userName = userName;
        this.tenant = tenant;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenant() {
        return tenant;
    }
}
