/*
 * Loads the news tab in two chained requests: the home page header first, then, only after it
 * succeeds, the info flashes, each sent with the bearer token from ConnectionManager. Every
 * callback checks isAdded before touching the fragment, since responses can arrive after it is
 * detached. A 401 from either request goes to ConnectionManager.tryReconnect; other error codes
 * and transport failures go to handleErrors. dataToItems turns the stored header and flashes into
 * UserFastItem rows.
 */
package com.landaza.generic.fragment;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;

import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.fastitem.UserFastItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.Data;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.LoggerUtils;
import com.landaza.generic.utils.NetworkUtils;
import com.landaza.generic.utils.StringUtils;
import com.mikepenz.fastadapter.IItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * News tab: the home page header, then the info flashes.
 */
public class ActuFragment extends RecyclerFragment {
    private HomePageHeader mHomePageHeader;
    private List<InfoFlash> mInfoFlashes;

    @Override
    public @NonNull String getTitle() {
        // Reads the string through the application instance, so it works even before the fragment
        // is attached to a context.
        return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_news);
    }

    @Override
    public void refreshData() {
        // The loading state is set only when the refresh was not started by a pull, so a swipe
        // keeps its own spinner, and only when the device is connected.
        if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext())) {
            mStatefulView.setState(StatefulView.State.LOADING);
        }

        MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
            @Override
            public void onSuccess(@NonNull Retrofit retrofit) {
                if (isAdded()) {
                    getHomePage(retrofit.create(RestService.class));
                }
            }

            @Override
            public void onFailure(@NonNull String error) {
                if (isAdded()) {
                    handleErrors();
                }
            }
        });
    }

    private void getHomePage(final RestService service) {
        service.getHomePage(ConnectionManager.getBearerToken(getContext())).enqueue(new Callback<HomePageHeader>() {
            @Override
            public void onResponse(@NonNull Call<HomePageHeader> call, @NonNull Response<HomePageHeader> response) {
                if (!isAdded()) {
                    return;
                }
                LoggerUtils.logCallAndResponse(call, response);
                if (response.isSuccessful()) {
                    // Stored before the second call starts. A null body leaves the header null,
                    // and dataToItems then skips it.
                    mHomePageHeader = response.body();
                    // Chained so that both results are in place when dataToItems runs; a failure
                    // of the header request means the flashes are never requested.
                    getInfoFlashes(service);
                } else {
                    onErrorCode(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<HomePageHeader> call, @NonNull Throwable t) {
                if (isAdded()) {
                    LoggerUtils.logCallAndThrowable(call, t);
                    handleErrors();
                }
            }
        });
    }

    private void getInfoFlashes(RestService service) {
        service.getInfoFlashes(ConnectionManager.getBearerToken(getContext())).enqueue(new Callback<List<InfoFlash>>() {
            @Override
            public void onResponse(@NonNull Call<List<InfoFlash>> call, @NonNull Response<List<InfoFlash>> response) {
                if (!isAdded()) {
                    return;
                }
                LoggerUtils.logCallAndResponse(call, response);
                if (response.isSuccessful()) {
                    // Marked as updated only here, after both requests succeeded; a failure in
                    // either one leaves it unmarked.
                    mTimerRefreshManager.dataHaveBeenUpdated();
                    mInfoFlashes = response.body();
                    dataToItems();
                } else {
                    onErrorCode(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<InfoFlash>> call, @NonNull Throwable t) {
                if (isAdded()) {
                    LoggerUtils.logCallAndThrowable(call, t);
                    handleErrors();
                }
            }
        });
    }

    /**
     * A 401 reconnects, then refreshes; other codes are errors.
     */
    private void onErrorCode(int code) {
        if (code == 401) {
            ConnectionManager.tryReconnect(getActivity(), this);
        } else {
            handleErrors();
        }
    }

    @Override
    public void dataToItems() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<IItem> items = new ArrayList<>();
        // The header is skipped when it is absent or when both its title and its text are empty;
        // with only one of the two it is still shown.
        if (mHomePageHeader != null && !(StringUtils.isEmpty(mHomePageHeader.getTitle()) && StringUtils.isEmpty(mHomePageHeader.getText()))) {
            // Identifiers are the list size at the time each item is added. Example: a header and
            // two flashes give ids 0, 1 and 2; without a header the two flashes get 0 and 1.
            items.add(new UserFastItem().withInflater(inflater).withTitle(mHomePageHeader.getTitle())
                    .withData(Collections.singletonList(new Data(mHomePageHeader.getText()))).withIdentifier(items.size()));
        }
        if (mInfoFlashes != null) {
            for (InfoFlash infoFlash : mInfoFlashes) {
                items.add(new UserFastItem().withInflater(inflater).withTitle(infoFlash.getTitle())
                        .withData(Collections.singletonList(new Data(infoFlash.getText()))).withIdentifier(items.size()));
            }
        }

        // With nothing to show, the adapter keeps its previous list and only the state view
        // changes to EMPTY.
        if (items.isEmpty()) {
            mStatefulView.setState(StatefulView.State.EMPTY);
        } else {
            mItemAdapter.setNewList(items);
            mStatefulView.setState(StatefulView.State.DATA);
        }
    }

    @Override
    public boolean needTimerRefresh() {
        return true;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return true;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_mon_ce_new;
    }

    @Override
    public boolean withDivider() {
        return true;
    }

    @Override
    public String comingFrom() {
        return "coming.from.news";
    }
}
