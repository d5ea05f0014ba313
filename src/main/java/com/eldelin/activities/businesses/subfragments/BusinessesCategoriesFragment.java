/*
 * Builds a vertical page of horizontal business strips from a single JSON response: a "new" strip,
 * a "top" strip, then one strip per category that has businesses. Data is fetched on every resume
 * through appManager.getBusinessesByCategories, and updateView rebuilds the whole page from the
 * result. Each strip uses a CategoryAdapter over business JSON objects. Tapping any tile opens
 * BusinessActivity with that business's id.
 */
package com.eldelin.activities.businesses.subfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.activities.business.BusinessActivity;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.common.data.Media;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class BusinessesCategoriesFragment extends BaseFragment {
    /**
     * Shared by every strip: full width and a fixed height from a dimension resource. It is
     * created in onCreateView, which runs before the first resume, so it exists before updateView
     * uses it.
     */
    private AbsListView.LayoutParams categoryLayoutParams;
    private LinearLayout view;

    public static BusinessesCategoriesFragment create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
        BusinessesCategoriesFragment result = new BusinessesCategoriesFragment();
        result.init(context, unauthorizedHandler, accessToken);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_businesses_categories, container, false);

        view = (LinearLayout) result.findViewById(R.id.container);
        categoryLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.businesses_category_wrapper_h));

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetching on each resume keeps the page current whenever the fragment returns to the
        // foreground.
        refresh();
    }

    private void refresh() {
        appManager.getBusinessesByCategories(new AppManager.ApiRequest<JSONObject>() {
            @Override
            public void didReceiveError(JSONObject error) {
                super.didReceiveError(error);
            }

            @Override
            public void didReceiveData(JSONObject data) {
                updateView(data);
            }
        });
    }

    private void updateView(JSONObject businesses) {
        // Cleared first so each refresh rebuilds the page instead of appending to it.
        view.removeAllViews();

        JSONArray categories = JsonHelper.getJsonArray(businesses, "categories");

        JSONObject businessLists = JsonHelper.getJsonObject(businesses, "businesses");

        // "all" holds every business; below they are grouped by matching each business's
        // "category" string against each category's name.
        JSONArray allBusinesses = JsonHelper.getJsonArray(businessLists, "all");

        //new businesses
        view.addView(createSubTitle(getString(R.string.businesses_new_businesses).toUpperCase()));
        // The "new" and "top" sections always get a header and strip, even when their arrays are
        // empty.
        view.addView(createCategoryList(Util.jsonArrayToList(JsonHelper.getJsonArray(businessLists, "new"))));
        //top businesses
        view.addView(createSubTitle(getString(R.string.businesses_top).toUpperCase()));
        view.addView(createCategoryList(Util.jsonArrayToList(JsonHelper.getJsonArray(businessLists, "top"))));

        //categories with businesses
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = JsonHelper.getJsonObject(categories, i);

            String categoryName = JsonHelper.getString(category, "name", "");

            ArrayList<JSONObject> thisCategoryBusinesses = new ArrayList<JSONObject>();
            // Scans all businesses once per category, so the work grows as categories times
            // businesses.
            for (int j = 0; j < allBusinesses.length(); j++) {
                JSONObject current = JsonHelper.getJsonObject(allBusinesses, j);
                // The differing defaults keep a business with no "category" key out of a nameless
                // category: for example, the missing value becomes "x", which does not equal the
                // "" default of the category name.
                if (JsonHelper.getString(current, "category", "x").equals(categoryName))
                    thisCategoryBusinesses.add(current);
            }

            // A category with no matching businesses gets neither a header nor a strip.
            if (thisCategoryBusinesses.isEmpty()) continue;

            view.addView(createSubTitle(JsonHelper.getString(category, "name", "").toUpperCase()));
            view.addView(createCategoryList(thisCategoryBusinesses));
        }
    }

    private View createSubTitle(String title) {
        // Inflated with a null parent, so layout parameters on the XML root are not applied.
        View subtitle = getActivity().getLayoutInflater().inflate(R.layout.businesses_list_subheader, null);
        ((TextView) subtitle.findViewById(R.id.subheader)).setText(title);
        return subtitle;
    }

    private HorizontalListView createCategoryList(ArrayList<JSONObject> businesses) {
        HorizontalListView result = new HorizontalListView(getActivity(), null);
        result.setLayoutParams(categoryLayoutParams);
        result.setBackgroundColor(getActivity().getResources().getColor(R.color.businesses_background_half_transparent));
        // The -1 resource is never used, because getView inflates its own tile layout.
        result.setAdapter(new CategoryAdapter(context, -1, businesses));
        result.setOnItemClickListener(onBusinessClickListener);
        return result;
    }

    private AdapterView.OnItemClickListener onBusinessClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The parent is the tapped strip, so its adapter is that strip's CategoryAdapter and
            // the item is the business JSON object.
            JSONObject business = (JSONObject) ((ArrayAdapter)parent.getAdapter()).getItem(position);

            // A business without an "id" sends -1 as the extra.
            startActivity(new Intent(context, BusinessActivity.class).putExtra("business", JsonHelper.getInt(business, "id", -1)));
        }
    };


    public class CategoryAdapter extends ArrayAdapter<JSONObject> {
        public CategoryAdapter(Context context, int resource, ArrayList<JSONObject> businesses) {
            super(context, resource, businesses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject business = getItem(position);

            // Recycled tiles are reused as they are; every field below is set again so that no
            // data is left from an earlier business.
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.businesses_categories_category_tile, null);


            PicassoUtil.loadImage(getContext(), new Media(JsonHelper.getJsonObject(business, "logo")).normal, (ImageView)(convertView.findViewById(R.id.logo)));
            // INVISIBLE rather than GONE keeps the badge's space, so tiles keep the same layout
            // whether or not the business has joined.
            convertView.findViewById(R.id.joined).setVisibility(JsonHelper.getBoolean(business, "joined", false) ? View.VISIBLE : View.INVISIBLE);

            String name = JsonHelper.getString(business, "name", "");

            ((TextView)convertView.findViewById(R.id.name)).setText(name);

            return convertView;
        }
    }
}
