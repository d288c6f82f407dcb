/*
 * A FrameLayout that adds its own loading, placeholder and error views next to the children
 * declared for it in XML. setState shows one group at a time. DATA shows the XML children, LOADING
 * shows the loading view, and ERROR picks the server-error or no-internet look from the
 * connectivity at that moment. EMPTY and NO_CONNECTION share the placeholder and differ in title
 * and in whether the connection button shows. Setters and setState rely on the views found in
 * onFinishInflate.
 */
package com.landaza.generic.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.utils.NetworkUtils;

/**
 * Shows either its own children (the data) or one of the loading, empty, error and no-connection
 * views.
 */
public class StatefulView extends FrameLayout {

    public enum State {
        DATA,
        EMPTY,
        ERROR,
        LOADING,
        NO_CONNECTION
    }

    /**
     * Receives clicks on the placeholder's connection button, which shows only in NO_CONNECTION.
     */
    public interface StatefulViewListener {
        void onConnectionBtnClick();
    }

    private State mState = State.DATA;
    private StatefulViewListener mListener;
    private View mLoadingView;
    private View mPlaceHolderView;
    private ImageView mPlaceHolderImage;
    private TextView mPlaceHolderTitle;
    private View mConnectionButton;
    private RetryAndOrderErrorView mErrorView;
    /**
     * Title for EMPTY. It defaults to common_noData and is read only when setState is called.
     */
    private String mEmptyTitle;

    /**
     * The only declared constructor is the one layout inflation calls. Setup happens later, in
     * onFinishInflate.
     */
    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children have been added, so the stateful views come after them. The
        // DATA branch tells the two kinds apart by reference.
        inflate(getContext(), R.layout.view_stateful, this);
        mLoadingView = findViewById(R.id.stateful_loading);
        mPlaceHolderView = findViewById(R.id.stateful_placeholder);
        mPlaceHolderImage = findViewById(R.id.stateful_image);
        mPlaceHolderTitle = findViewById(R.id.stateful_title);
        mConnectionButton = findViewById(R.id.stateful_button);
        mErrorView = findViewById(R.id.stateful_error);
        // A click does nothing while no listener is set.
        mConnectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onConnectionBtnClick();
                }
            }
        });
        // Set here, so a setEmptyTitle call made before inflation finishes would be overwritten.
        mEmptyTitle = getContext().getString(R.string.common_noData);
        // Starting in DATA also hides the loading, placeholder and error views that were just
        // inflated.
        setState(State.DATA);
    }

    public void setListener(StatefulViewListener listener) {
        mListener = listener;
    }

    public void setEmptyTitle(String emptyTitle) {
        // Takes effect only at the next setState(EMPTY). A placeholder already showing keeps its
        // old title.
        mEmptyTitle = emptyTitle;
    }

    public void setPlaceHolderDrawable(@DrawableRes int drawableRes) {
        // Needs onFinishInflate to have run first, since mPlaceHolderImage is null before that.
        mPlaceHolderImage.setImageResource(drawableRes);
    }

    public RetryAndOrderErrorView getErrorView() {
        return mErrorView;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        // Hides every child first, so each branch only makes visible what its own state needs.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        switch (state) {
            case DATA:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child != mLoadingView && child != mPlaceHolderView && child != mErrorView) {
                        child.setVisibility(VISIBLE);
                    }
                }
                break;
            case LOADING:
                mLoadingView.setVisibility(VISIBLE);
                break;
            case ERROR:
                // Connectivity is read only when ERROR is set. For example, ERROR set while
                // offline keeps the no-internet look after the network returns, until setState is
                // called again.
                mErrorView.updateState(NetworkUtils.isConnected(getContext())
                        ? RetryAndOrderErrorView.ViewState.SERVER_ERROR : RetryAndOrderErrorView.ViewState.NO_INTERNET_ERROR);
                mErrorView.setVisibility(VISIBLE);
                break;
            // Covers EMPTY and NO_CONNECTION. NO_CONNECTION uses the common_noConnection text and
            // shows the button. EMPTY uses mEmptyTitle and hides the button.
            default:
                boolean noConnection = state == State.NO_CONNECTION;
                mPlaceHolderTitle.setText(noConnection ? getContext().getString(R.string.common_noConnection) : mEmptyTitle);
                mConnectionButton.setVisibility(noConnection ? VISIBLE : GONE);
                mPlaceHolderView.setVisibility(VISIBLE);
                break;
        }
    }
}
