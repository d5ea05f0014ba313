// Stand-in for the Facebook SDK's CallbackManager: the sign-in stand-in (LoginManager) delivers its
// result without starting an activity, so no activity result is ever meant for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns whether the result was handled; never, here.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
