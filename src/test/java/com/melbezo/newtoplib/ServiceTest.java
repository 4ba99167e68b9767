package com.melbezo.newtoplib;

import static com.melbezo.newtoplib.CategoryGridTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.pelnodex.manager.DataStoreBridge;
import com.pelnodex.manager.Service;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.JobKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/** The service with the native stand-in from stubs/native, built as the host builds it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    // The key under which the native stand-in keeps the agent's ID.
    private static final String ID_KEY = "agent_id";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent nextServiceIntent() {
        return shadowOf(app).getNextStartedService();
    }

    private static Service.Companion.Binding[] bindings = new Service.Companion.Binding[1];

    private final Service.Companion.Connection connection = new Service.Companion.Connection() {
        @Override
        public void onServiceConnected(Service.Companion.Binding binding) {
            bindings[0] = binding;
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    private ServiceController<Service> startAndBind() {
        shadowOf(app).clearStartedServices();
        Service.Companion.startBackground(app, "partner");
        ServiceController<Service> controller =
                Robolectric.buildService(Service.class, nextServiceIntent()).create().startCommand(0, 1);
        Intent bindIntent = new Intent(app, Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Service.class), controller.get().onBind(bindIntent));
        Service.Companion.bind(app, connection, "partner");
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Object getId(Service.Companion.Binding binding) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        binding.getId(ContinuationKt.<String>get((id, error) -> {
            result.set(error != null ? error : id);
            return Unit.INSTANCE;
        }));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void startForegroundHoldsOneWakeLockAndStopReleasesIt() {
        Notification notification = new NotificationCompat.Builder(app, "channel")
                .setSmallIcon(R.mipmap.ic_launcher_svg).build();
        Service.Companion.startForeground(app, 7, notification, "partner");
        ServiceController<Service> controller =
                Robolectric.buildService(Service.class, nextServiceIntent()).create().startCommand(0, 1);
        Service service = controller.get();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A second start makes no second agent (it would store a new ID) and no second wake lock.
        DataStoreBridge.delete(ID_KEY);
        Service.Companion.startForeground(app, 7, notification, "partner");
        controller.withIntent(nextServiceIntent()).startCommand(0, 2);
        assertNull(DataStoreBridge.get(ID_KEY));
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        Service.Companion.stop(app);
        controller.withIntent(nextServiceIntent()).startCommand(0, 3);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startBackgroundStaysInTheBackground() {
        Service.Companion.startBackground(app, "partner");
        Service service = Robolectric.buildService(Service.class).create().get();
        // If the system kills the service, it makes it again with this start intent.
        assertEquals(android.app.Service.START_REDELIVER_INTENT, service.onStartCommand(nextServiceIntent(), 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void getIdReturnsTheAgentsIdAlsoAfterTheServiceIsMadeAgain() throws Exception {
        ServiceController<Service> controller = startAndBind();
        Object id = getId(bindings[0]);
        assertEquals(new String(DataStoreBridge.get(ID_KEY)), id);
        assertEquals(32, ((String) id).length());

        Service.Companion.unbind(app, connection);
        controller.destroy();
        startAndBind();
        assertEquals(id, getId(bindings[0]));
    }

    @Test
    public void disconnectFailsAPendingGetId() throws Exception {
        startAndBind();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        bindings[0].getId(ContinuationKt.<String>get((id, error) -> {
            failure.set(error);
            return Unit.INSTANCE;
        }));
        // The request is sent; the reply is still queued when the connection drops.
        shadowOf(Looper.getMainLooper()).runOneTask();
        connection.onServiceDisconnected(null);
        waitFor(() -> failure.get() != null);
    }

    @Test(timeout = 20000)
    public void aReplyToACancelledGetIdIsDropped() throws Exception {
        startAndBind();
        CompletableJob job = JobKt.Job(null);
        AtomicReference<Object> result = new AtomicReference<>();
        bindings[0].getId(new Continuation<String>() {
            @Override
            public CoroutineContext getContext() {
                return job;
            }

            @Override
            public void resumeWith(Object value) {
                result.set(value);
            }
        });
        // The request is sent; the caller gives up before the reply comes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        job.cancel(null);
        waitFor(() -> result.get() != null);
    }

    @Test
    public void dataStoreBridgeKeepsBytes() {
        DataStoreBridge.init(app);
        byte[] value = {0, 1, (byte) 0xff, 42};
        assertTrue(DataStoreBridge.put("bytes", value));
        assertArrayEquals(value, DataStoreBridge.get("bytes"));
        DataStoreBridge.delete("bytes");
        assertNull(DataStoreBridge.get("bytes"));
        assertNull(DataStoreBridge.get("never-stored"));
    }

    @Test
    public void networksListsInternetNetworksWithTypeAndActiveFlag() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        addNetwork(manager, ConnectivityManager.TYPE_WIFI, wifiInfo, true,
                NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        addNetwork(manager, 5, wifiInfo, true, NetworkCapabilities.TRANSPORT_CELLULAR);
        addNetwork(manager, 6, wifiInfo, false, NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setActiveNetworkInfo(wifiInfo);

        Service service = Robolectric.buildService(Service.class).create().get();
        Method networks = Service.class.getDeclaredMethod("networks");
        networks.setAccessible(true);
        String json = (String) networks.invoke(service);
        assertTrue(json, json.contains("{\"type\":6,\"active\":true}"));
        assertTrue(json, json.contains("{\"type\":1,\"active\":false}"));
        assertEquals(json, 2, json.split("type").length - 1);
    }

    private void addNetwork(ConnectivityManager manager, int netId, NetworkInfo info, boolean internet, int... transports) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).addNetwork(network, info);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void batteryOptimisationFollowsThePowerManagerAndOpensSettings() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertFalse(Service.Companion.isIgnoringBatteryOptimizations(app));
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(Service.Companion.isIgnoringBatteryOptimizations(app));

        Service.Companion.askIgnoreBatteryOptimizations(Robolectric.buildActivity(MainActivity.class).get());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
