/*
 * Shows the orders of the signed-in user as a searchable list with one row per product, grouped
 * under sticky order headers. refreshData chooses between a no-connection state and a Realm query
 * whose change listener rebuilds the rows through dataToItems. dataToItems starts ticket downloads
 * and builds the rows on a background AsyncTask. Pull to refresh and the error view's retry both
 * run an order sync, and a failed sync can show a server or no-internet error that offers a retry.
 * The search string is shared by the SearchView, the saved state and the adapter filter, so a
 * rebuilt list is filtered again with the current query.
 */
package com.landaza.generic.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.TextView;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.extensions.ActivityExtKt;
import com.landaza.generic.fastitem.OrderFastItem;
import com.landaza.generic.fastitem.OrderStickyHeaderAdapter;
import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.interfaces.TicketDownloadCallback;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.model.Order;
import com.landaza.generic.model.Product;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.NetworkUtils;
import com.landaza.generic.utils.StringUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class MesDossiersFragment extends RecyclerFragment implements StatefulView.StatefulViewListener {
  /**
   * Bundle keys for the current search text and for whether the keyboard was up when state was
   * saved.
   */
  private final String SEARCH_SAVE_STATE = "SearchSaveState";
  private final String KEYBOARD_SAVE_STATE = "KeyboardSaveState";

  /**
   * Live Realm results for the orders, null while signed out; its change listener is attached once
   * in refreshData and removed on sign-out and in onDestroy.
   */
  private RealmResults<Order> mOrderResult;
  private StickyRecyclerHeadersDecoration mHeadersDecoration;
  private View mSearchPlaceHolder;
  private String mSearchString;
  private TextView mSearchTextHolder;
  /**
   * Restored from saved state; when false, a restored query is put back without focus so the
   * keyboard stays hidden.
   */
  private boolean mShowKeyboard = false;
  private BroadcastReceiver mSyncStatusReceiver;
  private BroadcastReceiver mConnectionReceiver;
  /**
   * Read in onPrepareOptionsMenu; it is false while the no-connection layout is shown.
   */
  private boolean mShouldShowSearchIcon = true;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Any order sync update broadcast reloads the list.
    mSyncStatusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        refreshData();
      }
    };

    // The logout broadcast only refreshes once the stateful view exists; refreshData then switches
    // to the no-connection layout if the user is no longer connected.
    mConnectionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (mStatefulView != null) {
          refreshData();
        }
      }
    };

    // Receivers are registered in onCreate and unregistered in onDestroy under the same context
    // check, so they keep listening while only the view is destroyed.
    if (getContext() != null) {
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncStatusReceiver,
          new IntentFilter(OrderSyncManager.ORDER_SYNC_UPDATE));

      LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver,
          new IntentFilter("User.logged.out"));
    }
  }

  @Override
  public void onDestroy() {
    if (getContext() != null) {
      if (mSyncStatusReceiver != null) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
        mSyncStatusReceiver = null;
      }

      if (mConnectionReceiver != null) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
        mConnectionReceiver = null;
      }
    }
    // Removing the Realm listeners stops onChange from calling dataToItems after destruction.
    if (mOrderResult != null) {
      mOrderResult.removeAllChangeListeners();
    }

    super.onDestroy();
  }

  @Override
  public @Nullable
  View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                    @Nullable Bundle savedInstanceState) {
    // Restores the search text before the view is built so onCreateOptionsMenu can put the query
    // back; a missing saved string keeps any existing mSearchString.
    if (savedInstanceState != null) {
      String searchString = savedInstanceState.getString(SEARCH_SAVE_STATE);
      if (searchString != null) {
        mSearchString = searchString;
      }

      mShowKeyboard = savedInstanceState.getBoolean(KEYBOARD_SAVE_STATE);
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mSearchPlaceHolder = view.findViewById(R.id.search_place_holder);
    mSearchTextHolder = view.findViewById(R.id.search_text_view);
    // Routes the stateful view's button clicks, such as onConnectionBtnClick, to this fragment.
    mStatefulView.setListener(this);
  }

  @Override
  public @NonNull String getTitle() {
    // Returns the fixed label whenever app resources are available, and an empty string otherwise.
    if (LandaZa.getInstance().getResources() != null) {
      if (!TextUtils.isEmpty("Mes Dossiers")) {
        return "Mes Dossiers";
      } else {
        return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myFiles);
      }
    } else {
      return "";
    }
  }

  @Override
  protected void initStatefulView() {
    super.initStatefulView();

    mStatefulView.setEmptyTitle(getString(R.string.myFiles_noData));
    // Retry on the error view syncs again, as pull to refresh does.
    mStatefulView.getErrorView().setRetryClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        executeSwipeToRefresh();
      }
    });
  }

  @Override
  protected void initRecycler() {
    OrderStickyHeaderAdapter stickyHeaderAdapter = new OrderStickyHeaderAdapter();
    mItemAdapter = new FastItemAdapter<>();
    mItemAdapter.withSelectable(true);
    // Before testing an item, the predicate stores the current query on it with withSearchString;
    // the item is then kept or dropped by isItemEligibleForFiltering.
    mItemAdapter.withFilterPredicate(new IItemAdapter.Predicate<IItem>() {
      @Override
      public boolean filter(IItem item, CharSequence constraint) {
        String filter = constraint.toString();
        OrderFastItem orderFastItem = (OrderFastItem) item;
        orderFastItem.withSearchString(filter);
        return isItemEligibleForFiltering(orderFastItem, filter);
      }
    });

    mHeadersDecoration = new StickyRecyclerHeadersDecoration(stickyHeaderAdapter);

    // Invalidating the header cache on each change keeps the sticky headers in step with the rows
    // currently shown.
    stickyHeaderAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        mHeadersDecoration.invalidateHeaders();
      }
    });

    final StickyRecyclerHeadersTouchListener touchListener =
        new StickyRecyclerHeadersTouchListener(mRecyclerView, mHeadersDecoration);

    // A tap on a sticky header is forwarded to the header view's own click handler.
    touchListener.setOnHeaderClickListener(
        new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
          @Override
          public void onHeaderClick(View header, int position, long headerId) {
            header.performClick();
          }
        });

    // Without a context the recycler is left unset; the item adapter is wrapped by the sticky
    // header adapter, so header positions come from the wrapped items.
    if (getContext() != null) {
      mRecyclerView.setItemAnimator(new DefaultItemAnimator());
      mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      mRecyclerView.setClickable(true);
      mRecyclerView.setAdapter(stickyHeaderAdapter.wrap(mItemAdapter));
      mRecyclerView.addItemDecoration(mHeadersDecoration);
      mRecyclerView.addItemDecoration(
          new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
      mRecyclerView.addOnItemTouchListener(touchListener);
    }
  }

  @Override
  protected void initSwipeRefresh() {
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        executeSwipeToRefresh();
      }
    });
  }

  private void executeSwipeToRefresh() {
    // Calls synchronize with true and, in the callback, returns early once detached, reports a
    // failure only when data is already on screen, and stops the spinner in every other case.
    OrderSyncManager.getInstance()
        .synchronize(getActivity(), true, new SyncCallback() {
          @Override
          public void updateUI() {
            if (!isAdded()) {
              return;
            }

            if (OrderSyncManager.getInstance()
                .getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
              // When the list is not in DATA, dataToItems shows the ERROR state for a failed sync
              // with no orders, so no dialog is needed here.
              if (mStatefulView.getState() == StatefulView.State.DATA) {
                if (getActivity() != null) {
                  if (NetworkUtils.isConnected(getContext())) {
                    ActivityExtKt.showServerError(getActivity(), new Function0<Unit>() {
                      @Override
                      public Unit invoke() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        executeSwipeToRefresh();
                        return null;
                      }
                    }, null, true, false);
                  } else {
                    ActivityExtKt.showNoInternetError(getActivity(), new Function0<Unit>() {
                      @Override
                      public Unit invoke() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        executeSwipeToRefresh();
                        return null;
                      }
                    }, null, true, false);
                  }
                }
              }
            }
            // The spinner stops whatever the outcome; a retry from either error turns it on again
            // before syncing.
            mSwipeRefreshLayout.setRefreshing(false);
          }
        });
  }

  @Override
  public void refreshData() {
    // On sign-out the listener is removed and the query dropped, so the next signed-in call
    // creates a fresh query.
    if (!ConnectionManager.isUserConnected(getContext())) {
      if (mOrderResult != null) {
        mOrderResult.removeAllChangeListeners();
        mOrderResult = null;
      }
      showNoConnectionLayout(true);
    } else {
      showNoConnectionLayout(false);

      // The Realm query and its change listener are created on the first call after sign-in;
      // later calls just rebuild the items.
      if (mOrderResult == null) {
        mOrderResult = RealmManager.getOrders();
        mOrderResult.addChangeListener(new RealmChangeListener<RealmResults<Order>>() {
          @Override
          public void onChange(@NonNull RealmResults<Order> orders) {
            dataToItems();
          }
        });
      }

      // Called even right after the query is created, so rows appear without waiting for a Realm
      // change.
      dataToItems();
    }
  }

  @Override
  public void dataToItems() {
    if (getContext() == null) {
      return;
    }

    // With orders present the rows are built from copyFromRealm, an unmanaged copy the AsyncTask
    // can read off the Realm thread. Otherwise the sync status picks the state: OK gives EMPTY,
    // FAILED gives ERROR, and IN_PROGRESS gives LOADING only while the swipe spinner is not
    // already showing progress.
    if ((mOrderResult != null && !mOrderResult.isEmpty()) ||
        !ConnectionManager.isUserConnected(getContext())) {
      downloadFiles();
      new FillAdapterAsync().execute(RealmManager.getRealmSharedInstance().copyFromRealm(mOrderResult));
    } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK) {
      mStatefulView.setState(StatefulView.State.EMPTY);
    } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
      mStatefulView.setState(StatefulView.State.ERROR);
    } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.IN_PROGRESS
        && !mSwipeRefreshLayout.isRefreshing()) {
      mStatefulView.setState(StatefulView.State.LOADING);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.search, menu);

    if (getActivity() != null) {
      SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
      SearchView searchView =
          (SearchView) menu.findItem(R.id.item_search).getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
      // Integer.MAX_VALUE as max width lets the expanded search view span the toolbar.
      searchView.setMaxWidth(Integer.MAX_VALUE);
      searchView.setSubmitButtonEnabled(false);

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          // Each keystroke stores the query and filters again; returning true marks the change as
          // handled.
          mSearchString = newText;
          filter(newText);
          return true;
        }
      });

      // Restores the previous query by expanding the view and setting the text without submitting,
      // which fires onQueryTextChange and filters the list again.
      if (mSearchString != null) {
        searchView.setIconified(false);
        searchView.setQuery(mSearchString, false);
        if (!mShowKeyboard) {
          searchView.clearFocus();
        }
      }
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // invalidateOptionsMenu in showNoConnectionLayout makes this run again, so the search item
    // follows mShouldShowSearchIcon.
    menu.findItem(R.id.item_search).setVisible(mShouldShowSearchIcon);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    if (getActivity() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Whether the input method is accepting text stands in for whether the keyboard was shown;
      // nothing is saved without an activity.
      outState.putBoolean(KEYBOARD_SAVE_STATE, imm.isAcceptingText());
      outState.putString(SEARCH_SAVE_STATE, mSearchString);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean needTimerRefresh() {
    return false;
  }

  @Override
  public boolean needRetrieveConnectionManager() {
    return false;
  }

  @Override
  public void onConnectionBtnClick() {
    if (mListener != null) {
      // Asks the host listener to start login with request code 3.
      mListener.callLoginForResult(3, null);
    }
  }

  @Override
  public int getPlaceHolderDrawableRes() {
    return R.drawable.ic_dossier_new;
  }

  /**
   * Flattens orders into one row per product, each carrying its order's number, name, date and URL
   * for the header. Identifiers run across all orders, so orders with 2 and 3 products yield ids 0
   * to 4.
   */
  private class FillAdapterAsync extends AsyncTask<List<Order>, Void, List<IItem>> {
    @Override
    protected List<IItem> doInBackground(List<Order>... orders) {
      List<IItem> itemList = new ArrayList<>();
      long longId = 0;
      for (Order order : orders[0]) {
        for (Product product : order.getProducts()) {
          itemList.add(new OrderFastItem().withTitle(product.getLabel())
              .withTickets(product.getDownloadEBilletsUrls())
              .withButtonListener(MesDossiersFragment.this)
              .withOrderNumber(order.getOrderNumber())
              .withHeaderTitle(order.getOrderName(getContext()))
              .withHeaderDate(order.getDate())
              .withHeaderUrl(order.getUrl())
              .withIdentifier(longId));
          longId++;
        }
      }
      return itemList;
    }

    @Override
    protected void onPostExecute(List<IItem> items) {
      super.onPostExecute(items);

      // With an active query, the filter's source list is replaced and the query applied again so
      // new data stays filtered; without one the list is set directly.
      if (mSearchString != null) {
        ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).clear();
        ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).add(items);
        filter(mSearchString);
      } else {
        mItemAdapter.setNewList(items);
      }

      // Switches to DATA only when there are rows; an empty result leaves the current state
      // unchanged.
      if (mStatefulView.getState() != StatefulView.State.DATA && !items.isEmpty()) {
        mStatefulView.setState(StatefulView.State.DATA);
      }
    }
  }

  @Override
  public boolean withDivider() {
    return true;
  }

  ///////////
  // TOOLS //
  ///////////

  private void showNoConnectionLayout(boolean shouldShow) {
    // Hides search while the no-connection layout is shown. Passing false does not change the
    // stateful view; dataToItems sets the state afterwards.
    mShouldShowSearchIcon = !shouldShow;
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }

    if (shouldShow) {
      mStatefulView.setState(StatefulView.State.NO_CONNECTION);
    }
  }

  private void filter(final String query) {
    // Matching uses the lowercased query passed through removeDiacriticalMarks, while the
    // placeholder message keeps the raw query as typed.
    String filter = StringUtils.removeDiacriticalMarks(query.toLowerCase());
    String placeHolderMessage = getString(R.string.common_noResults) + " \"" + query + "\"";
    mSearchTextHolder.setText(placeHolderMessage);
    // Filtering completes asynchronously, and the callback receives the match count that decides
    // whether the no-results placeholder shows.
    mItemAdapter.getItemFilter().filter(filter, new Filter.FilterListener() {
      @Override
      public void onFilterComplete(int count) {
        showPlaceHolderIfNeeded(count, query);
      }
    });
  }

  /**
   * Resets each item's search string, clears the filter and forgets the query, so later rebuilds
   * set the list directly instead of filtering it.
   */
  private void clearSearch() {
    List<IItem> itemList = mItemAdapter.getAdapterItems();
    for (IItem item : itemList) {
      ((OrderFastItem) item).withSearchString("");
    }
    mItemAdapter.filter("");
    mSearchString = null;
  }

  private void showPlaceHolderIfNeeded(int searchResultSize, String query) {
    if (searchResultSize == 0) {
      mSearchPlaceHolder.setVisibility(View.VISIBLE);
    } else {
      mSearchPlaceHolder.setVisibility(View.GONE);
    }

    // An empty query clears the search entirely; headers are invalidated after every filter
    // because the visible rows changed.
    if (query.equals("")) {
      clearSearch();
    }
    mHeadersDecoration.invalidateHeaders();
  }

  // Returns true when the item matches neither its header title nor its title, so it gets filtered out
  private boolean isItemEligibleForFiltering(OrderFastItem orderFastItem, String filter) {
    // Both the treated titles and the filter are lowercased, so matching ignores case.
    return !orderFastItem.mHeaderTitleTreated.toLowerCase().contains(filter.toLowerCase())
        && !orderFastItem.mTitleTreated.toLowerCase().contains(filter.toLowerCase());
  }

  private void downloadFiles() {
    // Walks the live Realm results rather than the copy and starts one download per ticket URL on
    // every rebuild; each completion refreshes the whole adapter.
    for (Order order : mOrderResult) {
      for (Product product : order.getProducts()) {
        for (String url : product.getDownloadEBilletsUrls()) {
          if (getContext() != null) {
            TicketDownloadManager.download(getContext(), url, new TicketDownloadCallback() {
              @Override
              public void done() {
                mItemAdapter.notifyDataSetChanged();
              }
            });
          }
        }
      }
    }
  }

  @Override
  public String comingFrom() {
    return "coming.from.orders";
  }
}
