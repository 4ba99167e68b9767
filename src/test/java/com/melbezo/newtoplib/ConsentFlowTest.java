package com.melbezo.newtoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnodex.manager.DataStoreBridge;
import com.pelnodex.manager.Service;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The consent flow that runs the service, from MainActivity as the host launches it. */
@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Constant.donation = false;
    }

    @After
    public void tearDown() {
        Constant.donation = true;
    }

    private boolean storedConsent() {
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("user_consent_granted", false);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the notification permission request as the system would, and returns the consent dialog. */
    private AlertDialog answerPermission(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Help support this app", MainActivityTest.title(dialog));
        return dialog;
    }

    @Test
    public void grantingOrDenyingThePermissionLeadsToConsent() {
        answerPermission(MainActivityTest.launch(), false);
        ShadowDialog.reset();
        answerPermission(MainActivityTest.launch(), true);
    }

    @Test
    public void agreeStartsAndBindsTheServiceWhichHandsOverItsId() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        answerPermission(activity, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(storedConsent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start", start.getAction());
        assertEquals(Service.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("notification_id", 0));
        assertEquals("infatica_sdk_channel", start.<Notification>getParcelableExtra("notification").getChannelId());
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // As the system does: it makes the service from the start intent and hands its binder over.
        ServiceController<Service> service =
                Robolectric.buildService(Service.class, start).create().startCommand(0, 1);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, Service.class), service.get().onBind(bind));
        Field sdkId = MainActivity.class.getDeclaredField("sdkId");
        sdkId.setAccessible(true);
        CategoryGridTest.waitFor(() -> {
            try {
                return !sdkId.get(activity).equals("");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(new String(DataStoreBridge.get("agent_id")), sdkId.get(activity));
    }

    @Test
    public void noThanksStoresFalseAndStopsTheService() {
        MainActivity activity = MainActivityTest.launch();
        answerPermission(activity, false).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(storedConsent());
        assertTrue(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("user_consent_granted"));
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void storedConsentStartsAndBindsWithoutDialogAndPauseUnbinds() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("user_consent_granted", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("start", shadowOf(app).getNextStartedService().getAction());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        controller.resume();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void textSaysWhatIsSharedAndLinksThePrivacyPolicy() {
        AlertDialog dialog = answerPermission(MainActivityTest.launch(), false);
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        TextView text = (TextView) custom.getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("idle internet bandwidth."));
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://infatica.io/privacy-policy/", intent.getDataString());
    }
}
