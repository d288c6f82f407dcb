/*
 * Wraps a FastAdapter holding OrderFastItem rows and adds no rows of its own, so positions pass
 * through unchanged. The sticky-headers library calls getHeaderId for each position; consecutive
 * rows with the same order number share one header, whose title, date and click target are read
 * from that row's item.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.AbstractWrapAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

/**
 * Wraps the orders' adapter to give one sticky header per order (its name and date); a tap on a
 * header opens the order's page.
 */
public class OrderStickyHeaderAdapter extends AbstractWrapAdapter<IItem> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    public OrderStickyHeaderAdapter() {
        // The wrapper's own list stays empty; every row comes from the wrapped adapter.
        super(new ArrayList<IItem>());
    }

    private OrderFastItem getOrderItem(int position) {
        // The cast requires every row of the wrapped adapter to be an OrderFastItem; any other
        // item type throws ClassCastException here.
        return (OrderFastItem) ((FastAdapter) getAdapter()).getItem(position);
    }

    @Override
    public boolean shouldInsertItemAtPosition(int position) {
        // Returning false here and 0 below means nothing is inserted, so wrapped positions match
        // this adapter's positions one to one.
        return false;
    }

    @Override
    public int itemInsertedBeforeCount(int position) {
        return 0;
    }

    @Override
    public long getHeaderId(int position) {
        // The order number is the header id. Example: consecutive rows for orders 12, 12 and 15
        // give two headers.
        return getOrderItem(position).getOrderNumber();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OrderFastItem item = getOrderItem(position);
        ((TextView) holder.itemView.findViewById(R.id.header_title)).setText(item.getHeaderTitle());
        ((TextView) holder.itemView.findViewById(R.id.header_date)).setText(item.getHeaderDate());
        // Set again on every bind because header holders are reused across orders.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.getFragment().openWebView(item.getHeaderTitle(), item.getHeaderUrl(), false);
            }
        });
    }
}
