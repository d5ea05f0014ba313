/*
 * Static app-wide settings: the minimum user age, the Facebook read permissions requested at
 * login, and the active build profile that supplies the API base URL.
 */
package com.eldelin;

import java.util.ArrayList;
import java.util.List;

//Holds static information about the whole app
public class Config {

    public static final int MIN_USER_AGE = 14;
    public static final DevStatus devStatus = DevStatus.RELEASE;

    // FACEBOOK
    public static final List<String> FB_PERMISSIONS = new ArrayList<String>() {{
        // Double-brace initialisation: an anonymous ArrayList subclass whose instance block adds
        // these three permissions.
        add("user_friends");
        add("public_profile");
        add("email");
    }};

    /**
     * The API URL can be overridden with the system property eldelin.api.url; without it the
     * built-in default is used.
     */
    public static enum DevStatus {
        // bool = is production
        RELEASE(System.getProperty("eldelin.api.url", "https://mobile-api.company.example/v1"), true, false);

        public final boolean isRelease;
        public final String url;
        public final boolean prefillSignup;

        /**
         * Arguments are url, isRelease, prefillSignup, so RELEASE passing true, false is a
         * production build with signup prefill off.
         */
        DevStatus(String url, boolean isRelease, boolean prefillSignup) {
            this.url = url;
            this.isRelease = isRelease;
            this.prefillSignup = prefillSignup;
        }
    }
}
