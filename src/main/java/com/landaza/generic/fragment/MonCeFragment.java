/*
 * Fetches CE menu pages from a REST service and lists them with one row per page. refreshData gets
 * a Retrofit instance asynchronously, then makeRefreshDataCall requests the pages with the bearer
 * token. On success the list is stored and dataToItems shows it; a 401 hands reconnection to
 * ConnectionManager, and any other failure goes to handleErrors. The list survives recreation
 * through the saved-instance bundle: it is restored in onViewCreated and shown in
 * onActivityCreated without a network call.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.mikepenz.fastadapter.IItem;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.fastitem.CeMenuPageItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.CeMenuPage;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.LoggerUtils;
import com.landaza.generic.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MonCeFragment extends RecyclerFragment {
  private final String DATA = "data";
  /**
   * Null until it is restored or the first response arrives; dataToItems shows EMPTY for null or
   * empty lists.
   */
  private List<CeMenuPage> mCeMenuPageList;
  private BroadcastReceiver mConnectionReceiver;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mConnectionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The logout broadcast reloads only once the view exists and the network is connected.
        if (mStatefulView != null && NetworkUtils.isConnected(context)) {
          refreshData();
        }
      }
    };

    if (getContext() != null) {
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver,
          new IntentFilter("User.logged.out"));
    }
  }

  @Override
  public void onDestroy() {
    if (mConnectionReceiver != null && getContext() != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
      mConnectionReceiver = null;
    }

    super.onDestroy();
  }

  @Override
  public @NonNull String getTitle() {
    if (LandaZa.getInstance().getResources() != null) {
      if (!TextUtils.isEmpty("Vos infos")) {
        return "Vos infos";
      } else {
        return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myBusinessCommitee);
      }
    } else {
      return "";
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (savedInstanceState != null) {
      // Null when nothing was saved; empty lists are never saved, so they are fetched again rather
      // than restored.
      mCeMenuPageList = savedInstanceState.getParcelableArrayList(DATA);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Rebuilds rows from the restored list right away, before any network refresh.
    if (mCeMenuPageList != null) {
      dataToItems();
    }
  }

  @Override
  public void refreshData() {
    // no need to show loading if user is calling it by the swipe to refresh
    if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext())) {
      mStatefulView.setState(StatefulView.State.LOADING);
    }

    MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
      @Override
      public void onSuccess(Retrofit retrofit) {
        // Each callback returns once the fragment is detached, because the handlers touch views
        // and the activity.
        if (!isAdded()) {
          return;
        }

        makeRefreshDataCall(retrofit.create(RestService.class));
      }

      @Override
      public void onFailure(String error) {
        if (!isAdded()) {
          return;
        }

        handleErrors();
      }
    });
  }

  private void makeRefreshDataCall(RestService service) {
    Call<List<CeMenuPage>> call = service.getCeMenuPages(ConnectionManager.getBearerToken(getContext()));
    call.enqueue(new Callback<List<CeMenuPage>>() {
      @Override
      public void onResponse(@NonNull Call<List<CeMenuPage>> call, @NonNull
          Response<List<CeMenuPage>> response) {
        if (!isAdded()) {
          return;
        }

        LoggerUtils.logCallAndResponse(call, response);
        if (response.isSuccessful()) {
          // Reports the successful update to the timer refresh manager.
          mTimerRefreshManager.dataHaveBeenUpdated();

          // Both branches rebuild the rows; the stored list is only replaced when the body differs
          // by List.equals.
          if (mCeMenuPageList == null || !mCeMenuPageList.equals(response.body())) {
            mCeMenuPageList = response.body();
            dataToItems();
          } else {
            dataToItems();
          }
        } else {
          // A 401 hands reconnection to ConnectionManager with this fragment; any other
          // unsuccessful code goes to handleErrors.
          if (response.code() == 401) {
            ConnectionManager.tryReconnect(getActivity(), MonCeFragment.this);
          } else {
            handleErrors();
          }
        }
      }

      @Override
      public void onFailure(@NonNull Call<List<CeMenuPage>> call, @NonNull Throwable t) {
        if (!isAdded()) {
          return;
        }

        LoggerUtils.logCallAndThrowable(call, t);
        handleErrors();
      }
    });
  }

  @Override
  public void dataToItems() {
    if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
      // Identifiers start at 0 and follow list order, so three pages get ids 0, 1 and 2.
      long longId = 0;
      List<IItem> itemList = new ArrayList<>();
      for (CeMenuPage ceMenuPage : mCeMenuPageList) {
        itemList.add(new CeMenuPageItem().withCeMenuPage(ceMenuPage)
            .withOnClick(this)
            .withIdentifier(longId));
        longId++;
      }

      mItemAdapter.setNewList(itemList);
      mStatefulView.setState(StatefulView.State.DATA);
    } else {
      if (mStatefulView != null) {
        mStatefulView.setState(StatefulView.State.EMPTY);
      }
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
      // The cast requires the list to be an ArrayList of Parcelable elements; null or empty lists
      // are not saved.
      outState.putParcelableArrayList(DATA, (ArrayList<? extends Parcelable>) mCeMenuPageList);
    }
    super.onSaveInstanceState(outState);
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
    return "coming.from.activities";
  }
}
