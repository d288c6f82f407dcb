/*
 * Binds two click listeners supplied by the caller to the privacy and terms views of the
 * item_user_legal layout. The item holds no text, so what each tap does is decided entirely by the
 * code that builds it.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * The privacy policy and terms rows.
 */
public class UserLegalFastItem extends AbstractItem<UserLegalFastItem, UserLegalFastItem.ViewHolder> {
    private View.OnClickListener mPrivacyClick;
    private View.OnClickListener mTermsClick;

    public UserLegalFastItem withPrivacyClick(View.OnClickListener privacyClick) {
        mPrivacyClick = privacyClick;
        return this;
    }

    public UserLegalFastItem withTermsClick(View.OnClickListener termsClick) {
        mTermsClick = termsClick;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user_legal;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_legal;
    }

    @Override
    public void bindView(@NonNull ViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        // Set on every bind; a listener left null clears any earlier one on the recycled view.
        holder.privacy.setOnClickListener(mPrivacyClick);
        holder.terms.setOnClickListener(mTermsClick);
    }

    @Override
    public @NonNull ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    /**
     * Holds the two tappable views, found once per inflated layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View privacy;
        final View terms;

        ViewHolder(View view) {
            super(view);
            privacy = view.findViewById(R.id.privacy);
            terms = view.findViewById(R.id.terms);
        }
    }
}
