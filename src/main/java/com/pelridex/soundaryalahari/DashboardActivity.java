/*
 * Gives dashboard screens their shared setup: on creation it either hides the action bar or finds
 * this screen's section by matching its class name against getSectionClassNames(), then shows a
 * content ad if the subclass allows it and tells AdHelper a screen was shown. The options menu
 * combines a menu resource with a share item, and a selection goes to the share intent, then
 * MenuActions, then the superclass.
 */
package com.pelridex.soundaryalahari;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView backgroundImage;

    /**
     * Stays -1 when the action bar is hidden or no section name matches.
     */
    int sectionIndex = -1;
    
    protected abstract boolean shouldShowAds();
    protected abstract boolean shouldHideActionBar();
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        if (this.shouldHideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if (this.sectionIndex == -1) {
            // A section "Foo" matches when this class is named getPackageName() + ".Foo"; the
            // first match wins.
            final String[] sections = getSectionClassNames();
            // Determine section from class name
            final String sectionClassName = this.getClass().getName();
            final String rootPrefix = getPackageName() + ".";
            int matchingClass = -1;
            for (int x=0, numSections=sections.length; x<numSections; x++) {
                if (sectionClassName.equals(rootPrefix + sections[x])) {
                    matchingClass = x;
                    break;
                }
            }
            this.sectionIndex = matchingClass;
        }
        
        // Show the content ad
        if (this.shouldShowAds()) {
            AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
        }
        
        // Called on every creation, whether or not ads are shown.
        AdHelper.onScreenShown();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        
        // Added in code after inflation so it appears with the inflated items, in the action bar
        // when there is room.
        MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(ShareIntents.createShareIntent(this));
                return true;
            default:
                // Ids other than share go to MenuActions first; only unhandled ones reach the
                // superclass.
                if (MenuActions.handleMenuItem(this, item)) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }    

}
