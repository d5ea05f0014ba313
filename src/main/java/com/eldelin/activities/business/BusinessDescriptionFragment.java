/*
 * Shows one business's description, its card, a horizontal grid of related businesses and an
 * optional terms link. The business comes from the signed-in user's businessMap, using the int
 * "business" argument, and its card from cardsMap, using business.card. CardAdapter turns related
 * business ids into square, rotated tiles. Tapping a tile fetches that business through the host
 * BusinessActivity's AppManager, then opens a new BusinessActivity for it and finishes the current
 * one. The terms link opens WebBrowserActivity on the card's terms URL.
 */
package com.eldelin.activities.business;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.Card;
import com.eldelin.customviews.HorizontalGridView;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.User;

import java.util.List;

import org.json.JSONObject;

public class BusinessDescriptionFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment container adds it later.
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.fragment_business_description, null);

        User user = User.getUser(getActivity());
        // Bundle.getInt gives 0 when the "business" argument is missing.
        final Business business = user.businessMap.get(getArguments().getInt("business"));
        ((TextView) layout.findViewById(R.id.businessDescription)).setText(business.description);

        Card card = user.cardsMap.get(business.card);

        PicassoUtil.loadImage(getActivity(),card.logo.small,(ImageView)layout.findViewById(R.id.cardLogo));

        ((TextView) layout.findViewById(R.id.cardName)).setText(card.name);
        ((TextView) layout.findViewById(R.id.cardDescription)).setText(card.description);

        // business.related holds business ids. With none, both the divider and the heading are
        // hidden as well as the grid.
        if (business.related.size() > 0) {
            HorizontalGridView relatedBusinessGridview = (HorizontalGridView) layout.findViewById(R.id.gridview);
            relatedBusinessGridview.setAdapter(new CardAdapter(getActivity(), R.layout.profile_choose_business_tile, business.related));
        } else {
            layout.findViewById(R.id.related_hr).setVisibility(View.GONE);
            layout.findViewById(R.id.relatedTxt).setVisibility(View.GONE);
        }

        // Without a token or title extra, WebBrowserActivity falls back to the user's email for
        // the cookie. It then shows the page title, or the business name when the page has none.
        if(!card.terms.isEmpty()){

            final String businessName = business.name;

            final String termsLink =  card.terms;

            TextView terms = (TextView) layout.findViewById(R.id.business_terms);
            terms.setVisibility(View.VISIBLE);
            terms.setClickable(true);
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), WebBrowserActivity.class).putExtra("url",termsLink).putExtra("backupTitle",businessName));
                }
            });
        }

        return layout;
    }

    /**
     * Items are business ids, looked up in the user's businessMap when each tile is bound.
     */
    private class CardAdapter extends ArrayAdapter<Integer> {
        public CardAdapter(Context context, int textViewResourceId, List<Integer> relatedBusinesses) {
            super(context, textViewResourceId, relatedBusinesses);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new tile is wrapped in a square LinearLayout, home_card_w on each side, and
            // rotated 90 degrees inside it. The click listener is attached only here, once per
            // wrapper.
            if (convertView == null) {
                // new view
                View cell = getActivity().getLayoutInflater().inflate(R.layout.profile_choose_business_tile, (LinearLayout) convertView, false);
                convertView = new LinearLayout(getContext());

                convertView.setLayoutParams(new AbsListView.LayoutParams((int) getResources().getDimension(R.dimen.home_card_w), (int) getResources().getDimension(R.dimen.home_card_w)));
                ((LinearLayout) convertView).setGravity(Gravity.CENTER);
                ((LinearLayout) convertView).addView(cell);

                // rotation
                cell.setRotation(90);


                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays up until the fetch reports either data or an error.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        // The tile's position is read from its tag, as a recycled tile shows another business.
                        Business b = User.getUser(getContext()).businessMap.get(getItem((int) v.getTag()));
                        progressDialog.show();

                        ((BusinessActivity)getActivity()).getAppManager().getBusiness(b.id, new AppManager.ApiRequest<Business>() {
                            @Override
                            public void didReceiveError(JSONObject error) {
                                progressDialog.cancel();
                            }

                            @Override
                            public void didReceiveData(Business data) {
                                progressDialog.cancel();
                                // Opens a new BusinessActivity with the fetched id and finishes
                                // this one, so back does not return to the previous business.
                                getActivity().startActivity(new Intent(getContext(), BusinessActivity.class).putExtra("business", data.id));
                                getActivity().finish();
                            }
                        });
                    }
                });
            }

            // The tag is reset on every bind, so the click listener above reads the current
            // position.
            convertView.setTag(position);
            Business b = User.getUser(getContext()).businessMap.get(getItem(position));
            String nameStr = b.name;

            PicassoUtil.loadImage(getContext(),b.logo.small,(ImageView)convertView.findViewById(
                    R.id.logo));
            ((TextView) convertView.findViewById(R.id.name)).setText(nameStr);

            return convertView;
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
