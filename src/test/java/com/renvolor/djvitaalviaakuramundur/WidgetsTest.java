package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 400));
        activity.setContentView(root);
        // Attached with width 0: the start count stays until the layout gives a width.
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1080, recyclerView.getWidth());
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity)
                .inflateFromResource(activity, R.xml.preferences, null);
        CustomCheckboxPreference preference =
                (CustomCheckboxPreference) screen.findPreference("keep_downloads");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        LayoutInflater.from(activity).inflate(preference.getWidgetLayoutResource(), widgetFrame);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = view.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        assertFalse(title.isSingleLine());
    }
}
