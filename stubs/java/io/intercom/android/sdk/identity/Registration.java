/*
 * Stand-in for the Intercom support-chat SDK's Registration, which is not served: the identity
 * of a signed-in user.
 */
package io.intercom.android.sdk.identity;

/**
 * Identifies a user to the support chat.
 */
public class Registration {

    private String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
