/*
 * Gives each list tab its screen and its refresh triggers. onViewCreated binds the three views and
 * wires the error view, the adapter and pull to refresh; onActivityCreated then runs the first
 * refreshData. Later refreshes come from the retry button, a pull, a stale timer on resume, the
 * network returning, and a successful reconnection. Subclasses supply refreshData and dataToItems.
 * handleErrors chooses between the full ERROR state and an error sheet over rows already shown.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaza.generic.R;
import com.landaza.generic.extensions.ActivityExtKt;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.manager.TimerRefreshManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.NetworkUtils;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A tab showing a list inside a StatefulView, with pull to refresh. The first refresh runs once
 * the view exists; subclasses say whether the list also refreshes on resume when its data is old
 * (needTimerRefresh) and when the network comes back (needRetrieveConnectionManager).
 */
public abstract class RecyclerFragment extends BaseFragment implements ReconnectionInterface {

    protected StatefulView mStatefulView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected FastItemAdapter<IItem> mItemAdapter;
    /**
     * isRefreshNeeded stays false until dataHaveBeenUpdated has been called once, so onResume
     * refreshes only after a subclass marks its data and more than five minutes have passed since.
     */
    protected TimerRefreshManager mTimerRefreshManager = new TimerRefreshManager();
    /**
     * Non-null only between registration in onViewCreated and unregistration in onDestroyView.
     */
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Called from onActivityCreated, onResume, the network receiver, the retry button, a pull, a
     * list refresh and onSuccess, so it must tolerate repeated calls.
     */
    public abstract void refreshData();

    public abstract void dataToItems();

    public abstract boolean needTimerRefresh();

    public abstract boolean needRetrieveConnectionManager();

    /**
     * Passed to the StatefulView in initStatefulView.
     */
    public abstract @DrawableRes int getPlaceHolderDrawableRes();

    /**
     * Read once, when the recycler is set up.
     */
    public abstract boolean withDivider();

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The three views must be bound before the init methods, which dereference them.
        mStatefulView = view.findViewById(R.id.stateful_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        initStatefulView();
        // initRecycler must run before initSwipeRefresh, which registers an observer on the
        // adapter created here.
        initRecycler();
        initSwipeRefresh();

        // The receiver exists only for subclasses that ask for it and while a context is
        // available.
        if (needRetrieveConnectionManager() && getContext() != null) {
            mNetworkReceiver = new BroadcastReceiver() {
                // Seeded with the current state, so a broadcast that arrives while already online
                // does not count as a reconnection.
                private boolean mWasConnected = NetworkUtils.isConnected(getContext());

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean connected = NetworkUtils.isConnected(context);
                    // Only an offline to online change refreshes. For example, false then true
                    // refreshes, while true then true (one network swapped for another) does not.
                    if (connected && !mWasConnected) {
                        refreshData();
                    }
                    mWasConnected = connected;
                }
            };
            // Registered on the same context that onDestroyView later unregisters from.
            getContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the views and adapter already exist when the first load
        // starts.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold: the subclass opts in, and its data is more than five minutes
        // old.
        if (needTimerRefresh() && mTimerRefreshManager.isRefreshNeeded()) {
            refreshData();
        }
    }

    @Override
    public void onDestroyView() {
        // Set to null after unregistering, because unregistering the same receiver twice throws
        // IllegalArgumentException.
        if (mNetworkReceiver != null && getContext() != null) {
            getContext().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        super.onDestroyView();
    }

    protected void initStatefulView() {
        mStatefulView.setPlaceHolderDrawable(getPlaceHolderDrawableRes());
        mStatefulView.getErrorView().setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });
        mStatefulView.getErrorView().setMyOrdersClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToMyOrdersTab();
            }
        });
    }

    protected void initRecycler() {
        mItemAdapter = new FastItemAdapter<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mItemAdapter);
        if (withDivider()) {
            // The divider follows the vertical LinearLayoutManager set above.
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        }
    }

    /**
     * Pull to refresh runs refreshData; the spinner stops when the rows change or on an error.
     */
    protected void initSwipeRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // Only the whole-data-set notification (onChanged) stops the spinner; range notifications
        // fall through to the observer's empty defaults.
        mItemAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * With rows on screen an error sheet shows over them (server error when online, no internet
     * otherwise), and its retry refreshes; without rows the ERROR state shows.
     */
    protected void handleErrors() {
        // The spinner stops on every error path, before either branch runs.
        mSwipeRefreshLayout.setRefreshing(false);
        // Shows the full ERROR state when no data is on screen, when the adapter is empty, or when
        // the fragment has no activity for the sheet helpers.
        if (mStatefulView.getState() != StatefulView.State.DATA || mItemAdapter.getAdapterItemCount() == 0 || getActivity() == null) {
            mStatefulView.setState(StatefulView.State.ERROR);
            return;
        }
        // Wraps refreshData for the Kotlin sheet helpers; the returned Unit is null here.
        Function0<Unit> retry = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                refreshData();
                return null;
            }
        };
        // When the device is online the server is blamed, otherwise the missing connection.
        if (NetworkUtils.isConnected(getContext())) {
            ActivityExtKt.showServerError(getActivity(), retry, null, true, false);
        } else {
            ActivityExtKt.showNoInternetError(getActivity(), retry, null, true, false);
        }
    }

    @Override
    public void onSuccess() {
        // The reconnection answer arrives asynchronously; isAdded skips it if the fragment has
        // already left its activity.
        if (isAdded()) {
            refreshData();
        }
    }

    @Override
    public void onFailure() {
        // Skipped for the same reason as onSuccess.
        if (isAdded()) {
            handleErrors();
        }
    }
}
