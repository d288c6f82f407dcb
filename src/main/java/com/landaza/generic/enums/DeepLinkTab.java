package com.landaza.generic.enums;

/**
 * Tabs that a deep link can open, by the value of its "extra.tab" extra.
 */
public enum DeepLinkTab {
    NEWS("news"),
    MY_CE("my_ce"),
    SHOP("shop"),
    MY_FILES("my_files"),
    MY_PROFILE("my_profile");

    private final String tabName;

    DeepLinkTab(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }
}
