/*
 * One row per ordered product in the files screen, built with chained setters. Besides its own
 * title and ticket names, it carries its order's number, header title, date and URL, so that
 * OrderStickyHeaderAdapter can group rows and draw headers from any item. The treated titles are
 * public so a search filter can match against them, and the search string set on the item decides
 * which part of the title bindView makes bold. Ticket buttons map each ticket name to a local file
 * through TicketDownloadManager and hand it to a PDF viewer through the app's FileProvider.
 */
package com.landaza.generic.fastitem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.landaza.generic.fragment.BaseFragment;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.io.File;
import java.util.List;

/**
 * A product of an order, with one button per e-ticket; a button opens the downloaded ticket in a
 * viewer app. The treated titles (lowercase, no accents) serve the search, whose match is shown in
 * bold.
 */
public class OrderFastItem extends AbstractItem<OrderFastItem, OrderFastItem.ViewHolder> {
    /**
     * Public so the filter can read it; withTitle keeps it in step with mTitle, and the empty
     * default means matching never sees null.
     */
    public String mTitleTreated = "";
    public String mHeaderTitleTreated = "";
    private String mTitle;
    private List<String> mTickets;
    private BaseFragment mFragment;
    private int mOrderNumber;
    private String mHeaderTitle;
    private String mHeaderDate;
    private String mHeaderUrl;
    /**
     * Looked up in mTitleTreated, so only a lowercase string without accents can match.
     */
    private String mSearchString = "";

    public OrderFastItem withTitle(String title) {
        mTitle = title;
        mTitleTreated = treat(title);
        return this;
    }

    public OrderFastItem withTickets(List<String> tickets) {
        mTickets = tickets;
        return this;
    }

    public OrderFastItem withButtonListener(BaseFragment fragment) {
        mFragment = fragment;
        return this;
    }

    public OrderFastItem withOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
        return this;
    }

    public OrderFastItem withHeaderTitle(String headerTitle) {
        mHeaderTitle = headerTitle;
        mHeaderTitleTreated = treat(headerTitle);
        return this;
    }

    public OrderFastItem withHeaderDate(String headerDate) {
        mHeaderDate = headerDate;
        return this;
    }

    public OrderFastItem withHeaderUrl(String headerUrl) {
        mHeaderUrl = headerUrl;
        return this;
    }

    public OrderFastItem withSearchString(String searchString) {
        mSearchString = searchString;
        return this;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public String getHeaderTitle() {
        return mHeaderTitle;
    }

    public String getHeaderDate() {
        return mHeaderDate;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public String getHeaderUrl() {
        return mHeaderUrl;
    }

    /**
     * A null text gives an empty string, so callers can search the result without checking for
     * null.
     */
    private static String treat(String text) {
        return text == null ? "" : StringUtils.removeDiacriticalMarks(text.toLowerCase());
    }

    @Override
    public int getType() {
        return R.id.item_type_order;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_order;
    }

    @Override
    public void bindView(@NonNull ViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        SpannableString title = new SpannableString(mTitle == null ? "" : mTitle);
        // A value of -1 means nothing is bolded. Example: title "Concert Été", treated "concert
        // ete", search "ete" gives start 8, so characters 8 to 11 of the original title become
        // bold.
        int start = TextUtils.isEmpty(mSearchString) ? -1 : mTitleTreated.indexOf(mSearchString);
        // The offsets come from the treated text but are applied to the original one, so this
        // check keeps the span inside the original title if the two lengths differ.
        if (start >= 0 && start + mSearchString.length() <= title.length()) {
            title.setSpan(new StyleSpan(Typeface.BOLD), start, start + mSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.title.setText(title);

        final Context context = holder.itemView.getContext();
        // Cleared first because the holder is recycled; otherwise buttons from an earlier bind
        // would pile up.
        holder.tickets.removeAllViews();
        // mTickets must be set before binding. Its order gives the button numbers, which start at
        // 1.
        for (int i = 0; i < mTickets.size(); i++) {
            final File file = TicketDownloadManager.getTicketFile(context, mTickets.get(i));
            Button button = new Button(context);
            button.setText(context.getString(R.string.myFiles_ticket, i + 1));
            // A ticket not yet downloaded shows a disabled button. The file is checked only at
            // bind time, so the button changes only when the row is bound again.
            button.setEnabled(file.exists());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the app's FileProvider declaration, and the
                    // read-permission flag lets the viewer app open the content URI.
                    intent.setDataAndType(FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file), "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Started through the fragment stored on the item, so withButtonListener must
                    // have been called before a tap.
                    mFragment.startActivity(intent);
                }
            });
            holder.tickets.addView(button);
        }
    }

    @Override
    public @NonNull ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ViewGroup tickets;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            tickets = view.findViewById(R.id.tickets);
        }
    }
}
