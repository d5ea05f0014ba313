/*
 * Shows a bottom sheet built from a menu resource and maps each tapped item id to an action:
 * opening the businesses or settings screen, connecting or disconnecting Facebook, or logging out.
 * The Facebook item's title is chosen from the connection state once, just before the sheet is
 * shown.
 */
package com.eldelin.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;
import com.eldelin.activities.FacebookConnectActivity;
import com.eldelin.activities.SettingsActivity;
import com.eldelin.activities.businesses.BusinessesActivity;
import com.eldelin.app.R;
import com.eldelin.util.Util;

public class BottomSheetMenu {

    public static void show(final Context context) {
        // The cast requires callers to pass an Activity; any other Context throws
        // ClassCastException before the sheet is built.
        final Activity activity = (Activity) context;
        BottomSheet bottomSheet = new BottomSheet.Builder(activity)
                .sheet(R.menu.bottomsheet_menu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.bottomsheet_businesses:
                                context.startActivity(new Intent(context, BusinessesActivity.class));
                                break;
                            case R.id.bottomsheet_account:
                                context.startActivity(new Intent(context, SettingsActivity.class));
                                break;
                            case R.id.bottomsheet_facebook:
                                // The Facebook item toggles: when not connected it starts the
                                // connect screen, otherwise it disconnects straight away without
                                // opening a screen.
                                if (!FacebookConnectActivity.isFbConnected(context)) {
                                    context.startActivity(FacebookConnectActivity.createIntent(context));
                                } else {
                                    FacebookConnectActivity.disconnect(context);
                                }
                                break;
                            case R.id.bottomsheet_logout:
                                Util.logOut(activity);
                                break;
                        }
                    }
                })
                .build();
        // The title reflects the connection state at show time only and is not refreshed while the
        // sheet stays open.
        MenuItem menuItem = bottomSheet.getMenu().findItem(R.id.bottomsheet_facebook);
        menuItem.setTitle(FacebookConnectActivity.isFbConnected(context)
                ? R.string.bottomsheet_fb_connected
                : R.string.bottomsheet_fb_connect);
        bottomSheet.show();
    }

}
