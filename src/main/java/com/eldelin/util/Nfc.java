/*
 * Fragment that lets its host activity react to NFC tags by opening IdentifyActivity with the
 * tag's data string. onCreate removes the fragment on devices without NFC and may offer the NFC
 * settings screen. It then either handles a tag carried by the launching intent or, inside
 * IdentifyActivity, holds off dispatch for five seconds. onResume turns on foreground dispatch,
 * which redelivers matching tags to the same activity, and onPause turns it off; those tags reach
 * handleNfc only through onNewIntent, which the host has to call.
 */
package com.eldelin.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.eldelin.activities.identify.IdentifyActivity;
import com.eldelin.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class Nfc extends Fragment {
    public static final int REQUEST_NFC_ENABLING = 1563;

    public final static String TAG_NFC = "nfc";
    private NfcAdapter adapter;


    private boolean identifying ;

    // false while the fragment is paused
    AtomicBoolean visible;

    /**
     * Fragments need a public no-argument constructor for recreation. Dispatch starts with no
     * adapter, and visible starts true.
     */
    public Nfc() {
        adapter = null;
        identifying = false;
        visible = new AtomicBoolean(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Util.isNfcCapable(getActivity())) {
            Log.i(TAG_NFC, "onCreate: initializing nfc adapter");
            adapter = NfcAdapter.getDefaultAdapter(getActivity());
        } else {
            Log.i(TAG_NFC, "this defice is not nfc capable");
            // commit() is asynchronous, and this return leaves adapter null, so any onResume or
            // onPause that still runs skips the dispatch calls.
            FragmentManager mgr = getActivity().getSupportFragmentManager();
            mgr.beginTransaction().remove(this).commit();
            return;
        }
        if (!Util.isNfcTurnedOn(getActivity()) && User.getUser(getActivity()).showNfcReminder) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.enable_nfc)

                    .setNegativeButton(R.string.not_now, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Started from the activity, so the result under REQUEST_NFC_ENABLING
                            // goes to the activity's onActivityResult, not to this fragment.
                            getActivity().startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), REQUEST_NFC_ENABLING);
                        }
                    })
                    .show();

        }

        // This is an exact class match. While identifying is true, onResume does not enable
        // dispatch until the delayed runnable clears the flag.
        identifying = getActivity().getClass().equals(IdentifyActivity.class);
        if (identifying) {
            pauseIdentificationForPeriod();
        }else {
            Intent currentIntent = getActivity().getIntent();
            if (currentIntent != null) {
                // A recreated activity gets the same intent back, so its tag is marked handled.
                if (currentIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null && !currentIntent.getBooleanExtra("nfc_handled", false)) {
                    handleNfc(currentIntent);
                    currentIntent.putExtra("nfc_handled", true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible.set(true);
        if (adapter != null && !identifying) {
            Log.i(TAG_NFC, "onResume resuming");
            // FLAG_ACTIVITY_SINGLE_TOP makes a tag for the already-top activity arrive through
            // onNewIntent instead of starting a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getActivity(), 0, new Intent(getActivity().getApplicationContext(), getActivity().getClass())
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter indexFilter = new IntentFilter();
            indexFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            // Only NDEF_DISCOVERED intents whose data is an https URI on the single authority
            // below are captured.
            indexFilter.addDataScheme("https");
            indexFilter.addDataAuthority("app.vendor.example", null);
            System.out.println("Nfc.onResume getActivity() = " + getActivity());
            adapter.enableForegroundDispatch(getActivity(),
                    pendingIntent, new IntentFilter[]{indexFilter}, null);
        } else {
            Log.i(TAG_NFC, "onResume not starting nfc");
        }
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            Log.i(TAG_NFC, "onPause ");
            // Dispatch is turned off before super.onPause(), while the activity is still resumed.
            adapter.disableForegroundDispatch(getActivity());
            visible.set(false);
        }
        super.onPause();
    }


    /**
     * Not a Fragment lifecycle callback, so it runs only when the host forwards its new intent.
     * Intents without a tag extra are ignored.
     */
    public void onNewIntent(Intent intent) {
        Log.i(TAG_NFC, "onNewIntent ");
        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null) {
            handleNfc(intent);
        }
    }

    private void handleNfc(Intent intent) {
        // A tag intent without a data URI is dropped; otherwise its data string goes to
        // IdentifyActivity.createIntent.
        if (intent.getDataString() != null) {
            Log.i(TAG_NFC, "handleNfc datastring: " + intent.getDataString());
            getActivity().startActivity(IdentifyActivity.createIntent(getActivity(), intent.getDataString()));
        }
    }

    private void pauseIdentificationForPeriod() {
        Log.i(TAG_NFC, "pauseIdentificationForPeriod ");
        // For these 5000 ms identifying stays true, so an onResume in that window does not turn
        // dispatch on.
        int period = 5000; //milliseconds
        // Runs once on the main thread and ends the period. It turns dispatch on only if the
        // activity is alive and the fragment is not paused; otherwise the next onResume does.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                identifying = false;
                if (getActivity() != null && !getActivity().isFinishing() && visible.get()) {
                    Log.d(TAG_NFC,"pauseIdentif run() ");
                    Nfc.this.onResume();
                } else {
                    Log.d(TAG_NFC,"activity " + getActivity() + " nfc should resume, but activity is not visible atm");
                }
            }
        }, period);
    }
}
