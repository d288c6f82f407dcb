/*
 * Shows the connected user's account as a list of section cards built from a Realm user query,
 * followed by rows for editing info, legal pages, logout and the app version. refreshData shows
 * NO_CONNECTION when no user is connected; otherwise it opens the Realm query once, with a change
 * listener that calls dataToItems, and renders at once. dataToItems maps the query contents and
 * UserSyncManager's sync status to a StatefulView state, and calls updateList to rebuild the
 * adapter only when the sync is OK or FAILED. Pull to refresh and the error view's retry both run
 * executeSwipeToRefresh, which forces a user sync. Local broadcasts for sync updates and logout
 * re-run refreshData; they are registered in onCreate and unregistered in onDestroy, where the
 * Realm listener is also dropped.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.extensions.ActivityExtKt;
import com.landaza.generic.fastitem.AppVersionFastItem;
import com.landaza.generic.fastitem.UserFastItem;
import com.landaza.generic.fastitem.UserLegalFastItem;
import com.landaza.generic.fastitem.UserLogoutFastItem;
import com.landaza.generic.fastitem.UserModifiyInfoFastItem;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.manager.BaseSyncManager.SyncStatus;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.model.Data;
import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.ui.StatefulView.State;
import com.landaza.generic.utils.StringUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class MonCompteFragment extends RecyclerFragment implements StatefulView.StatefulViewListener {

    /**
     * Created once in onCreate and handed to every UserFastItem that updateList builds.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Live Realm query for the user. It stays null until refreshData runs while a user is
     * connected, and the logout confirmation resets it to null so that the next refreshData
     * reopens it and attaches a fresh listener.
     */
    private RealmResults<User> mUserResult;

    /**
     * Kept as fields so onDestroy can unregister the same instances that onCreate registered.
     */
    private BroadcastReceiver mSyncStatusReceiver;
    private BroadcastReceiver mConnectionReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(getContext());

        // Any USER_SYNC_UPDATE broadcast re-evaluates the screen, so a status change such as
        // IN_PROGRESS to FAILED reaches the view even when the stored user does not change.
        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refreshData dereferences mStatefulView, so a logout broadcast is ignored while
                // that view is null.
                if(mStatefulView != null) {
                    refreshData();
                }
            }
        };
        // Registration needs a context; when it is null here, no receivers are registered, and
        // onDestroy makes the same check before unregistering.
        if(getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncStatusReceiver, new IntentFilter(UserSyncManager.USER_SYNC_UPDATE));
            // This action is the one the logout dialog broadcasts, so a logout from this screen
            // also reaches this receiver.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver, new IntentFilter("User.logged.out"));
        }
    }

    @Override
    public void onDestroy() {
        if(getContext() != null) {
            if(mSyncStatusReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
                mSyncStatusReceiver = null;
            }
            if(mConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }
        // Stops the Realm listener from calling dataToItems once the fragment is gone.
        if(mUserResult != null) {
            mUserResult.removeAllChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Routes the stateful view's connection button to onConnectionBtnClick.
        mStatefulView.setListener(this);
    }

    @Override
    @NonNull
    public String getTitle() {
        if (LandaZa.getInstance().getResources() != null) {
            // TextUtils.isEmpty on this non-empty literal is false, so the fixed title is returned
            // whenever the app resources exist.
            return !TextUtils.isEmpty("Mon Compte") ? "Mon Compte" : LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myAccount);
        } else {
            // Falls back to an empty title when the application has no resources.
            return "";
        }
    }

    @Override
    public void refreshData() {
        // A detached fragment has no context, and both branches below need one.
        if (getContext() == null) return;

        if (!ConnectionManager.isUserConnected(getContext())) {
            mStatefulView.setState(State.NO_CONNECTION);
        } else {
            // The listener is attached only when the query is first opened, so repeated refreshes
            // do not stack listeners on the same results.
            if(mUserResult == null) {
                mUserResult = RealmManager.getUser();
                mUserResult.addChangeListener(new RealmChangeListener<RealmResults<User>>() {
                    @Override
                    public void onChange(@NonNull RealmResults<User> element) {
                        dataToItems();
                    }
                });
            }
            // Renders the current contents right away instead of waiting for a change
            // notification.
            dataToItems();
        }
    }

    @Override
    protected void initStatefulView() {
        super.initStatefulView();
        // Retry on the error view syncs again, as pull to refresh does.
        mStatefulView.getErrorView().setRetryClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                executeSwipeToRefresh();
            }
        });
    }

    @Override
    protected void initSwipeRefresh() {
        // Pull to refresh takes the same sync path as the error view's retry button.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                executeSwipeToRefresh();
            }
        });
    }

    /**
     * Forces a user sync; the callback's updateUI handles the result after the sync.
     */
    private void executeSwipeToRefresh() {
        UserSyncManager.getInstance().synchronize(getActivity(), true, new SyncCallback() {
            @Override
            public void updateUI() {
                // The sync can finish after the fragment is detached, and the code below needs its
                // activity and views.
                if(!isAdded()) return;

                if(UserSyncManager.getInstance().getSyncStatus() == SyncStatus.FAILED) {
                    // A failure only raises the no-internet dialog while data is already on
                    // screen; with no data, dataToItems shows the ERROR state instead.
                    if(mStatefulView.getState() == State.DATA) {
                        if(getActivity() != null) {
                            // The first action turns the spinner back on and starts the sync
                            // again; the second switches to the orders tab.
                            ActivityExtKt.showNoInternetError(getActivity(), new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                    executeSwipeToRefresh();
                                    return null;
                                }
                            }, new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    switchToMyOrdersTab();
                                    return null;
                                }
                            }, false, true);
                        }
                    }
                }
                // Runs whatever the result, so the pull spinner always stops after a sync.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Chooses what to show from the query contents, the connection and the sync status. For
     * example, with empty results, a connected user and IN_PROGRESS, LOADING is shown, unless the
     * swipe spinner already shows progress, in which case the state is left as is. Non-empty
     * results during IN_PROGRESS leave the current list untouched until the sync ends with OK or
     * FAILED.
     */
    @Override
    public void dataToItems() {
        if (getContext() == null) return;

        if (mUserResult == null || mUserResult.isEmpty()) {
            if (ConnectionManager.isUserConnected(getContext())) {
                if (UserSyncManager.getInstance().getSyncStatus() == SyncStatus.OK) {
                    mStatefulView.setState(State.EMPTY);
                } else if (UserSyncManager.getInstance().getSyncStatus() == SyncStatus.FAILED) {
                    mStatefulView.setState(State.ERROR);
                } else if (UserSyncManager.getInstance().getSyncStatus() == SyncStatus.IN_PROGRESS) {
                    if(!mSwipeRefreshLayout.isRefreshing()) {
                        mStatefulView.setState(State.LOADING);
                    }
                }
            } else {
                // With no connected user and no stored data, a finished sync still builds the
                // list, which then holds only the fixed rows.
                if (UserSyncManager.getInstance().getSyncStatus() == SyncStatus.OK ||
                    UserSyncManager.getInstance().getSyncStatus() == SyncStatus.FAILED) {
                    updateList();
                }
            }
        } else {
            if (UserSyncManager.getInstance().getSyncStatus() == SyncStatus.OK ||
                UserSyncManager.getInstance().getSyncStatus() == SyncStatus.FAILED) {
                updateList();
            }
        }
    }

    /**
     * Builds the items in order: up to five user sections, then the modify, legal, logout and
     * version rows. Identifiers grow only when an item is added, so they stay consecutive. If the
     * profile and company sections are empty, contact info gets 0, family 1, contact-me 2, modify
     * 3, legal 4, logout 5 and version 6.
     */
    private void updateList() {
        // Raw list, because it mixes several FastItem types.
        List items = new ArrayList<>();
        int identifier = 0;

        if (mUserResult != null && !mUserResult.isEmpty()) {
            // Only the first user in the query is displayed.
            User user = mUserResult.first();
            if (user != null) {
                List<Data> myProfileData = new ArrayList<>();
                myProfileData.add(new Data(user.getCivilityFirstNameAndLastName()));
                myProfileData.add(new Data(user.getBirthdateString(getContext())));
                // A section is added only when at least one of its entries has non-empty text.
                if (!isSectionEmpty(myProfileData)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myProfile)).withData(myProfileData).withIdentifier(identifier));
                    identifier++;
                }

                List<Data> contactInfoData = new ArrayList<>();
                contactInfoData.add(new Data(user.getAddresses()));
                contactInfoData.add(new Data(user.getCityAndZip()));

                if (!isSectionEmpty(contactInfoData)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_contactInformation)).withData(contactInfoData).withIdentifier(identifier));
                    identifier++;
                }

                List<Data> myCompanyData = new ArrayList<>();
                myCompanyData.add(new Data(user.getStatut()));
                myCompanyData.add(new Data(user.getSite()));
                myCompanyData.add(new Data(user.getService()));

                if (!isSectionEmpty(myCompanyData)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myCompany)).withData(myCompanyData).withIdentifier(identifier));
                    identifier++;
                }

                List<Data> myFamilyData = new ArrayList<>();
                myFamilyData.add(new Data(user.getSituation()));
                myFamilyData.add(new Data(user.getRighString(getContext())));
                myFamilyData.add(new Data(user.getChildString(getContext())));

                if (!isSectionEmpty(myFamilyData)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myFamilly)).withData(myFamilyData).withIdentifier(identifier));
                    identifier++;
                }

                List<Data> contactMeData = new ArrayList<>();
                // Each contact row pairs a label string with a value from the user.
                contactMeData.add(new Data(getString(R.string.user_workPhone_title), user.getWorkPhone()));
                contactMeData.add(new Data(getString(R.string.user_personalPhone_title), user.getPersonalPhone()));
                contactMeData.add(new Data(getString(R.string.user_cellPhone_title), user.getMobilePhone()));
                contactMeData.add(new Data(getString(R.string.user_workEmail_title), user.getWorkEmail()));
                contactMeData.add(new Data(getString(R.string.user_personalEmail_title), user.getPersonalEmail()));

                if (!isSectionEmpty(contactMeData)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_contactMe)).withData(contactMeData).withIdentifier(identifier));
                    identifier++;
                }
            }
        }

        items.add(new UserModifiyInfoFastItem().withOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resolves the "accountCreationUrl" key, logs the event, then opens the page with
                // an empty title; if lookup fails, a bottom error is shown anchored to the clicked
                // view.
                DnsManager.getInstance().findUrlFromDns(getContext(), "accountCreationUrl", new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        EventLogManager.INSTANCE.logWorkCouncilWebsite(url);
                        openWebView("", url, false);
                    }

                    @Override
                    public void onError(String msg) {
                        showBottomError(view);
                    }
                });
            }
        }).withIdentifier(identifier));
        identifier++;


        items.add(new UserLegalFastItem().withPrivacyClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DnsManager.getInstance().findUrlFromDns(getContext(), "serverUrl", new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        // The page URL is the resolved server URL joined to the path string with
                        // no separator added, so the path resource must carry any leading slash.
                        openWebView(getString(R.string.my_account_privacy_policy_row), url + getString(R.string.my_account_privacy_policy_path), false);
                    }

                    @Override
                    public void onError(String msg) {
                        showBottomError(view);
                    }
                });
            }
        }).withTermsClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DnsManager.getInstance().findUrlFromDns(getContext(), "serverUrl", new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        // Same join as the privacy link, using the terms path and title.
                        openWebView(getString(R.string.my_account_terms_and_condition_row), url + getString(R.string.my_account_terms_and_condition_path), false);
                    }

                    @Override
                    public void onError(String msg) {
                        showBottomError(view);
                    }
                });
            }
        }).withIdentifier(identifier));
        identifier++;

        // Passes the logout field, which asks for confirmation before logging out.
        items.add(new UserLogoutFastItem().withLogout(logout).withIdentifier(identifier));
        identifier++;

        // The version row is last, so the identifier is not advanced after it.
        items.add(new AppVersionFastItem().withIdentifier(identifier));

        // Replaces the whole adapter list on every rebuild.
        mItemAdapter.setNewList(items);

        // Moves to DATA only when another state is showing, which avoids setting the same state
        // again.
        if (mStatefulView.getState() != State.DATA) {
            mStatefulView.setState(State.DATA);
        }
    }

    @Override
    public void onConnectionBtnClick() {
        // Asks the host to start login; nothing happens when no listener is attached.
        if (mListener != null) mListener.callLoginForResult(3, null);
    }

    /**
     * Returns true when every entry's text is empty per StringUtils.isEmpty, and also for an empty
     * list. After the first non-empty text the loop runs on, but the result stays false.
     */
    private boolean isSectionEmpty(List<Data> section) {
        boolean isEmpty = true;

        for (Data item: section) {
            if (isEmpty && !StringUtils.isEmpty(item.getText())) {
                isEmpty = false;
            }
        }

        return isEmpty;
    }


    /**
     * Field holding the logout click handler, given to the logout row in updateList.
     */
    private OnClickListener logout = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if(getContext() == null) return;
            // Confirmation dialog; only the positive action logs out, and cancel just closes it.
            new MaterialDialog.Builder(getContext())
                    .title(R.string.myProfile_logout_title)
                    .content(R.string.myProfile_logout_message)
                    .positiveText(R.string.myProfile_logout_confirmation)
                    .positiveColorRes(android.R.color.holo_red_light)
                    .negativeText(R.string.common_cancel)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Detaches and drops the query before logout, so no change
                            // notification rebuilds the list afterward, and the next refreshData
                            // opens a new query.
                            if(mUserResult != null) {
                                mUserResult.removeAllChangeListeners();
                                mUserResult = null;
                            }
                            mItemAdapter.clear();

                            // When a connection is mandatory, logOut handles the exit. Otherwise
                            // the user is logged out without the login page and the
                            // "User.logged.out" broadcast makes this fragment's receiver run
                            // refreshData.
                            if (ConnectionManager.isConnectionMandatory(getActivity())) {
                                ConnectionManager.logOut(getActivity());
                            } else {
                                ConnectionManager.logOutWithoutShowingLoginPage(getActivity());
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("User.logged.out"));
                            }
                        }
                    }).show();
        }
    };

    /**
     * Constant answer to RecyclerFragment's hook: this screen turns off the timer refresh.
     */
    @Override
    public boolean needTimerRefresh() {
        return false;
    }

    /**
     * Image used as this screen's placeholder.
     */
    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_mon_compte_new;
    }

    /**
     * Constant answer: this screen does not retrieve the connection manager.
     */
    @Override
    public boolean needRetrieveConnectionManager() {
        return false;
    }

    /**
     * Constant answer: list items are drawn with dividers.
     */
    @Override
    public boolean withDivider() {
        return true;
    }

    /**
     * Fixed tag naming this screen as the origin.
     */
    @Override
    public String comingFrom() {
        return "coming.from.account";
    }
}
