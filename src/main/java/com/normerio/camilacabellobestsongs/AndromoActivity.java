/*
 * Base for the app's screens. onCreate first asks the subclass for its layout through
 * setContentView(). When the subclass enables the toolbar, it finds the R.id.toolbar view,
 * installs it as the support action bar, shows the Up arrow if isParentReachable() says so, and
 * reports the toolbar's colour once the toolbar is laid out. The subclass names its parents
 * through getParentClassNamesArray, and parentClass resolves that list to a class, which both the
 * NavigationHelper test and the Up handling in onOptionsItemSelected use. Title updates go to the
 * action bar when there is one and to the window otherwise.
 */
package com.normerio.camilacabellobestsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar, and
 * navigates Up to the parent screen that the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent can be navigated to.
     */
    public static class NavigationHelper
    {
        /**
         * True under the "material" navigation style when the screen names a parent class other
         * than its own and that class exists.
         */
        public boolean isParentReachable(AndromoActivity activity, String style)
        {
            // Any other style name, including null, gives false, because the literal is the
            // receiver of equals.
            return "material".equals(style) && parentClass(activity) != null;
        }
    }

    private Toolbar toolbar;

    /**
     * The first parent class that is not the screen itself, null when there is none.
     */
    static Class<?> parentClass(AndromoActivity activity)
    {
        // Only the first name that differs from the screen's own class is tried. With names {Main,
        // Detail} on the Main screen, Detail is loaded. A name that cannot be loaded gives null,
        // and later names are not tried.
        String[] names = activity.getParentClassNamesArray();
        if(names != null) {
            for(String name : names) {
                if(name != null && !name.equals(activity.getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch(ClassNotFoundException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if(isToolbarEnabled()) {
            // A layout without an R.id.toolbar view leaves the field null and skips the whole
            // action bar setup.
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if(actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // The colours are known once the toolbar is laid out.
                toolbar.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posting defers this read to the toolbar's message queue. A background
                        // that is not a plain ColorDrawable, such as a gradient or an image,
                        // reports -1, and the text colour is always passed as -1.
                        Drawable background = toolbar.getBackground();
                        onToolbarSwatchReady(background instanceof ColorDrawable
                                ? ((ColorDrawable)background).getColor() : -1, -1);
                    }
                });
            }
        }
    }

    protected void setToolbarTitle(int resId)
    {
        // Without a support action bar, because the toolbar is disabled or absent, the title goes
        // to the window instead.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The end of a screen's onCreateOptionsMenu, after it inflated its items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        // inflater and detail are not used here; the result is the platform's default handling of
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the parent screen when it is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item is the Up arrow that onCreate enabled.
        if(item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = parentClass(this);
            // The named class must be an Activity to be started; otherwise the press falls through
            // to the default handling.
            if(parent != null && Activity.class.isAssignableFrom(parent)) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to a running parent instance and closes the
                // screens above it, instead of stacking a new copy. finish() then removes this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for loading ads after the screen is shown.
     */
    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the toolbar's background colour, -1 when it has none, and its text colour, -1
     * to derive it from the theme.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);
}
