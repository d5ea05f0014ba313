/*
 * Follows a first launch from the package's launch intent: the language page, the language picker,
 * and the step to the login buttons.
 */
package com.eldelin.activities.login;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;



import com.eldelin.TestSupport;
import com.eldelin.app.R;
import com.eldelin.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void languagePageLeadsToLoginButtons() {
        TestSupport.backend();
        Context context = RuntimeEnvironment.getApplication();
        User.invalidateUser(context); // a User kept from an earlier test reads that test's preferences
        // The package's launch intent must resolve to LoginActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Idles the looper so the text of the language field is set before it is read.
        ShadowLooper.idleMainLooper();
        TextView language = activity.findViewById(R.id.language);
        assertEquals("English", language.getText().toString());

        language.performClick();
        // Runs the pending transaction so the "languages" picker can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("languages");
        ListView items = TestSupport.find(picker.getDialog().getWindow().getDecorView(), ListView.class);
        // Choosing the second language, index 1, starts a restart intent carrying "et". That
        // intent is only checked and never launched.
        items.performItemClick(null, 1, 1);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("et", restart.getStringExtra("language"));

        activity.findViewById(R.id.nextArrow).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the intro's delayed animation
        User user = User.getUser(activity);
        // The restart was not followed, so this screen keeps "en" as its language while the region
        // reads "ee".
        assertEquals("ee", user.getRegion());
        assertEquals("en", user.getLanguage());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_container) instanceof LoginFragment);
        // Each of the four login-page buttons must be shown.
        for (int id : new int[]{R.id.loginBtn, R.id.fbLoginBtn, R.id.signupBtn, R.id.termsBtn}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
