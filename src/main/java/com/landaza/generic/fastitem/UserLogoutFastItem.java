/*
 * One-line logout row: the item only shows the fixed title and attaches the listener given through
 * withLogout, which does the actual logging out.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.view.View;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * The logout row.
 */
public class UserLogoutFastItem extends AbstractItem<UserLogoutFastItem, TextViewHolder> {
    private View.OnClickListener mOnClickListener;

    public UserLogoutFastItem withLogout(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user_logout;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_text;
    }

    @Override
    public void bindView(@NonNull TextViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.text.setText(R.string.myProfile_logout_title);
        // Attached to the whole row, so its full width is tappable; a null listener leaves the row
        // with no click action.
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public @NonNull TextViewHolder getViewHolder(@NonNull View view) {
        return new TextViewHolder(view);
    }
}
