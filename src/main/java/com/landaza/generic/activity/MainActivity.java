/*
 * Runs the app's main screen: a bottom tab bar, and one container that holds one fragment per tab.
 * Two build flags pick which tab layout is loaded. Each tab's fragment is created on first use,
 * found again by its tag, and switched in by hiding the old one and showing the new one. The club
 * tab is intercepted: it opens a web page, and goes through login first when no user is connected.
 * At creation, a bundle nested in the launching intent can pick a tab and open a URL. Login
 * results come back through onActivityResult: code 4 leads to the club page and code 5 to a web
 * view.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.landaza.generic.enums.DeepLinkTab;
import com.landaza.generic.extensions.ActivityExtKt;
import com.landaza.generic.fragment.ActuFragment;
import com.landaza.generic.fragment.BaseFragment;
import com.landaza.generic.fragment.MesDossiersFragment;
import com.landaza.generic.fragment.MonCeFragment;
import com.landaza.generic.fragment.MonCompteFragment;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;
import com.roughike.bottombar.TabSelectionInterceptor;

/**
 * Fragments receive this activity through setListener, so they can ask it to start a login or to
 * jump to the orders tab.
 */
public class MainActivity extends BaseActivity implements FragmentListener {

    /**
     * These tags let an existing fragment be found again in the FragmentManager, so each tab's
     * fragment is created once and reused on later taps.
     */
    private static final String ACTU_TAG = "ActuTag";
    private static final String MESDOSSIERS_TAG = "MesDossiersTag";
    private static final String MONCE_TAG = "MonCeTag";
    private static final String MONCOMPTE_TAG = "MonCompteTag";

    private BottomBar bottomBar;
    private FragmentManager mFragmentManager;
    /**
     * The fragment now on screen. It is null until the first tab selection, which tells
     * showFragment there is nothing to hide yet.
     */
    private BaseFragment activeFragment;
    /**
     * Both flags are copied from BuildConfig in onCreate. They choose the tab layout and the
     * position of the orders tab.
     */
    private boolean supportMyClub;
    private boolean supportMyOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        supportMyClub = BuildConfig.SUPPORT_MEY_CLUB;
        supportMyOrder = BuildConfig.SUPPORT_MY_ORDER;

