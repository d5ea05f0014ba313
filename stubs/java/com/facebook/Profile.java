// Stand-in for the Facebook SDK's Profile: the names of the signed-in test person, kept in
// FacebookSdk's preferences.
package com.facebook;

import android.content.SharedPreferences;

/**
 * Keeps only first and last names; the SDK's Profile also holds an id, middle name, full name and
 * link.
 */
public final class Profile {

    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static Profile getCurrentProfile() {
        SharedPreferences preferences = FacebookSdk.getPreferences();
        if (!preferences.getBoolean("profile", false))
            return null;
        return new Profile(preferences.getString("first_name", null), preferences.getString("last_name", null));
    }

    /**
     * null clears the profile.
     */
    public static void setCurrentProfile(Profile profile) {
        FacebookSdk.getPreferences().edit()
                .putBoolean("profile", profile != null)
                .putString("first_name", profile == null ? null : profile.firstName)
                .putString("last_name", profile == null ? null : profile.lastName)
                .apply();
    }
}
