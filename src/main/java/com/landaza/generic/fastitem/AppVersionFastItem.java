/*
 * A single-row FastAdapter item that formats the build's version name into the myProfile_version
 * string and shows it in the shared one-line TextViewHolder layout.
 */
package com.landaza.generic.fastitem;

import android.support.annotation.NonNull;
import android.view.View;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * The app's version name.
 */
public class AppVersionFastItem extends AbstractItem<AppVersionFastItem, TextViewHolder> {

    @Override
    public int getType() {
        return R.id.item_type_app_version;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_text;
    }

    @Override
    public void bindView(@NonNull TextViewHolder holder, @NonNull List<Object> payloads) {
        super.bindView(holder, payloads);
        // The version is read from BuildConfig at bind time, so the item holds no state of its
        // own.
        holder.text.setText(holder.itemView.getContext().getString(R.string.myProfile_version, BuildConfig.VERSION_NAME));
    }

    @Override
    public @NonNull TextViewHolder getViewHolder(@NonNull View view) {
        return new TextViewHolder(view);
    }
}
