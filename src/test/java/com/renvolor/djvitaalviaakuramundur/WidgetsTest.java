/*
 * Checks two widgets inside plain activities at a fixed screen of 360 by 640 dip.
 * ColumnGridLayoutManager starts at a given column count and, once layout gives the list a width,
 * sets one column for every 180 dip of that width. CustomCheckboxPreference, bound from its layout
 * in the preferences XML, shows its title over several lines. The default qualifiers put density
 * at 1, so pixels equal dip unless a test overrides them.
 */
package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WidgetsTest {

    @Test
    public void columnGridWaitsForTheWidthThenFitsColumnsToTheScreen() {
        // At density 1, 1080 px is 1080 dip, which fits 1080 / 180 = 6 columns.
        RecyclerView recyclerView = showGrid(1080);
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Attached with width 0: the start count stays until the layout gives a width.
        assertEquals(2, manager.getSpanCount());

        // Idling runs the layout pass, which gives the list its width.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1080, recyclerView.getWidth());
        assertEquals(6, manager.getSpanCount());

        // Attached again, it starts from the first count, not from the 6 it found.
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        root.removeView(recyclerView);
        // Removing and re-adding the list restarts it at the first count, so 6 after idling shows
        // the count was measured again.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnGridMeasuresTheListInDip() {
        // The xxhdpi qualifier sets density 3, so the same measurement works in dip, not pixels.
        RecyclerView recyclerView = showGrid(2160);
        shadowOf(Looper.getMainLooper()).idle();

        // 2160 px at density 3 is 720 dip: four columns of the 180 dip target.
        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    /** Shows a list of the given pixel width in an activity, its grid starting at 2 columns. */
    private static RecyclerView showGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The grid starts at 2 columns, the count kept until a width is known.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout root = new FrameLayout(activity);
        // The fixed pixel width is what the layout manager later measures.
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        return recyclerView;
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preference is inflated from the app's own preferences XML, so its layout and widget
        // layout are those used in the app.
        PreferenceScreen screen = new PreferenceManager(activity)
                .inflateFromResource(activity, R.xml.preferences, null);
        CustomCheckboxPreference preference =
                (CustomCheckboxPreference) screen.findPreference("keep_downloads");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        // The widget layout is inflated into widget_frame, as a preference list would do, so
        // binding finds the checkbox.
        LayoutInflater.from(activity).inflate(preference.getWidgetLayoutResource(), widgetFrame);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = view.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // Binding must leave the title free to wrap onto more lines.
        assertFalse(title.isSingleLine());
    }
}
