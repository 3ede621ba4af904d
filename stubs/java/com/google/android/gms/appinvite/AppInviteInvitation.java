/*
 * Stand-in for Google Play services' App Invites, which is not served: reads the ids of the
 * sent invitations from the invitation screen's result.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads an invitation result.
 */
public class AppInviteInvitation {

    private static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null || !result.hasExtra(EXTRA_INVITATION_IDS)) {
            return new String[0];
        }
        return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
    }
}
