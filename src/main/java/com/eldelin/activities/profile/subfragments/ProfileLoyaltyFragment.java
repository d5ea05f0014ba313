/*
 * Renders one business's loyalty card on the profile screen. onCreateView caches the views, and
 * updateFragment then fills them from the given Business and from the user's card found under
 * business.card in user.cardsMap. Vouchers with a positive amount become rows in their own
 * container. Every other bonus becomes either a money/points summary or a horizontal strip of
 * circles produced by BonusAdapter. BonusAdapter reads the fragment's business field to find the
 * card logo, so updateFragment stores that field before any strip is built.
 */
package com.eldelin.activities.profile.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.eldelin.Api;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessBonus;
import com.eldelin.common.data.Card;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.util.Barcode;
import com.eldelin.util.PicassoUtil;
import com.squareup.picasso.Transformation;

import java.text.DecimalFormat;
import java.util.List;

public class ProfileLoyaltyFragment extends BaseFragment
{
    private View barcode;
    private TextView customerTransactions, customerName, cardNumber, bonusesTitle, statusLabel, status;
    private LinearLayout voucherContainer, bonusesContainer;
    /**
     * Last Business passed to updateFragment; BonusAdapter.getView reads it on every bind to look
     * up the card logo.
     */
    private Business business;

    /**
     * Factory: hands the context, unauthorized handler and access token to BaseFragment.init
     * before the fragment is attached.
     */
    public static ProfileLoyaltyFragment create(Context context, Api.UnauthorizedHandler handler, String accessToken)
    {
        ProfileLoyaltyFragment result = new ProfileLoyaltyFragment();
        result.init(context, handler, accessToken);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile_loyalty, container, false);
        customerTransactions = (TextView)view.findViewById(R.id.customer);
        customerName = (TextView)view.findViewById(R.id.customerName);
        cardNumber = (TextView)view.findViewById(R.id.cardNumber);
        bonusesTitle = (TextView)view.findViewById(R.id.bonuses_title);
        voucherContainer = (LinearLayout)view.findViewById(R.id.vouchersContainer);
        bonusesContainer = (LinearLayout)view.findViewById(R.id.bonusesContainer);
        statusLabel = (TextView)view.findViewById(R.id.statusLabel);
        status = (TextView)view.findViewById(R.id.status);
        barcode = view.findViewById(R.id.barcode);
        return view;
    }

    public void updateFragment(Business business)
    {
        // A call made while the fragment is not visible is dropped, not deferred, and the stored
        // business is left unchanged.
        if (!isVisible()) return;
        this.business = business;
        // This card supplies the transaction count, number, group status and barcode at the end of
        // the method.
        Card card = user.cardsMap.get(business.card);
        // Both containers are emptied on every call so repeated updates don't stack old rows; the
        // voucher section reappears only if a voucher with a positive amount turns up below.
        voucherContainer.setVisibility(View.GONE);
        voucherContainer.removeAllViews();
        bonusesContainer.removeAllViews();
        if (business.hasBonuses())
        {
            bonusesContainer.setVisibility(View.VISIBLE);
            List<BusinessBonus>vouchers = BusinessBonus.getVouchers(business.bonuses);
            // Flags the first positive voucher so the title and container are switched on once;
            // vouchers with amounts 0, 5 and 10 give two rows, while all zeros leave the section
            // hidden.
            boolean vouchersVisible = false;
            for (BusinessBonus voucher:vouchers)
            {
                System.out.println("showing voucher: "+voucher);
                if (voucher.amount>0)
                {
                    if (!vouchersVisible)
                    {
                        bonusesTitle.setVisibility(View.VISIBLE);
                        voucherContainer.setVisibility(View.VISIBLE);
                        vouchersVisible=true;
                    }
                    // Inflated against voucherContainer so the row gets that container's layout
                    // params, but not attached until addView below.
                    View bonus = getLayoutInflater(null).inflate(R.layout.list_item_voucher, voucherContainer, false);
                    ((TextView)bonus.findViewById(R.id.amount)).setText(getString(R.string.voucher_amount, voucher.amount));
                    ((TextView)bonus.findViewById(R.id.expires)).setText(getString(R.string.voucher_expires, voucher.expires));
                    voucherContainer.addView(bonus);
                }
            }
            if (!vouchersVisible)
            {
                bonusesTitle.setVisibility(View.GONE);
                voucherContainer.setVisibility(View.GONE);
            }

            // Every bonus except type "voucher" gets a view here: money and points get a one-line
            // summary, any other type gets a strip with one circle per unit.
            for (BusinessBonus bb:business.bonuses)
            {
                // vouchers are shown in their own container above
                if ("voucher".equalsIgnoreCase(bb.type))
                {
                    continue;
                }
                View bonusView;
                if (bb.isTypeMoney()||bb.isTypePoints())
                {
                    bonusView = getLayoutInflater(null).inflate(R.layout.profile_bonus_money_points, null);
                    ((TextView)bonusView.findViewById(R.id.title)).setText(getActivity().getString(bb.isTypeMoney()?R.string.profile_loyalty_money:R.string.profile_loyalty_points));
                    if (bb.isTypeMoney())
                    {
                        // Money keeps two decimals and points none: amount 7 with unit X shows
                        // "7.00 X" as money and "7 X" as points.
                        String amountString = new DecimalFormat("0.00").format(bb.amount);
                        ((TextView)bonusView.findViewById(R.id.value)).setText(String.format("%s %s", amountString, bb.unit));
                    }
                    else
                    {
                        String amountString = new DecimalFormat("0").format(bb.amount);
                        ((TextView)bonusView.findViewById(R.id.value)).setText(String.format("%s %s", amountString, bb.unit));
                    }
                    ((TextView)bonusView.findViewById(R.id.description)).setText(bb.description);
                }
                else
                {
                    bonusView = getLayoutInflater(null).inflate(R.layout.profile_bonuses_grid, null);
                    // The inflate call has no parent, so the layout's own root params are lost;
                    // these params make the strip span the full row width.
                    bonusView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((TextView)bonusView.findViewById(R.id.name)).setText(bb.name);
                    ((TextView)bonusView.findViewById(R.id.expires)).setText(bb.expires);
                    HorizontalListView bonusesGrid = (HorizontalListView) bonusView.findViewById(R.id.bonusesList);
                    // The -1 resource is never used, because BonusAdapter.getView inflates its own
                    // layout instead of calling the superclass.
                    bonusesGrid.setAdapter(new BonusAdapter(context, -1, bb));
                    ((TextView)bonusView.findViewById(R.id.description)).setText(bb.description);
                }

                bonusesContainer.addView(bonusView);
                // The two-argument inflate attaches a separator to bonusesContainer after each
                // bonus, including the last one.
                getLayoutInflater(null).inflate(R.layout.profile_hr, bonusesContainer);
            }
        }
        else
        {
            bonusesContainer.setVisibility(View.GONE);
            bonusesTitle.setVisibility(View.GONE);
        }

        customerTransactions.setText(Integer.toString(card.transactions));
        customerName.setText(user.getNameToDisplay());
        cardNumber.setText(card.number);
        // Status is hidden when the group equals the card name, ignoring case: name "Gold" with
        // group "gold" shows no status, while group "Silver" shows "Silver".
        if (card.group.equalsIgnoreCase(card.name))
        {
            statusLabel.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
        else
        {
            statusLabel.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            status.setText(card.group);
        }

        // Drawn at the barcode view's current measured size, so the image fills the area laid out
        // for it.
        barcode.setBackground(new Barcode().create(card.number, barcode.getMeasuredWidth(), barcode.getMeasuredHeight(), getResources()));

    }

    /**
     * Shows bonus.total circles for one bonus. The first bonus.amount circles show the card logo,
     * and the remaining ones show their 1-based number.
     */
    private class BonusAdapter extends ArrayAdapter
    {
        /**
         * One transformation shared by every circle in the strip; the 200dp corner radius rounds
         * each logo thumbnail.
         */
        private final Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(200)
                .build();

        private BusinessBonus bonus;
        public BonusAdapter(Context context, int resource, BusinessBonus bonus)
        {
            super(context, resource);
            this.bonus = bonus;
        }

        @Override
        public int getItemViewType(int position)
        {
            return super.getItemViewType(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Every case falls through to the same branch, so all bonus types render identically.
            switch (bonus.type)
            {
                case "points":
                case "voucher":
                case "money":
                case "stamps":
                default:
                    if (convertView==null)
                    {
                        convertView = getLayoutInflater(null).inflate(R.layout.profile_bonus_circle, null);
                        // Square tile, profile_bonus_w on each side, using AbsListView params
                        // because the parent is a list-style view.
                        convertView.setLayoutParams(new AbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.profile_bonus_w),getResources().getDimensionPixelSize(R.dimen.profile_bonus_w)));
                    }
                    // Depends on the profile_bonus_circle structure: a FrameLayout whose first
                    // child is a RelativeLayout holding the image at index 0 and the number text
                    // at index 1.
                    RelativeLayout container = (RelativeLayout) ((FrameLayout) convertView).getChildAt(0);
                    final ImageView image = (ImageView)container.getChildAt(0);
                    // collected units show the card logo, the rest show their number
                    if (position<=bonus.amount-1)
                    {
                        // With amount 3 and total 5, positions 0 to 2 show the logo, and positions
                        // 3 and 4 show "4" and "5". Both children are set on each bind because
                        // convertView may be a recycled tile.
                        container.getChildAt(1).setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        PicassoUtil.loadImage(context, user.cardsMap.get(business.card).logo.thumbnail, transformation, image );
                    }
                    else
                    {
                        TextView tv = (TextView) container.getChildAt(1);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(Integer.toString(position+1));
                        image.setVisibility(View.GONE);

                    }
                    image.requestLayout();
                    return convertView;
            }
        }

        @Override
        public int getCount()
        {
            // The adapter holds no items; the count is the bonus total, and getView works only
            // from the position.
            return bonus.total;
        }
    }

}
