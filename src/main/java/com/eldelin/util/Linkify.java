/*
 * Turns email addresses, web URLs and phone-like digit runs in a TextView into links under this
 * app's own scheme, using the platform Linkify with one combined pattern.
 */
package com.eldelin.util;

import android.widget.TextView;

import java.util.regex.Pattern;

public class Linkify {

    public final static String SCHEME = "com.eldelin.app://";

    private static android.text.util.Linkify.MatchFilter matchFilter = new android.text.util.Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            String match = s.subSequence(start, end).toString().trim();
            // For example, "12 34" matches PHONE but is only 5 characters, so it stays plain text.
            if (match.length() >= 7) { // shorter matches are not linked
                return true;
            }
            return false;
        }
    };

    public static void addLinks(TextView textView) {
        String EMAIL_ADDRESS
                = "[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})";

        String WEB_URL = "(((http|https)://)|www\\.)+"
                + "([-a-zA-Z0-9+&@#/%?=~_|!:,;]+\\.?)"
                + "+[-a-zA-Z0-9+&@#/%=~_|]";

        String PHONE = "(((\\+)?[\\d^0]+)|([\\d^0]))?(([^\\S\\n]|-)?[0-9]{2,15}){2,5}";
        String LINK_PATTERN = String.format("(%s)|(%s)|(%s)", EMAIL_ADDRESS, WEB_URL, PHONE);
        Pattern pattern = Pattern.compile(LINK_PATTERN);

        // Each link target is SCHEME prepended to the matched text, and the null transform filter
        // leaves that text unchanged.
        android.text.util.Linkify.addLinks(textView, pattern, SCHEME, matchFilter, null);
    }

}
