package com.landaza.generic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.landaza.generic.R;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.manager.ConnectionManager;

/**
 * A tab's fragment: it knows its title and where it comes from, and reaches the host activity
 * through its FragmentListener.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentListener mListener;

    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    public abstract @NonNull String getTitle();

    /**
     * Where a web view opened from this tab comes from, for the event log.
     */
    public abstract String comingFrom();

    /**
     * Opens the URL in the web view; an app page gets the token, so while nobody is connected the
     * login opens first and MainActivity opens the page after it (request code 5).
     */
    public void openWebView(String title, String url, boolean isExternalLink) {
        String urlWithToken = url;
        if (!isExternalLink) {
            if (!ConnectionManager.isUserConnected(getContext())) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra.url", url);
                    mListener.callLoginForResult(5, bundle);
                }
                return;
            }
            urlWithToken = url + (url.contains("?") ? "&" : "?") + "token=" + ConnectionManager.getToken(getContext()) + "&info=applicationCe";
        }

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("OpenWebViewTitleIntent", title);
        intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
        intent.putExtra("OpenWebViewUrlRawIntent", url);
        intent.putExtra("OpenWebiewWithComingFromIntent", comingFrom());
        startActivity(intent);
    }

    public void switchToMyOrdersTab() {
        if (mListener != null) {
            mListener.switchToMyOrdersTab();
        }
    }

    public void showBottomError(View view) {
        Snackbar.make(view, R.string.dns_missing_url_message, Snackbar.LENGTH_LONG).show();
    }
}
