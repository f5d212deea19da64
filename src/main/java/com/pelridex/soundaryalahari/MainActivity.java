/*
 * The launcher activity keeps DashboardActivity's behaviour but turns ads on and keeps the action
 * bar visible.
 */
package com.pelridex.soundaryalahari;

/**
 * The launcher: the dashboard with its action bar and ads.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }
}