        mFragmentManager = getSupportFragmentManager();
        // initBottomBar must run before updateFromNotification, because that method looks up tabs
        // on bottomBar and clicks them.
        initBottomBar();
        updateFromNotification();
    }

    @Override
    protected void onResume() {
        // This runs on every resume, not only at creation, so user and order data are refreshed
        // each time the screen returns. Nothing is synced while no user is connected.
        super.onResume();

        // Check si la version de l'app est compatible
        checkAppVersion();

        // Synchronisation de l'utilisateur et des orders pour la page MesDossier
        if (ConnectionManager.isUserConnected(this)) {
            UserSyncManager.getInstance().synchronize(this, false, null);
            if (BuildConfig.SUPPORT_MY_ORDER) {
                OrderSyncManager.getInstance().synchronize(this, false, null);
            }
        }
    }

    /**
     * Uses hide and show rather than replace, so every tab fragment stays added and keeps its
     * state. Only the previous active fragment is hidden. When activeFragment is null, the new
     * fragment is only shown.
     */
    public void showFragment(BaseFragment baseFragment) {
        // Hide currently active fragment
        if (activeFragment != null) {
            mFragmentManager.beginTransaction()
                    .hide(activeFragment)
                    .show(baseFragment)
                    .commit();
        } else
            mFragmentManager.beginTransaction()
                    .show(baseFragment)
                    .commit();

        // Set new active fragment
        activeFragment = baseFragment;

        // Set Title of the fragment
        setTitle(baseFragment.getTitle());

        // For the news fragment, the title from getTitle is overwritten by a string resource.
        if (baseFragment instanceof ActuFragment) {
            setTitle(R.string.tabBar_title_news);
        }

        // Tabs are top-level screens, so the up arrow is always turned off here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Starts LoginActivity marked as a mid-app login. Optional extras travel under "ExtraBundle",
     * the same key onActivityResult reads from the result, so a target URL can survive the login
     * round trip.
     */
    @Override
    public void callLoginForResult(int requestCode, Bundle extras) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LoginInTheMiddleOfTheApp", "LoginInTheMiddleOfTheApp");
        if (extras != null)
            intent.putExtra("ExtraBundle", extras);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void switchToMyOrdersTab() {
        // The orders tab's index depends on the loaded layout: 3 when both flags are set,
        // otherwise 2. These indexes must match the xml tab layouts.
        if (bottomBar != null) {
            if (supportMyClub && supportMyOrder) {
                bottomBar.selectTabAtPosition(3);
            } else {
                bottomBar.selectTabAtPosition(2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 4 is the club login. On success it opens the club page, passing the deep-link URL
        // from "extra.url" when the result carries the bundle, otherwise null. Code 5 opens the
        // returned URL with the token appended; without the bundle it does nothing. Results that
        // are not RESULT_OK are ignored for both codes.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("ExtraBundle")) {
                    Bundle extras = data.getBundleExtra("ExtraBundle");
                    String url = extras.getString("extra.url");
                    goToMyClub(url);
                } else {
                    goToMyClub(null);
                }
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("ExtraBundle")) {
                    Bundle extras = data.getBundleExtra("ExtraBundle");
                    String url = extras.getString("extra.url");
                    openWebView(url, false);
                }
            }

        }
    }

    private void initBottomBar() {
        bottomBar = findViewById(R.id.bottom_bar);
        // There are four layouts, one for each combination of the two flags. Titles are then set
        // in code and replace the ones from the xml.
        if (supportMyClub && supportMyOrder) {
            bottomBar.setItems(R.xml.bottombar_tabs_full);
        } else if (supportMyClub) {
            bottomBar.setItems(R.xml.bottombar_tabs_club);
        } else if (supportMyOrder) {
            bottomBar.setItems(R.xml.bottombar_tabs_order);
        } else {
            bottomBar.setItems(R.xml.bottombar_tabs_none);
        }

        updateBottomBarTitlesIfNeeded();
        // Every case follows the same steps: look up the fragment by tag, create it and register
        // this activity as its listener if it is absent, add it under that tag, then show it and
        // log the tap. The add and the show are separate commits, and they run in the order they
        // were committed.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                BaseFragment baseFragment;
                switch (tabId) {
                    case R.id.tab_actualité:
                        baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(ACTU_TAG);

                        if (baseFragment == null) {
                            baseFragment = new ActuFragment();
                            baseFragment.setListener(MainActivity.this);

                            mFragmentManager.beginTransaction()
                                    .add(R.id.fragment_container, baseFragment, ACTU_TAG)
                                    .commit();
                        } else
                            baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(ACTU_TAG);

                        showFragment(baseFragment);
                        EventLogManager.INSTANCE.logNewsTabTap();

                        break;
                    case R.id.tab_mes_dossiers:
                        baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MESDOSSIERS_TAG);

                        if (baseFragment == null) {
                            baseFragment = new MesDossiersFragment();
                            baseFragment.setListener(MainActivity.this);

                            mFragmentManager.beginTransaction()
                                    .add(R.id.fragment_container, baseFragment, MESDOSSIERS_TAG)
                                    .commit();
                        } else
                            baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MESDOSSIERS_TAG);

                        showFragment(baseFragment);
                        EventLogManager.INSTANCE.logOrdersTabTap();

                        break;
                    case R.id.tab_mon_ce:
                        baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MONCE_TAG);

                        if (baseFragment == null) {
                            baseFragment = new MonCeFragment();
                            baseFragment.setListener(MainActivity.this);

                            mFragmentManager.beginTransaction()
                                    .add(R.id.fragment_container, baseFragment, MONCE_TAG)
                                    .commit();
                        } else
                            baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MONCE_TAG);

                        showFragment(baseFragment);
                        EventLogManager.INSTANCE.logActivitiesTabTap();

                        break;
                    case R.id.tab_mon_compte:
                        baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MONCOMPTE_TAG);

                        if (baseFragment == null) {
                            baseFragment = new MonCompteFragment();
                            baseFragment.setListener(MainActivity.this);

                            mFragmentManager.beginTransaction()
                                    .add(R.id.fragment_container, baseFragment, MONCOMPTE_TAG)
                                    .commit();
                        } else
                            baseFragment = (BaseFragment) mFragmentManager.findFragmentByTag(MONCOMPTE_TAG);

                        showFragment(baseFragment);
                        EventLogManager.INSTANCE.logAccountTabTap();

                        break;
                    // The club tab never reaches this switch, because the interceptor returns true
                    // for it.
                    default:
                        break;
                }
            }
        });

        // Returning true keeps the previous tab selected, so the club tab acts as a button. A
        // connected user goes straight to the club page. Otherwise login starts with code 4, and
        // onActivityResult opens the club page afterwards.
        bottomBar.setTabSelectionInterceptor(new TabSelectionInterceptor() {
            @Override
            public boolean shouldInterceptTabSelection(@IdRes int oldTabId, @IdRes int newTabId) {

                if (newTabId == R.id.tab_myclub) {
                    if (ConnectionManager.isUserConnected(MainActivity.this))
                        goToMyClub(null);
                    else
                        callLoginForResult(4, null);

                    // We intercept the click on tab myClub
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Each tab is null-checked because not every layout contains every tab. Tabs absent from the
     * loaded layout are skipped.
     */
    private void updateBottomBarTitlesIfNeeded() {

        BottomBarTab tabActu = bottomBar.getTabWithId(R.id.tab_actualité);
        BottomBarTab tabMonCe = bottomBar.getTabWithId(R.id.tab_mon_ce);
        BottomBarTab tabMyClub = bottomBar.getTabWithId(R.id.tab_myclub);
        BottomBarTab tabMesDossiers = bottomBar.getTabWithId(R.id.tab_mes_dossiers);
        BottomBarTab tabMonCompte = bottomBar.getTabWithId(R.id.tab_mon_compte);

        String stringActuTab = "À la une";
        String stringMonCEPage = "Vos infos";
        String stringMonCompte = "Mon Compte";
        String stringMesDossiers = "Mes Dossiers";
        String stringMyClubPage = "Avantages";


        if (!TextUtils.isEmpty(stringActuTab) && tabActu != null) {
            tabActu.setTitle(stringActuTab);
        }

        if (!TextUtils.isEmpty(stringMonCEPage) && tabMonCe != null) {
            tabMonCe.setTitle(stringMonCEPage);
        }

        if (!TextUtils.isEmpty(stringMyClubPage) && tabMyClub != null) {
            tabMyClub.setTitle(stringMyClubPage);
        }

        if (!TextUtils.isEmpty(stringMesDossiers) && tabMesDossiers != null) {
            tabMesDossiers.setTitle(stringMesDossiers);
        }

        if (!TextUtils.isEmpty(stringMonCompte) && tabMonCompte != null) {
            tabMonCompte.setTitle(stringMonCompte);
        }
    }

    /**
     * Logs the tap, then asks DnsManager for the URL stored under "meyclubUrl"; the web view
     * starts only once the callback runs. For a found URL B and token T, the token URL is
     * B?token=encode(T)&info=applicationCe. The raw B is passed alongside it. The deep-link URL is
     * added under "DeepLinkExtraUrl" only when it is not null.
     */
    private void goToMyClub(String url) {
        EventLogManager.INSTANCE.logBenefitsTabTap();
        DnsManager.getInstance().findUrlFromDns(this, "meyclubUrl", new GetUrlCallback() {
            @Override
            public void onUrlFound(String urlFound) {
                String urlWithToken = urlFound + "?token=" + Uri.encode(ConnectionManager.getToken(MainActivity.this)) + "&info=applicationCe";
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("OpenWebViewTitleIntent", "");
                intent.putExtra("OpenWebViewUrlRawIntent", urlFound);
                intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
                intent.putExtra("OpenWebViewWithNextAndPreviousIntent", true);
                intent.putExtra("OpenWebiewWithComingFromIntent", "coming.from.benefits");
                if (url != null) {
                    intent.putExtra("DeepLinkExtraUrl", url);
                }
                startActivity(intent);
            }

            @Override
            public void onError(String errorMessage) {
                // When no URL can be found, an error is shown and no web view is opened.
                ActivityExtKt.showSimpleError(MainActivity.this, errorMessage);
            }
        });
    }

    /**
     * Reads only from the "ExtraBundleFromLogin" bundle nested in the launching intent. Without
     * that bundle both extras are null and nothing happens. A tab is selected first by clicking
     * it, then the URL extra is handled.
     */
    private void updateFromNotification() {
        BottomBarTab tabActu = bottomBar.getTabWithId(R.id.tab_actualité);
        BottomBarTab tabMonCe = bottomBar.getTabWithId(R.id.tab_mon_ce);
        BottomBarTab tabMyClub = bottomBar.getTabWithId(R.id.tab_myclub);
        BottomBarTab tabMesDossiers = bottomBar.getTabWithId(R.id.tab_mes_dossiers);
        BottomBarTab tabMonCompte = bottomBar.getTabWithId(R.id.tab_mon_compte);
        Intent intent = getIntent();

        if (intent != null) {
            String extraTab = getExtraStringFromBundle("extra.tab");
            if (extraTab != null) {
                // A tab name that is not recognised maps to NEWS, which falls to the default
                // branch and selects the news tab.
                switch (fromString(extraTab)) {
                    case MY_CE:
                        if (tabMonCe != null) {
                            tabMonCe.performClick();
                        }
                        break;
                    case SHOP:
                        // When the shop-page flag is set, the club tab is not clicked. The club
                        // page then opens once, through deepLinkShopPage with its URL, instead of
                        // also through the tab interceptor without one.
                        if (tabMyClub != null &&
                                !bundleContainsExtra("extra.is.shop.page")) {
                            tabMyClub.performClick();
                        }
                        break;
                    case MY_FILES:
                        if (tabMesDossiers != null) {
                            tabMesDossiers.performClick();
                        }
                        break;
                    case MY_PROFILE:
                        if (tabMonCompte != null) {
                            tabMonCompte.performClick();
                        }
                        break;
                    default:
                        if (tabActu != null) {
                            tabActu.performClick();
                        }
                        break;
                }
            }

            // The three flags are checked in order: app page, shop page, external link. Only the
            // first one present acts. If none is present, the URL is ignored.
            String extraUrl = getExtraStringFromBundle("extra.url");
            if (extraUrl != null) {
                //open webview on the page from url extra
                if (bundleContainsExtra("extra.is.app.page")) {
                    openWebView(extraUrl, false);
                } else if (bundleContainsExtra("extra.is.shop.page")) {
                    deepLinkShopPage(extraUrl);
                } else if (bundleContainsExtra("extra.is.external.link")) {
                    // An external link first selects the news tab, then opens the URL unchanged,
                    // without the token.
                    if (tabActu != null)
                        tabActu.performClick();
                    openWebView(extraUrl, true);
                }
            }
        }
    }

    private void deepLinkShopPage(String deeplinkUrl) {
        // Does nothing when the club feature is off. Otherwise a connected user goes straight to
        // the page. Anyone else logs in with code 4, and the URL travels under "extra.url", the
        // key onActivityResult reads back.
        if (supportMyClub) {
            if (ConnectionManager.isUserConnected(this)) {
                //if user connected, we open webview directly on the page
                goToMyClub(deeplinkUrl);
            } else { //the user need to log for access
                Bundle bundle = new Bundle();
                bundle.putString("extra.url", deeplinkUrl);
                callLoginForResult(4, bundle);
            }
        }
    }

    /**
     * Returns false when the nested bundle is missing, so callers treat a launch without it as
     * having no deep link.
     */
    private boolean bundleContainsExtra(String extra) {
        if (getIntent().hasExtra("ExtraBundleFromLogin")) {
            Bundle bundle = getIntent().getBundleExtra("ExtraBundleFromLogin");
            return bundle.containsKey(extra);
        }
        return false;
    }

    /**
     * Returns null when the nested bundle or the key is absent. updateFromNotification then skips
     * that branch.
     */
    private String getExtraStringFromBundle(String extra) {
        if (getIntent().hasExtra("ExtraBundleFromLogin")) {
            Bundle bundle = getIntent().getBundleExtra("ExtraBundleFromLogin");
            return bundle.getString(extra);
        }
        return null;
    }

    /**
     * A linear, exact, case-sensitive match on each DeepLinkTab's tab name. A name with no match
     * falls back to NEWS.
     */
    private DeepLinkTab fromString(String tabName) {
        for (DeepLinkTab tab : DeepLinkTab.values()) {
            if (tab.getTabName().equals(tabName)) {
                return tab;
            }
        }
        return DeepLinkTab.NEWS;
    }

    /**
     * Internal URLs get the token and the info parameter appended. "&" is used when the URL
     * already has a query. For example, "page?id=3" becomes
     * "page?id=3&token=T&info=applicationCe", and "page" becomes
     * "page?token=T&info=applicationCe". External links are passed through unchanged. Every launch
     * from here carries the origin value "Notification".
     */
    public void openWebView(String url, boolean isWebviewExternalLink) {
        String urlWithToken;
        if (isWebviewExternalLink) {
            urlWithToken = url;
        } else {
            if (url.contains("?")) {
                urlWithToken = url + "&token=" + ConnectionManager.getToken(this) + "&info=applicationCe";
            } else {
                urlWithToken = url + "?token=" + ConnectionManager.getToken(this) + "&info=applicationCe";
            }
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("OpenWebViewTitleIntent", "");
        intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
        intent.putExtra("OpenWebViewUrlRawIntent", url);
        intent.putExtra("OpenWebiewWithComingFromIntent", "Notification");
        startActivity(intent);
    }
}
