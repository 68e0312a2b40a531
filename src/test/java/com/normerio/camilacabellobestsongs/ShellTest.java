/*
 * Robolectric tests of what each screen shows and does on its own. They cover which activities the
 * launcher entries start, titles and rows, the controls' theme colours, Up navigation to the
 * parent screen, and AspectRatioImageView's measuring of a 200x100 drawable. They also check what
 * survives saving and rebuilding a screen. A Host is made before each screen is built and run
 * after it, so queued work settles before the views are read. The private helpers lay out the
 * RecyclerView to read rows or build a row's context menu, and build measure specs.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app shell: the launcher entries, the toolbar and Up navigation of AndromoActivity, the
 * themed music controls, recreation of a screen, and AspectRatioImageView's measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
    @Test
    public void launcherOpensFirstScreenWithTitleTracksAndThemedControls()
    {
        Host host = new Host();
        // The package's launch intent must name the first screen, Audio594968.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio594968.class.getName(), launch.getComponent().getClassName());
        Audio594968 a = Robolectric.buildActivity(Audio594968.class, launch).setup().get();
        host.run();

        assertEquals(a.getString(R.string.Audio594968_activity_title), a.getSupportActionBar().getTitle().toString());
        // Rows come out in the order of the screen's track title array.
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio594968_track_titles)), rowTitles(a));
        // Nothing has played yet, so the title line shows no_track and both times read 0:00.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        // The controls take the toolbar's colour behind the toolbar theme's (white) text colour.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((android.widget.ImageView)a.findViewById(R.id.play)).getColorFilter());
        // The controls' bar takes colorPrimary as a plain ColorDrawable.
        assertEquals(a.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable)a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void secondLauncherEntryOpensSecondScreenWithItsTracks() throws Exception
    {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent entry = null;
        // Scans every launcher entry of the package and keeps the one naming Audio594997. If none
        // does, entry stays null and the test fails at the next line.
        for(ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if(info.activityInfo.name.equals(Audio594997.class.getName())) {
                entry = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // The class is loaded from the resolved component, so the test also proves that the
        // manifest entry names a real Activity subclass.
        Activity a = Robolectric.buildActivity(Class.forName(entry.getComponent().getClassName())
                .asSubclass(Activity.class), entry).setup().get();
        host.run();

        assertEquals(a.getString(R.string.Audio594997_activity_title), ((Audio594997)a).getSupportActionBar().getTitle().toString());
        List<String> titles = rowTitles(a);
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio594997_track_titles)), titles);
        // The second screen's list includes its remote track.
        assertTrue(titles.contains("Track 3 (remote)"));
    }

    /** Up is offered and goes to the parent that activity_000_classes names, never to the screen itself. */
    @Test
    public void upGoesToTheNamedParentOnly()
    {
        new Host();
        Audio594997 second = Robolectric.buildActivity(Audio594997.class).setup().get();
        assertTrue(second.isParentReachable());
        assertTrue((second.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home is handled on the second screen: it starts Audio594968 and finishes itself.
        assertTrue(second.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio594968.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());

        Audio594968 first = Robolectric.buildActivity(Audio594968.class).setup().get();
        // The first screen has no reachable parent, so Home is not shown, not handled, starts
        // nothing and leaves the screen open.
        assertFalse(first.isParentReachable());
        assertEquals(0, first.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(first.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());
    }

    /** Width, height or both follow a 200x100 drawable inside the measure specs. */
    @Test
    public void aspectRatioImageViewMatchesWidthHeightOrBoth()
    {
        // Width exactly 300 fixes the width, so the height follows the 2:1 drawable: 300 × 100 /
        // 200 = 150.
        assertEquals("300x150", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width")), exactly(300), exactly(1000)));
        // Height exactly 50 fixes the height, so the width is 50 × 200 / 100 = 100.
        assertEquals("100x50", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "height")), exactly(1000), exactly(50)));
        // With both matched inside at most 600x600, the width takes 600 and the height 300, which
        // still fits.
        assertEquals("600x300", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")), atMost(600), atMost(600)));
    }

    /**
     * An ancestor's fixed size times widthRatio caps the fit; an id that names no ancestor of a
     * view in a window caps nothing.
     */
    @Test
    public void aspectRatioImageViewFitsInsideAnAncestorTimesItsRatio()
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(host);
        // The ancestor's fixed 600 comes from its layout params, not a measured size.
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
        FrameLayout parent = new FrameLayout(host);
        ancestor.addView(parent);
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.relativeTo, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5"));
        parent.addView(view);
        // 600 × widthRatio 0.5 caps the width at 300, so the height is 150 even though the specs
        // allow 1000.
        assertEquals("300x150", measure(view, atMost(1000), atMost(1000)));

        // Once the ancestor's id is changed and it is put in a window, relativeTo names no
        // ancestor. The fit then uses the full 1000 width, giving 1000 × 100 / 200 = 500.
        ancestor.setId(R.id.recycler);
        host.setContentView(ancestor);
        assertEquals("1000x500", measure(view, atMost(1000), atMost(1000)));
    }

    /**
     * Recreation brings back what onSaveInstanceState wrote: the title line, the track info
     * dialog with its fields, and the remembered failing status page.
     */
    @Test
    public void recreationKeepsStatusTextTrackInfoAndLastBadHtml()
    {
        // Every data source reports 1500 ms and prepares with no delay, so play reaches the
        // playing state within the 200 ms idled below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Host host = new Host();
        ActivityController<Audio594968> controller = Robolectric.buildActivity(Audio594968.class).setup();
        Audio594968 a = controller.get();
        host.run();
        a.findViewById(R.id.play).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Track 1", text(a, R.id.track_title));

        // Group 6 on row 1 opens track info. The metadata arrives off the main thread, so this
        // polls for about 5 s at most, sleeping 20 ms and idling each time.
        a.onContextItemSelected(entry(a, 1, 6));
        for(int i = 0; i < 250 && !a.showingTrackInfo; i++) {
            sleep();
            Host.idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No live track ships, so the failed status page is the one a live fetch records.
        a.lastBadHtml = "http://127.0.0.1:1/live";

        Bundle saved = new Bundle();
        // State is saved through the normal pause, save, stop and destroy order, then the host
        // runs so the old screen's work ends.
        controller.pause().saveInstanceState(saved).stop().destroy();
        host.run();
        // The title line is checked right after create(saved), before restoreInstanceState runs,
        // so create alone must restore it.
        ActivityController<Audio594968> again = Robolectric.buildActivity(Audio594968.class).create(saved);
        Audio594968 b = again.get();
        assertEquals("Track 1", text(b, R.id.track_title));
        // The rest of the lifecycle must bring the info dialog back.
        again.start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        host.run();

        assertTrue(b.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // With no tag title the dialog shows track_has_no_title, and the description is row 1's.
        assertEquals(b.getString(R.string.track_has_no_title), ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short middle tone.", ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("http://127.0.0.1:1/live", b.lastBadHtml);
    }

    /**
     * The list is measured and laid out at 1080x1920 first so that it binds rows. Only rows laid
     * out on screen are read.
     */
    private static List<String> rowTitles(Activity a)
    {
        RecyclerView list = (RecyclerView)a.findViewById(R.id.recycler);
        list.measure(exactly(1080), exactly(1920));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The context menu entry of a row whose group selects the action, as a long press builds it. */
    private static MenuItem entry(Activity a, int position, int group)
    {
        // Called only to lay out the list so the view holder at position exists.
        rowTitles(a);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((RecyclerView)a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry in group " + group);
    }

    private static String text(Activity a, int id)
    {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    /**
     * Gives the view a 200x100 drawable, so every test works with a 2:1 width-to-height ratio.
     */
    private static AspectRatioImageView view(org.robolectric.android.AttributeSetBuilder attrs)
    {
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(org.robolectric.RuntimeEnvironment.getApplication(), set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int widthSpec, int heightSpec)
    {
        view.measure(widthSpec, heightSpec);
        // "widthxheight", so one string assert checks both sizes.
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * The 20 ms step of the polling loop. An interrupt is rethrown unchecked so the test fails
     * rather than polling on.
     */
    private static void sleep()
    {
        try {
            Thread.sleep(20);
        } catch(InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
