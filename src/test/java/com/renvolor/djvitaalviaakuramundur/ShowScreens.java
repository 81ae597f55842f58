package com.renvolor.djvitaalviaakuramundur;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README (not a test: surefire does not pick it up). It launches each
 * LAUNCHER activity of the manifest in Robolectric, which stands in for the phone, runs the
 * services that the screen starts and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {

    @Test
    public void showEachScreen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ServiceRunner services = new ServiceRunner(context);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screenClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            services.runStartedServices();
            System.out.println("== " + screen.getTitle() + " (" + info.activityInfo.name + ")");
            RecyclerView list = screen.findViewById(R.id.track_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText()
                        + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.track_description)).getText());
            }
        }
    }
}
