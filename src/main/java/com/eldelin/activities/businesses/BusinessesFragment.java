/*
 * A two-tab fragment that swaps a categories subfragment and a list subfragment in and out of one
 * container. The two buttons share one click listener, and each show method both replaces the
 * container's content and updates the buttons' selected flags. Those flags are the only record of
 * the active tab: onSaveInstanceState reads them into the "selected" key, and onActivityCreated
 * reads that key back to reopen the same tab. With no saved state, the categories tab opens.
 */
package com.eldelin.activities.businesses;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eldelin.Api;
import com.eldelin.BaseFragment;
import com.eldelin.activities.businesses.subfragments.BusinessesCategoriesFragment;
import com.eldelin.activities.businesses.subfragments.BusinessesListFragment;
import com.eldelin.app.R;

@Deprecated
public class BusinessesFragment extends BaseFragment {
    private LinearLayout container;
    private Button categoryBtn, listBtn;


    /**
     * Both child fragments are created lazily on their first show and then reused, so switching
     * back to a tab shows the same instance again.
     */
    private BusinessesListFragment listFragment;
    private BusinessesCategoriesFragment categoryFragment;

    public static BusinessesFragment create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
        BusinessesFragment result = new BusinessesFragment();
        result.init(context, unauthorizedHandler, accessToken);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_businesses, container, false);

        this.container = (LinearLayout) view.findViewById(R.id.businessesContainer);

        // One listener serves both buttons and dispatches on the clicked view's id; any other id
        // is ignored.
        View.OnClickListener tabBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.categoryBtn:
                        showCategoriesFragment();
                        break;
                    case R.id.listBtn:
                        showListFragment();
                        break;
                }
            }
        };

        categoryBtn = (Button) view.findViewById(R.id.categoryBtn);
        categoryBtn.setOnClickListener(tabBtnListener);
        listBtn = (Button) view.findViewById(R.id.listBtn);
        listBtn.setOnClickListener(tabBtnListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "category" restores the categories tab and any other stored value restores the list. A
        // missing bundle or a missing key falls back to categories.
        if (savedInstanceState != null) {
            String selected = savedInstanceState.getString("selected");
            if (selected != null) {
                if (selected.equals("category"))
                    showCategoriesFragment();
                else
                    showListFragment();
            }
            else
                showCategoriesFragment();
        }
        else
            showCategoriesFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String selected;
        // Only the category button's flag is checked, so any state other than categories-selected
        // is saved as "list".
        if (categoryBtn.isSelected())
            selected = "category";
        else
            selected = "list";

        outState.putString("selected", selected);
    }

    private void showCategoriesFragment() {
        if (categoryFragment == null)
            categoryFragment = BusinessesCategoriesFragment.create(context, unauthorizedHandler, accessToken);

        // replace removes whatever child currently sits in the container, so only one subfragment
        // is attached at a time.
        getFragmentManager().beginTransaction().replace(container.getId(), categoryFragment).commit();
        // These flags must stay in step with the shown child, because onSaveInstanceState reads
        // them.
        categoryBtn.setSelected(true);
        listBtn.setSelected(false);
    }

    private void showListFragment() {
        if (listFragment == null)
            listFragment = BusinessesListFragment.create(context, unauthorizedHandler, accessToken);

        getFragmentManager().beginTransaction().replace(container.getId(), listFragment).commit();
        categoryBtn.setSelected(false);
        listBtn.setSelected(true);
    }
}
