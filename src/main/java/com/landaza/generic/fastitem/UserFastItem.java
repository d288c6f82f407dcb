/*
 * Renders a title and a vertical list of title and text rows, inflated into the holder's container
 * at bind time. It is used for profile sections and, by ActuFragment, for the home header and each
 * info flash, each with one Data built from text alone. An empty title is hidden rather than shown
 * blank, and a Data without text produces no row at all.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.model.Data;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A titled section with one row per Data that has text.
 */
public class UserFastItem extends AbstractItem<UserFastItem, UserFastItem.ViewHolder> {
    /**
     * Needed to inflate the rows; it must be set, along with mData, before bindView runs.
     */
    private LayoutInflater mInflater;
    private String mTitle;
    private List<Data> mData;

    public UserFastItem withInflater(LayoutInflater inflater) {
        mInflater = inflater;
        return this;
    }

    public UserFastItem withTitle(String title) {
        mTitle = title;
        return this;
    }

    public UserFastItem withData(List<Data> data) {
        mData = data;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user;
    }

    @Override
    public void bindView(@NonNull ViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(mTitle);
        holder.title.setVisibility(StringUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        // Rows are rebuilt on every bind because the container belongs to a recycled holder.
        holder.rows.removeAllViews();
        for (Data data : mData) {
            // Example: three Data, one of them with empty text, give two rows; a section whose
            // Data all lack text shows only its title.
            if (StringUtils.isEmpty(data.getText())) {
                continue;
            }
            View row = mInflater.inflate(R.layout.item_user_row, holder.rows, false);
            TextView rowTitle = row.findViewById(R.id.row_title);
            rowTitle.setText(data.getTitle());
            // A row without a title shows its text alone.
            rowTitle.setVisibility(StringUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.row_text)).setText(data.getText());
            holder.rows.addView(row);
        }
    }

    @Override
    public @NonNull ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ViewGroup rows;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            rows = view.findViewById(R.id.rows);
        }
    }
}
