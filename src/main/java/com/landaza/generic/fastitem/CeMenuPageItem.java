/*
 * Wraps one CeMenuPage in a one-line row. bindView uses both the page and the fragment, so both
 * setters must be called before the item reaches the adapter.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.view.View;

import com.landaza.generic.R;
import com.landaza.generic.fragment.BaseFragment;
import com.landaza.generic.model.CeMenuPage;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A page of the works council's menu; a tap opens it in the web view.
 */
public class CeMenuPageItem extends AbstractItem<CeMenuPageItem, TextViewHolder> {
    private CeMenuPage mCeMenuPage;
    private BaseFragment mFragment;

    public CeMenuPageItem withCeMenuPage(CeMenuPage ceMenuPage) {
        mCeMenuPage = ceMenuPage;
        return this;
    }

    public CeMenuPageItem withOnClick(BaseFragment fragment) {
        mFragment = fragment;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_ce_menu_page;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_text;
    }

    @Override
    public void bindView(@NonNull TextViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.text.setText(mCeMenuPage.getTitle());
        // The listener is set again at every bind, because a recycled row still holds the previous
        // item's listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page title is passed along as the title of the web view screen.
                mFragment.openWebView(mCeMenuPage.getTitle(), mCeMenuPage.getUrl(), false);
            }
        });
    }

    @Override
    public @NonNull TextViewHolder getViewHolder(@NonNull View view) {
        return new TextViewHolder(view);
    }
}
