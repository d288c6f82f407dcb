/*
 * A fixed string in the item_text layout with a listener supplied by the caller. Its own type id
 * keeps it in a view pool separate from the logout row.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.view.View;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * The "modify my information" row.
 */
public class UserModifiyInfoFastItem extends AbstractItem<UserModifiyInfoFastItem, TextViewHolder> {
    private View.OnClickListener mOnClickListener;

    public UserModifiyInfoFastItem withOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user_modify_info;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_text;
    }

    @Override
    public void bindView(@NonNull TextViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.text.setText(R.string.myProfile_modifyInfo);
        // Attached again at each bind, since a recycled row keeps whatever listener was set on it
        // last.
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public @NonNull TextViewHolder getViewHolder(@NonNull View view) {
        return new TextViewHolder(view);
    }
}
