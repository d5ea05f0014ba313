/*
 * Shows and edits one business's subscription settings: the notifications, newsletter and
 * email-receipt switches, plus one checkbox per offer category. onCreateView builds a single
 * listener that sends each switch change to the matching appManager call by view id.
 * updateFragment sets the switches from the Business with that listener detached, so restoring
 * state sends no request. The category checkboxes are rebuilt on every update and keep at least
 * one category subscribed. Both listeners read the business field, so their requests go to the
 * business from the latest updateFragment call.
 */
package com.eldelin.activities.profile.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.OfferCategory;

public class ProfileNotificationsFragment extends BaseFragment
{
    private Switch notifications, receipts, newsletter;
    private TextView description, description2;
    private LinearLayout categoriesContainerWrapper, categoriesContainer;
    private CompoundButton.OnCheckedChangeListener switchCheckedListener;
    /**
     * Business from the latest updateFragment call; both listeners read its id and categories.
     */
    Business business;

    public static ProfileNotificationsFragment create(Context context, Api.UnauthorizedHandler handler, String accessToken)
    {
        ProfileNotificationsFragment result = new ProfileNotificationsFragment();
        result.init(context, handler, accessToken);
        return result;
    }


    public void updateFragment(Business business)
    {
        // Calls made while not visible are ignored, and the stored business stays as it was.
        if (!isVisible()) return;
        this.business = business;
        categoriesContainer.removeAllViews();
        // Detaching the listener around setChecked keeps the restored state from being sent back
        // to appManager as a user change.
        notifications.setOnCheckedChangeListener(null);
        notifications.setChecked(business.notifications);
        notifications.setOnCheckedChangeListener(switchCheckedListener);
        // With fewer than two categories the whole category block and its separator are hidden,
        // since there is nothing to choose between.
        if (business.categories.size()<2)
        {
            categoriesContainerWrapper.setVisibility(View.GONE);
            getView().findViewById(R.id.categoriesContainerWrapperSeparator).setVisibility(View.GONE);
        }
        else
        {
            categoriesContainerWrapper.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.categoriesContainerWrapperSeparator).setVisibility(View.VISIBLE);
            for (final OfferCategory oc:business.categories)
            {
                CheckBox cb = (CheckBox) getLayoutInflater(null).inflate(R.layout.profile_notification_checkbox, null);
                cb.setLayoutParams (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.profile_notifications_checkbox_h)));
                cb.setText(oc.name);
                cb.setChecked(oc.subscribed);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // at least one category has to stay subscribed
                        int count = 0;
                        // The count is taken before oc.subscribed is updated, so it includes the
                        // box just toggled. With two subscribed, unchecking one gives a count of 2
                        // and is allowed. With only one subscribed, unchecking it gives a count of
                        // 1 with isChecked false, so it is refused. Checking is always allowed.
                        for (OfferCategory category:business.categories) if (category.subscribed) count++;
                        if (count>1||isChecked)
                        {
                            appManager.subscribeOfferCategory(business.id, oc.id, isChecked);
                            oc.subscribed = isChecked;
                        }
                        // Puts the box back in line with oc.subscribed, which turns a refused
                        // uncheck back to checked.
                        buttonView.setChecked(oc.subscribed);
                    }
                });
                categoriesContainer.addView(cb);
            }
        }
        newsletter.setOnCheckedChangeListener(null);
        newsletter.setChecked(business.newsletter);
        newsletter.setOnCheckedChangeListener(switchCheckedListener);

        description.setText(user.cardsMap.get(business.card).description);
        description2.setText(business.description);

        receipts.setOnCheckedChangeListener(null);
        // Checked only when the metadata maps "email_receipt" to "1"; a missing key or any other
        // value leaves it unchecked.
        receipts.setChecked(business.metadata.containsKey("email_receipt")&&"1".equals(business.metadata.get("email_receipt")));
        receipts.setOnCheckedChangeListener(switchCheckedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile_notifications, container, false);
        categoriesContainerWrapper = (LinearLayout)view.findViewById(R.id.categoriesContainerWrapper);
        categoriesContainer = (LinearLayout)view.findViewById(R.id.categoriesContainer);
        // A single listener shared by all three switches, which tells them apart by view id; any
        // other id does nothing.
        switchCheckedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                switch (buttonView.getId())
                {
                    case R.id.notificationsSwitch:
                        appManager.subscribeNotifications(business.id, isChecked);
                        break;
                    case R.id.newsletterSwitch:
                        appManager.subscribeNewsletter(business.id, isChecked);
                        break;
                    case R.id.receiptSwitch:
                        appManager.subscribeReceipts(business.id, isChecked);
                        break;
                }
            }
        };
        notifications = (Switch) view.findViewById(R.id.notificationsSwitch);
        notifications.setOnCheckedChangeListener(switchCheckedListener);
        receipts = (Switch) view.findViewById(R.id.receiptSwitch);
        receipts.setOnCheckedChangeListener(switchCheckedListener);
        newsletter = (Switch) view.findViewById(R.id.newsletterSwitch);
        newsletter.setOnCheckedChangeListener(switchCheckedListener);
        description = (TextView) view.findViewById(R.id.description);
        description2 = (TextView) view.findViewById(R.id.description2);
        return view;
    }
}
