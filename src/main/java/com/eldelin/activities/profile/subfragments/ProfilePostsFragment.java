/*
 * Shows a business's offers as a horizontal strip of tiles and its locations as a vertical list of
 * tappable contact tiles. create may preset the business. updateFragment replaces it, refreshes
 * the offer adapter (which reads the field on every bind) and asks appManager for the locations,
 * adding one tile per location when the reply arrives. Tapping an offer opens PostActivity with
 * every offer id and the tapped position. Tapping a location opens a picker with call, email and
 * map actions built from that location.
 */
package com.eldelin.activities.profile.subfragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseActivity;
import com.eldelin.BaseFragment;
import com.eldelin.activities.PostActivity;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessLocation;
import com.eldelin.common.data.Offer;
import com.eldelin.dialogs.PickerListDialog;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ProfilePostsFragment extends BaseFragment
{
    private RecyclerView offerRecyclerView;
    private LinearLayout locationListview;
    private Business business;

    /**
     * The business may be null; the offer strip then shows three empty placeholder tiles until
     * updateFragment supplies one.
     */
    public static ProfilePostsFragment create(Context context, Api.UnauthorizedHandler handler, String accessToken, @Nullable Business business)
    {
        ProfilePostsFragment result = new ProfilePostsFragment();
        result.init(context, handler, accessToken);
        result.business = business;
        return result;
    }

    public void updateFragment(Business business)
    {
        // There is no visibility check here, but onCreateView must already have run, because
        // offerRecyclerView is dereferenced.
        this.business = business;
        offerRecyclerView.getAdapter().notifyDataSetChanged();
        // Old location tiles are cleared before the request, so the reply rebuilds the list
        // instead of appending to it.
        locationListview.removeAllViews();
        getLocations(business.id);
    }

    public void getLocations(int businessId)
    {
        // The request is asynchronous; the tiles are built in the callback, after this method has
        // returned.
        appManager.getBusinessLocations(businessId, new AppManager.ApiRequest<List<BusinessLocation>>()
        {
            @Override
            public void didReceiveData(List<BusinessLocation> locations)
            {
                // A reply that arrives after the fragment stops being visible is discarded.
                if (!isVisible())return;
                for (int i=0; i<locations.size(); i++)
                {
                    BusinessLocation l = locations.get(i);
                    RelativeLayout locationView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.profile_location_tile, null);
                    setLocationText((TextView) locationView.findViewById(R.id.locationName), l.name);
                    setLocationText((TextView) locationView.findViewById(R.id.locationAddress), l.address);
                    setLocationText((TextView) locationView.findViewById(R.id.locationCity), l.city);
                    setLocationText((TextView) locationView.findViewById(R.id.locationZip), l.zip);
                    setLocationText((TextView) locationView.findViewById(R.id.locationEmail), l.email);
                    setLocationText((TextView) locationView.findViewById(R.id.locationPhone), l.phone);
                    locationView.setClickable(true);
                    // The tag carries the location to locationClickListener, which builds its
                    // actions from it.
                    locationView.setTag(l);
                    locationView.setOnClickListener(locationClickListener);
                    // no separator below the last location
                    if (i==locations.size()-1) locationView.removeView(locationView.findViewById(R.id.hr));
                    locationListview.addView(locationView);
                }
            }

            private void setLocationText(TextView view, String text)
            {
                // An empty field hides its line. Each location gets a freshly inflated tile, so a
                // hidden view is never reused.
                if (text.isEmpty())view.setVisibility(View.GONE);
                else view.setText(text);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile_posts, container, false);

        offerRecyclerView = (RecyclerView) view.findViewById(R.id.offerTileList);
        offerRecyclerView.setAdapter(new OfferRecyclerAdapter());
        offerRecyclerView.setHasFixedSize(true);
        LinearLayoutManager offerLayoutManager = new LinearLayoutManager(getActivity());
        offerRecyclerView.setLayoutManager(offerLayoutManager);
        // Horizontal orientation turns the offer list into a side-scrolling strip.
        offerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        locationListview = (LinearLayout)view.findViewById(R.id.locationListview);

        return view;
    }

    class OfferRecyclerAdapter extends RecyclerView.Adapter<OfferViewHolder>
    {
        private RelativeLayout.LayoutParams videoOverlayParams;
        public OfferRecyclerAdapter()
        {
            // The video overlay is a square a quarter of the cell width: a 120px cell gives a
            // 30x30 badge.
            int cellWidth = (int) getResources().getDimension(R.dimen.profile_offer_image_w);
            videoOverlayParams = new RelativeLayout.LayoutParams(cellWidth/4, cellWidth/4);
        }

        @Override
        public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // All holders share the same overlay params instance, so every badge has the same
            // size.
            return new OfferViewHolder(getActivity().getLayoutInflater().inflate(R.layout.profile_offer_tile, parent, false),videoOverlayParams);
        }

        @Override
        public void onBindViewHolder(OfferViewHolder holder, int position)
        {
            if (business!=null)
            {
                // Positions past the last offer are filled by the three-tile minimum and are drawn
                // blank.
                if (business.offers.size()>position)
                {
                    final Offer offer = business.offers.get(position);
                    // Only the first media thumbnail is shown. Inactive offers get a gray filter,
                    // which is cleared for active ones because holders are recycled.
                    PicassoUtil.loadImage(context, offer.media.get(0).thumbnail, holder.image);
                    if (!offer.active) holder.image.setColorFilter(Util.getGrayOverlayColorFilter());
                    else holder.image.clearColorFilter();
                    holder.image.setVisibility(View.VISIBLE);
                    holder.overlay.setVisibility( offer.hasVideo() ?View.VISIBLE : View.GONE);
                    holder.name.setText(offer.name);
                }
                else
                {
                    holder.image.setVisibility(View.GONE);
                    holder.overlay.setVisibility(View.GONE);
                    holder.name.setText("");
                }
            }
        }

        // always at least three tiles, empty ones as placeholders
        @Override
        public int getItemCount()
        {
            // With one offer there are three tiles: one real and two blank. With five offers there
            // are five tiles.
            return business!=null?Math.max(business.offers.size(),3):3;
        }
    }

    class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView image, overlay;
        TextView name;
        public OfferViewHolder(View itemView, RelativeLayout.LayoutParams overlayParams)
        {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            overlay = (ImageView) itemView.findViewById(R.id.overlay);
            overlay.setLayoutParams(overlayParams);
            name = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Placeholder tiles ignore clicks, also while no business is set.
            if (business!=null && getAdapterPosition()<business.offers.size())
            {
                ArrayList<Integer> offers = new ArrayList<>();
                // Every offer id is passed so PostActivity can page between them; offerPosition is
                // an index into that list.
                for (Offer o:business.offers) offers.add(o.id);
                startActivity(new Intent(context, PostActivity.class).
                        putIntegerArrayListExtra("offers", offers).
                        putExtra("offerPosition", getAdapterPosition())
                );
            }
        }

    }

    /**
     * Builds a map link for the tapped location, then a picker dialog with whichever contact
     * actions its fields allow.
     */
    View.OnClickListener locationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            BusinessLocation l = (BusinessLocation) v.getTag();
            final String phone = l.phone;
            final String email = l.email;
            final String locationName = l.name;
            final String streetName = l.address;
            boolean googleMapsInstalled = Util.isGoogleMapsInstalled(getActivity());
            final String locationUri;
            // Only the longitude is checked for presence. When the Google Maps app is installed,
            // the geo URI carries a labelled query: lat 1.5, lon 2.5, name "Shop" and street
            // "Main" encode "1.5, 2.5(Shop, Main)". Without the app, a maps.google.com web URL is
            // used instead.
            if (!l.longitude.isEmpty())
            {
                if (googleMapsInstalled)
                {
                    String label = locationName+(streetName.isEmpty()?"":", "+streetName);
                    String query = String.format("%s, %s(%s)", l.latitude, l.longitude, label);
                    locationUri = String.format("geo:%s,%s?q=%s", l.latitude, l.longitude, Uri.encode(query));
                }
                else
                {
                    String query = String.format("%s, %s", l.latitude, l.longitude);
                    locationUri = String.format("http://maps.google.com/maps?q=%s (Labelkdsfi)", Uri.encode(query));
                }
            }
            else
            {
                // Without coordinates, the search falls back to "city, address, zip" as the query.
                String query = String.format("%s, %s, %s", l.city, l.address, l.zip);
                locationUri = String.format("http://maps.google.com/maps?q=%s", Uri.encode(query));
            }


            // Call and email appear only when the location has a phone number or email address;
            // open maps is always offered.
            PickerListDialog pld = new PickerListDialog();
            // ACTION_CALL places the call directly, rather than opening the dialer.
            if (!l.phone.isEmpty()) pld.addItem(getString(R.string.call), new Runnable(){@Override public void run(){startActivity(
                    new Intent(Intent.ACTION_CALL).setData(Uri.parse(String.format("tel:%s", phone))));
            }});

            if (!l.email.isEmpty()) pld.addItem(getString(R.string.email), new Runnable(){@Override public void run()
            {
                try
                {
                    // Opens an email app chooser addressed to the location. If no app can handle
                    // it, an alert is shown instead.
                    startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SEND)
                                    .setType("message/rfc822")
                                    .putExtra(Intent.EXTRA_EMAIL, new String[]{email}), "Send mail..."));
                }
                catch (ActivityNotFoundException e)
                {
                    ((BaseActivity)getActivity()).showAlert(null, R.string.no_email_clients);
                }
            }});
            pld.addItem(getString(R.string.open_maps), new Runnable()
            {
                @Override public void run()
                {
                    // The Maps check made at tap time decides the action: the app gets the geo
                    // URI, otherwise the link opens in the in-app browser with the card token,
                    // business name and location name.
                    if (googleMapsInstalled)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locationUri)));
                    }
                    else
                    {
                        startActivity(WebBrowserActivity.createIntent(getActivity(), locationUri,
                                user.cardsMap.get(business.card).token , business.name, locationName));
                    }
                }
            });
            pld.show(getActivity().getFragmentManager(), "contact_options");
        }
    };

    /**
     * Returns the offer wrapper's laid-out height, or 0 when the lookup throws, for example while
     * there is no view yet.
     */
    public int getOfferTilesHeight()
    {
        int height = 0;
        try{height = getView().findViewById(R.id.offerTileGridWrapper).getHeight();}catch(Exception e){}
        return height;
    }

}
