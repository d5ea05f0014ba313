/*
 * Shows an alphabetical list of businesses with a letter header before each new starting letter.
 * The list is fetched on every resume through appManager.getBusinessesByList behind a progress
 * dialog. fillBusinessesList then turns the result into BusinessWrapper rows, each either a header
 * or a business. The scroll position is saved as the first visible position plus a pixel offset,
 * and it is restored once, after the first fill that follows a recreation.
 */
package com.eldelin.activities.businesses.subfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.activities.business.BusinessActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.PicassoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BusinessesListFragment extends BaseFragment {
    private ListView businessesListView;

    /**
     * index is the adapter position of the first visible row and top is that row's pixel offset.
     * They are only used while shouldScroll is true.
     */
    private int index, top;
    private boolean shouldScroll = false;


    public static BusinessesListFragment create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
        BusinessesListFragment result = new BusinessesListFragment();
        result.init(context, unauthorizedHandler, accessToken);
        return result;
    }

    private BusinessListAdapter businessListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_businesses_list, container, false);

        businessesListView = (ListView) view.findViewById(R.id.businessList);
        businessesListView.setDividerHeight(0);

        // The adapter starts empty and is filled only by fillBusinessesList.
        businessListAdapter = new BusinessListAdapter(context, R.layout.businesses_list_item, new ArrayList<BusinessWrapper>());
        businessesListView.setAdapter(businessListAdapter);

        // Restoring has to wait until data arrives, because the list is still empty here;
        // shouldScroll marks that a restore is pending.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            top = savedInstanceState.getInt("top");
            shouldScroll = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View v = businessesListView.getChildAt(0);
        // The first child's top is 0 or negative when it is partly scrolled off. It is 0 when the
        // list has no children.
        int top = (v == null) ? 0 : v.getTop(); // save index and top position

        outState.putInt("top", top);
        outState.putInt("index", businessesListView.getFirstVisiblePosition());

        super.onSaveInstanceState(outState);
    }


    public void refresh() {

        // A new dialog is made on each refresh and is dismissed in both the error and the data
        // callback.
        final ProgressDialog progressDialog = new ProgressDialog(context);

        progressDialog.show();
        appManager.getBusinessesByList(new AppManager.ApiRequest<ArrayList<Business>>() {
            @Override
            public void didReceiveError(JSONObject error) {
                progressDialog.dismiss();
            }

            @Override
            public void didReceiveData(ArrayList<Business> data) {
                progressDialog.dismiss();

                fillBusinessesList(data);


            }
        });
    }

    private void fillBusinessesList(ArrayList<Business> newBusinesses) {

        businessListAdapter.clear();

        // clear() above still notifies; from here on, adds do not redraw one by one, and the
        // single notifyDataSetChanged at the end redraws once.
        businessListAdapter.setNotifyOnChange(false);

        boolean subsectionInitialized = false;
        char bookmarkLetter = 'a';
        for (Business b : newBusinesses) {
            BusinessWrapper wrap = new BusinessWrapper(b);

            // A header is added for the first business and whenever a name starts with a higher
            // character than the current letter. Example: "Apple", "Avocado", "Bakery" gives
            // headers "A" and "B". Names must be non-empty, and the comparison uses raw character
            // codes, so a lower letter that comes after a higher one gets no header.
            if (wrap.business.name.charAt(0) > bookmarkLetter || !subsectionInitialized) {
                subsectionInitialized = true;
                bookmarkLetter = wrap.business.name.charAt(0);
                BusinessWrapper subsection = new BusinessWrapper(null);
                subsection.isSubsection = true;
                subsection.subsectionName = Character.toString(bookmarkLetter);
                businessListAdapter.add(subsection);
            }

            businessListAdapter.add(wrap);
        }

        businessListAdapter.notifyDataSetChanged();

        // Applied once and then cleared, so later refreshes do not jump back to the saved
        // position.
        if (shouldScroll) {
            businessesListView.setSelectionFromTop(index, top);
            shouldScroll = false;
        }
    }


    /**
     * Headers and businesses share one view type, so a recycled view may be of the other kind;
     * getView checks for the child it needs and reinflates when that child is missing.
     */
    class BusinessListAdapter extends ArrayAdapter<BusinessWrapper> {
        private final int viewResourceId;
        private final LayoutInflater inflater;


        public BusinessListAdapter(Context context, int viewResourceId, List<BusinessWrapper> businesses) {
            super(context, viewResourceId, businesses);
            this.viewResourceId = viewResourceId;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BusinessWrapper businessWrap = getItem(position);

            if (convertView == null) {
                if (businessWrap.isSubsection)
                    convertView = inflater.inflate(R.layout.businesses_list_subheader, null);
                else
                    convertView = inflater.inflate(viewResourceId, null);
            }

            if (businessWrap.isSubsection) {
                TextView subheader = (TextView) convertView.findViewById(R.id.subheader);
                // A missing subheader means the recycled view was a business row.
                if (subheader == null) {
                    convertView = inflater.inflate(R.layout.businesses_list_subheader, null);
                    subheader = (TextView) convertView.findViewById(R.id.subheader);
                }
                subheader.setText(businessWrap.subsectionName);

                // Header rows get zero top padding, and their "see next" arrow is hidden.
                convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
                convertView.findViewById(R.id.seeNext).setVisibility(View.INVISIBLE);

                // Headers are made non-clickable here, while business rows below are made
                // clickable, so a recycled view always takes the state its current row needs.
                convertView.setClickable(false);
            } else {
                TextView name = (TextView) convertView.findViewById(R.id.businessName);
                if (name == null) {
                    convertView = inflater.inflate(R.layout.businesses_list_item, null);
                    name = (TextView) convertView.findViewById(R.id.businessName);
                }

                // Every field is reset on each bind because views are recycled between businesses.
                PicassoUtil.loadImage(getContext(), businessWrap.business.logo.normal, (ImageView) convertView.findViewById(R.id.businessLogo));
                convertView.findViewById(R.id.exists).setVisibility(businessWrap.business.joined ? View.VISIBLE : View.INVISIBLE);
                name.setText(businessWrap.business.name);
                ((TextView)convertView.findViewById(R.id.businessDescription)).setText(businessWrap.business.description);

                // A new listener is set on each bind so it captures this row's business rather
                // than the one the view last showed.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(businessListAdapter.getContext(), BusinessActivity.class).putExtra("business", businessWrap.business.id));
                    }
                });
                convertView.setClickable(true);
            }

            return convertView;
        }
    }


    /**
     * For a header row, business is null, isSubsection is true and subsectionName holds the
     * letter. For a business row, only business is set.
     */
    class BusinessWrapper {
        public String subsectionName;
        public boolean isSubsection = false;
        public Business business;

        public BusinessWrapper(Business business) {
            this.business = business;
        }
    }
}
