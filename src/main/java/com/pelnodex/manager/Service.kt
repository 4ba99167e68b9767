package com.pelnodex.manager

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.annotation.MainThread
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class Service : android.app.Service() {
    private var partnerID: String? = null
    private var wakelock: PowerManager.WakeLock? = null

    private var started: Boolean = false
    private var agentCreated: Boolean = false

    class Handler(private val service: WeakReference<Service>) : android.os.Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_WHAT_GET_ID) {
                // An empty ID is sent when the service has been collected, so the caller always
                // gets a reply.
                val id: String = service.get()?.getId() ?: ""

                val message: Message = Message.obtain(null, MSG_WHAT_GET_ID, msg.arg1, msg.arg2).apply {
                    this.data = Bundle().apply {
                        putString(MSG_DATA_ID, id)
                    }
                }

                // The caller must set replyTo; arg1 and arg2 are echoed so the reply matches its
                // request.
                msg.replyTo.send(message)
            }
        }
    }

    companion object {
        class Binding(binder: IBinder?) {
            class Handler(private val binding: WeakReference<Binding>) : android.os.Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    runBlocking {
                        // If the binding has been collected, the reply is dropped.
                        val binding: Binding = binding.get() ?: return@runBlocking null

                        // Each transaction is answered once; its entry is removed after delivery,
                        // and replies with an unknown ID, or to a cancelled getId(), are dropped.
                        binding.transactions[msg.arg1]?.trySend(msg.data)
                        binding.transactions.remove(msg.arg1)
                    }
                }
            }

            private val service: Messenger = Messenger(binder)
            private val client: Messenger = Messenger(Handler(WeakReference(this)))
            private val transactions = mutableMapOf<Int, Channel<Bundle>>()
            private val transactionId = AtomicInteger(1)

            @MainThread
            suspend fun getId(): String = withContext(Dispatchers.Main) {
                // The transaction ID travels in arg1 and comes back unchanged, which is how the
                // reply finds its channel.
                val id: Int = transactionId.getAndIncrement()
                val message: Message = Message.obtain(null, MSG_WHAT_GET_ID, id, 0)
                message.replyTo = client
                service.send(message)

                // The reply cannot be handled before this line runs, because the reply is
                // processed on the main looper and this block does not suspend until receive().
                val channel = Channel<Bundle>()
                transactions[id] = channel

                // Throws if close() runs while this call is waiting; an empty string is returned
                // when the reply carries no ID.
                channel.receive().getString(MSG_DATA_ID, "")
            }

            internal fun close() {
                // Closing the channels fails any getId() still waiting for a reply.
                transactions.values.forEach { it.close() }
                transactions.clear()
            }
        }

        abstract class Connection : ServiceConnection {
            private var binding: Binding? = null

            abstract fun onServiceConnected(binding: Binding)
            abstract fun onServiceDisconnected()

            @MainThread
            final override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.d(tag, "onServiceConnected()")
                // The subclass sees the binding before it is stored here.
                val binding = Binding(service)
                onServiceConnected(binding)
                this.binding = binding
            }

            @MainThread
            final override fun onServiceDisconnected(name: ComponentName?) {
                Log.d(tag, "onServiceDisconnected()")
                // The subclass is told first, then pending getId() calls are failed.
                onServiceDisconnected()
                binding?.close()
                binding = null
            }
        }

        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val MSG_WHAT_GET_ID: Int = 1
        private const val MSG_DATA_ID = "id"
        private const val EXTRA_NOTIFICATION_ID: String = "notification_id"
        private const val EXTRA_NOTIFICATION: String = "notification"
        private const val EXTRA_PARTNER_ID: String = "partner_id"

        private val tag = Service::class.qualifiedName!!

        /**
         * Reports false when no PowerManager is available.
         */
        fun isIgnoringBatteryOptimizations(context: Context): Boolean =
            ContextCompat.getSystemService(context, PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName)
                ?: false

        fun askIgnoreBatteryOptimizations(context: Context) {
            val intent = Intent()
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            context.startActivity(intent)
        }

        /**
         * notificationId must be nonzero; onStartCommand treats 0 as having no notification and
         * leaves the foreground state.
         */
        fun startForeground(context: Context, notificationId: Int, notification: Notification, partnerID: String) {
            val intent = Intent(context, Service::class.java)
            intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            intent.putExtra(EXTRA_NOTIFICATION, notification)
            intent.putExtra(EXTRA_PARTNER_ID, partnerID)
            intent.action = ACTION_START
            ContextCompat.startForegroundService(context, intent)
        }

        fun startBackground(context: Context, partnerID: String) {
            val intent = Intent(context, Service::class.java)
            intent.putExtra(EXTRA_PARTNER_ID, partnerID)
            intent.action = ACTION_START
            context.startService(intent)
        }

        /**
         * Stop goes through onStartCommand, so it is sent with startService rather than
         * stopService.
         */
        fun stop(context: Context) {
            val intent = Intent(context, Service::class.java)
            intent.action = ACTION_STOP
            context.startService(intent)
        }

        /**
         * The system usually calls onBind once for equal intents and reuses the binder, so a later
         * partner ID here may not reach the service.
         */
        fun bind(context: Context, connection: Connection, partnerID: String) {
            val intent = Intent(context, Service::class.java)
            intent.putExtra(EXTRA_PARTNER_ID, partnerID)
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }

        fun unbind(context: Context, connection: Connection) {
            context.unbindService(connection)
        }
    }

    init {
        Log.d(tag, "init")
        // Runs at construction, before any native method can be called.
        System.loadLibrary("service")
    }

    private val messenger = Messenger(
        Handler(
            WeakReference(
                this
            )
        )
    )

    private external fun create(rwParamPath: String, apiVersion: Int, partnerID: String)
    private external fun destroy_2()
    private external fun start()
    private external fun stop()
    private external fun getId(): String
    private external fun networksThread()

    override fun onCreate() {
        Log.d(tag, "onCreate()")
        super.onCreate()
        DataStoreBridge.init(this)
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy()")
        super.onDestroy()
        if (wakelock?.isHeld == true) {
            wakelock?.release()
        }
        // The native agent is destroyed only if create() ran in this instance.
        if (agentCreated) {
            destroy_2()
            agentCreated = false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                Log.d(tag, "onStartCommand(ACTION_START)")

                // A missing extra keeps the partner ID from an earlier start or bind.
                val partnerID: String? = intent.getStringExtra(EXTRA_PARTNER_ID)
                if (partnerID != null) {
                    this.partnerID = partnerID
                }
                // Start and bind share this guard, so the native agent is created once per
                // instance and only after a partner ID is known.
                if (!agentCreated && this.partnerID != null) {
                    create(filesDir.absolutePath, Build.VERSION.SDK_INT, this.partnerID!!)
                    agentCreated = true
                    // networksThread() runs on its own thread so this method returns without
                    // waiting for it.
                    thread {
                        Log.d(tag, "before networksThread()")
                        networksThread()
                        Log.d(tag, "after networksThread()")
                    }
                }


                val id: Int = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
                Log.d(tag, "onStartCommand(ACTION_START): notificationId=$id")

                @Suppress("DEPRECATION")
                val notification: Notification? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(EXTRA_NOTIFICATION, Notification::class.java)
                    } else {
                        intent.getParcelableExtra(EXTRA_NOTIFICATION)
                    }

                // Without a notification the service leaves the foreground but keeps any posted
                // notification.
                if (id != 0 && notification != null) {
                    val type: Int =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                        } else {
                            0
                        }
                    ServiceCompat.startForeground(this, id, notification, type)
                    Log.d(tag, "onStartCommand(ACTION_START): after startForeground(): serviceType=$type")
                } else {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                    Log.d(tag, "onStartCommand(ACTION_START): after stopForeground()")
                }

                // One partial wake lock, with no timeout, is held until ACTION_STOP or onDestroy.
                if (wakelock == null) {
                    ContextCompat.getSystemService(this, PowerManager::class.java)?.let { manager: PowerManager ->
                        Log.d(tag, "onStartCommand(ACTION_START): before wakelock")
                        wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
                        wakelock?.acquire()
                        if (wakelock?.isHeld == true) {
                            Log.d(tag, "onStartCommand(ACTION_START): after wakelock (ok)")
                        } else {
                            Log.e(tag, "onStartCommand(ACTION_START): after wakelock (failed)")
                        }
                    }
                }


                // Repeated ACTION_START intents call start() only once.
                if (!started) {
                    Log.d(tag, "onStartCommand(ACTION_START): before start()")
                    start()
                    Log.d(tag, "onStartCommand(ACTION_START): after start()")

                    started = true
                }

                // Asks the system to recreate the service after it is killed, with this intent
                // again, so that the agent is created and started as before.
                return START_REDELIVER_INTENT
            }

            ACTION_STOP -> {
                Log.d(tag, "onStartCommand(ACTION_STOP)")
                // onDestroy runs only after this method returns, so stop() and the wake lock
                // release below happen first.
                stopSelf()

                if (started) {
                    Log.d(tag, "onStartCommand(ACTION_STOP): before stop()")
                    stop()
                    Log.d(tag, "onStartCommand(ACTION_STOP): after stop()")

                    started = false
                }

                if (wakelock?.isHeld == true) {
                    Log.d(tag, "onStartCommand(ACTION_STOP): before wakelock")
                    wakelock?.release()
                    if (wakelock?.isHeld != true) {
                        Log.d(tag, "onStartCommand(ACTION_STOP): after wakelock (ok)")
                    } else {
                        Log.e(tag, "onStartCommand(ACTION_STOP): after wakelock (failed)")
                    }
                    // Cleared so the next ACTION_START acquires a fresh wake lock.
                    wakelock = null
                }

                return START_NOT_STICKY
            }

            else -> return START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent): IBinder {
        val partnerID: String? = intent.getStringExtra(EXTRA_PARTNER_ID)
        if (partnerID != null) {
            this.partnerID = partnerID
        }
        if (!agentCreated && this.partnerID != null) {
            create(filesDir.absolutePath, Build.VERSION.SDK_INT, this.partnerID!!)
            agentCreated = true
            thread {
                Log.d(tag, "before networksThread()")
                networksThread()
                Log.d(tag, "after networksThread()")
            }
        }

        return messenger.binder
    }

    /**
     * Returns a JSON array with one entry per network that has internet capability, or "[]" when
     * there are none or no ConnectivityManager.
     */
    private fun networks(): String {
        val manager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)

        val entries = ArrayList<NetworkEntry>()

        if (manager != null) {
            for (network: Network in manager.allNetworks ?: emptyArray<Network>()) {
                val capabilities: NetworkCapabilities? = manager.getNetworkCapabilities(network)
                val properties: LinkProperties? = manager.getLinkProperties(network)

                if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    // Transport bit flags: 1 = cellular, 2 = Wi-Fi, 4 = VPN
                    var typeNum: Int = 0
                    // A VPN running over Wi-Fi yields 2 or 4, that is type 6.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        typeNum = typeNum or (1 shl 0)
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        typeNum = typeNum or (1 shl 1)
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        typeNum = typeNum or (1 shl 2)
                    }

                    val dnsList: List<String> = (properties?.dnsServers ?: emptyList())
                        .map { inet -> inet.hostAddress }
                        .filterNotNull()

                    // The active network cannot be read below API 23, so every entry reports false
                    // there.
                    val active: Boolean =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            network == manager.activeNetwork
                        } else {
                            false
                        }

                    entries.add(NetworkEntry(typeNum, dnsList, active))
                }
            }
        }

        // For example: [{"type":2,"active":true},{"type":1,"active":false}].
        val string: String = "[" + entries.joinToString(separator = ",") { it.toJsonString() } + "]"
        Log.d(tag, "networks(): $string")
        return string
    }
}
