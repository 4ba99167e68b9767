package com.melbezo.newtoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Constant.infaticaOn = false;
    }

    @After
    public void tearDown() {
        Constant.olaVersion = 1;
        Constant.donation = true;
        Constant.infaticaOn = true;
    }

    static MainActivity launch() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    private Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String nextViewUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void screenComesUpWithTitleAndMenu() {
        Constant.donation = false;
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.bmc), activity.getSupportActionBar().getTitle());
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.search).isVisible());
        assertTrue(menu.findItem(R.id.reload).isVisible());
        assertTrue(menu.findItem(R.id.action_player_info).isVisible());
        assertNull(ShadowDialog.getLatestDialog());

        activity.imageAds.performClick();
        assertEquals(Constant.bannerWebUrl, nextViewUrl());
    }

    @Test
    public void playerInfoShowsItsDialogAndReloadOpensTheSupportPage() {
        Constant.donation = false;
        MainActivity activity = launch();

        menu(activity).performIdentifierAction(R.id.action_player_info, 0);
        assertEquals("Choose another player", title(ShadowDialog.getLatestDialog()));

        menu(activity).performIdentifierAction(R.id.reload, 0);
        assertEquals(Constant.interstitialWebUrl, nextViewUrl());
    }

    @Test
    public void updatePromptShowsOnlyWhenTheVersionDiffersAndOpensTheWebsite() {
        Constant.donation = false;
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        Constant.olaVersion = 2;
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.important), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Constant.website, nextViewUrl());
    }

    @Test
    public void donationDialogShowsOnceIn48HoursAndItsButtonsWork() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.button));

        dialog.findViewById(R.id.button).performClick();
        assertEquals(Constant.interstitialWebUrl, nextViewUrl());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
