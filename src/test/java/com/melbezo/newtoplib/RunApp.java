package com.melbezo.newtoplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import apistub.CategoryApiServer;

import com.pelnodex.manager.Service;
import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's run command: starts the app in its host, Robolectric, with the stand-ins from
 * stubs/, and prints what the screen shows. Not a test (the test command leaves it out); it
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        CategoryApiServer.start(Paths.get(System.getProperty("api.data", "stubs/api/categories.tsv")));
        Application app = RuntimeEnvironment.getApplication();

        // The host's part: the manifest's provider, and the service's binder for bindService.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent bind = new Intent(app, Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class),
                Robolectric.buildService(Service.class, bind).create().get().onBind(bind));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Lets the main looper and the clock run until the grid and the banner have loaded.
        for (int i = 0; i < 200 && (activity.adapter == null || activity.imageAds.getDrawable() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Banner: " + (activity.imageAds.getDrawable() != null ? "shown" : "not loaded"));
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1080, 1920);
        System.out.println("Grid:");
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            System.out.println("  " + ((TextView) activity.recyclerView.getChildAt(i)).getText());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                boolean donation = dialog.findViewById(R.id.closeButton) != null;
                System.out.println("Dialog: " + (donation ? "donation prompt (buy_me_a_coffee)" : title.getText()));
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions));
        }
    }
}
