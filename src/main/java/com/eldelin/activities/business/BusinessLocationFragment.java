/*
 * Lists a business's locations, taken from the parcelable "locations" argument, one row each with
 * name, address, city, zip, email and phone. Tapping a row builds a PickerListDialog. Call appears
 * only when a phone is set, Email only when an email is set, and Open maps always. Each option
 * launches a matching intent. LocationAdapter adds a one-pixel divider to every row and hides it
 * on the last row.
 */
package com.eldelin.activities.business;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.BusinessLocation;
import com.eldelin.dialogs.PickerListDialog;

import java.util.ArrayList;

public class BusinessLocationFragment extends Fragment {
    /**
     * Also read by the item click listener to get the tapped location.
     */
    private LocationAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessLocation l = adapter.getItem(position);

                final String phone = l.phone;
                final String email = l.email;

                String locationUri;
                // Only longitude decides the map link. With it, a geo: URI with the coordinates
                // and an encoded "city, address" query is built; for example
                // "geo:45.1,9.2?q=Rome%2C%20Via%20X". Without it, a Google Maps web search on
                // "city, address" is used.
                if (!l.longitude.isEmpty()) {
                    String query = String.format("%s, %s", l.city, l.address);
                    locationUri = String.format("geo:%s,%s?q=%s", l.latitude, l.longitude, Uri.encode(query));
                } else {
                    String query = String.format("%s, %s", l.city, l.address, l.address);
                    locationUri = String.format("http://maps.google.com/maps?q=%s", Uri.encode(query));
                }
                // Copied into a final local so the Runnable below can use it.
                final String finalLocationUri = locationUri;

                PickerListDialog pld = new PickerListDialog();
                // Empty phone or email strings leave out the matching option.
                if (!l.phone.isEmpty()) {
                    pld.addItem(getString(R.string.call), new Runnable() {
                        @Override
                        public void run() {
                            // ACTION_CALL places the call directly, rather than opening the
                            // dialer.
                            startActivity(new Intent(Intent.ACTION_CALL)
                                    .setData(Uri.parse(String.format("tel:%s", phone))));
                        }
                    });
                }
                if (!l.email.isEmpty()) {
                    pld.addItem(getString(R.string.email), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Uses the message/rfc822 type to offer only mail apps in a
                                // chooser. With none installed, the activity shows the
                                // no_email_clients alert.
                                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                                .setType("message/rfc822")
                                                .putExtra(Intent.EXTRA_EMAIL, new String[]{email}),
                                        "Send mail..."));
                            } catch (ActivityNotFoundException e) {
                                ((BaseActivity) getActivity()).showAlert(null, R.string.no_email_clients);
                            }
                        }
                    });
                }
                pld.addItem(getString(R.string.open_maps), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(finalLocationUri)));
                    }
                });
                pld.show(getActivity().getFragmentManager(), "contact_options");
            }
        });

        ArrayList<BusinessLocation> locations = getArguments().getParcelableArrayList("locations");
        // The resource id is not used for rows, because getView inflates business_location itself.
        adapter = new LocationAdapter(getActivity(), -1, locations);
        listView.setAdapter(adapter);

        return listView;
    }

    class LocationAdapter extends ArrayAdapter<BusinessLocation> {
        public LocationAdapter(Context context, int textViewResourceId, ArrayList<BusinessLocation> locations) {
            super(context, textViewResourceId, locations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The divider is added only when a row is first built, so a recycled row already has
            // it as its last child.
            if (convertView == null) {
                // create the view, with its divider as the last child
                convertView = getActivity().getLayoutInflater().inflate(R.layout.business_location, null);
                ((LinearLayout) convertView).addView(getDivider());
            }

            BusinessLocation l = getItem(position);
            ((TextView) convertView.findViewById(R.id.locationName)).setText(l.name);
            ((TextView) convertView.findViewById(R.id.locationAddress)).setText(l.address);
            ((TextView) convertView.findViewById(R.id.locationCity)).setText(l.city);
            ((TextView) convertView.findViewById(R.id.locationZip)).setText(l.zip);
            ((TextView) convertView.findViewById(R.id.locationEmail)).setText(l.email);
            ((TextView) convertView.findViewById(R.id.locationPhone)).setText(l.phone);

            // no divider below the last row
            View divider = ((LinearLayout) convertView).getChildAt(((LinearLayout) convertView).getChildCount() - 1);
            // With 3 locations, rows 0 and 1 show the divider and row 2 hides it.
            divider.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private View getDivider() {
            View result = new View(getActivity());

            // A line one pixel high and the full row width, less a 10-pixel right margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.rightMargin = 10;
            result.setLayoutParams(lp);

            return result;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry, so the saved state bundle is never empty, then saves the
        // rest as usual.
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }
}
