/*
 * Prepares process-wide state when the app starts: a crash handler, the companion's static
 * references, version reporting, notification channels, a ServiceManager, a restrictions check,
 * the Libbox runtime, the service registry, and activity tracking. onCreate runs these steps in a
 * fixed order. The companion's lazy system-service getters all read the lateinit application
 * field. Reading any of them before onCreate assigns that field throws
 * UninitializedPropertyAccessException.
 */
package com.bridario.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.core.CrashHandler
import app.core.FeedbackSender
import app.core.SimpleAdController
import base.BaseApplication
import com.bridario.R
import com.bridario.api.AppRestrictions
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import services.ActivityLifecycleTracker
import services.ServiceHub
import services.ServiceRegistry
import util.ContextLocalizer
import util.RuntimeInitializer

class ICSOpenVPNApplication : BaseApplication() {

    /**
     * Created and initialized with the application context in onCreate, so it stays null until
     * then.
     */
    private var serviceManager: ServiceManager? = null
    var serviceHub: ServiceHub? = null

    /**
     * The disconnect interstitial controller, kept here so it outlives ConnectedActivity.
     */
    @JvmField
    var disconnectAdController: SimpleAdController? = null

    companion object {
        /**
         * Each service is resolved once, on first access, and then cached by the synchronized lazy
         * delegate. The !! throws NullPointerException if ContextCompat returns no service of that
         * class.
         */
        val connectivityManager: ConnectivityManager by lazy {
            ContextCompat.getSystemService(application, ConnectivityManager::class.java)!!
        }
        val notificationManager: NotificationManager by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }
        val packageManager: PackageManager by lazy {
            application.packageManager
        }
        val wifiManager: WifiManager by lazy {
            ContextCompat.getSystemService(application, WifiManager::class.java)!!
        }
        private val powerManager: PowerManager by lazy {
            ContextCompat.getSystemService(application, PowerManager::class.java)!!
        }
        private val notificationManagerLazy: NotificationManager by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }
        private val clipboardManager: ClipboardManager by lazy {
            ContextCompat.getSystemService(application, ClipboardManager::class.java)!!
        }
        @JvmField
        var instance: ICSOpenVPNApplication? = null
        lateinit var application: ICSOpenVPNApplication
    }

    /**
     * Hands the framework the context returned by ContextLocalizer.localize rather than the raw
     * base, so resource lookups through this Application, such as getString, go through that
     * context.
     */
    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(ContextLocalizer.localize(base))
    }

    /**
     * Calling createNotificationChannel again with an existing id can update the name and
     * description, but the system keeps the importance from when the channel was first created.
     */
    fun createNotificationChannels() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Background channel
        val bgName = getString(R.string.channel_name_background)
        // IMPORTANCE_MIN with lights off keeps background notifications as unobtrusive as the
        // system allows.
        val bgChannel = NotificationChannel("openvpn_bg", bgName, NotificationManager.IMPORTANCE_MIN)
        bgChannel.setDescription(getString(R.string.channel_description_background))
        bgChannel.enableLights(false)
        bgChannel.setLightColor(Color.DKGRAY)
        manager.createNotificationChannel(bgChannel)
        // Status channel
        val statusName = getString(R.string.channel_name_status)
        val statusChannel = NotificationChannel("openvpn_newstat", statusName, NotificationManager.IMPORTANCE_LOW)
        statusChannel.setDescription(getString(R.string.channel_description_status))
        statusChannel.enableLights(true)
        statusChannel.setLightColor(Color.BLUE)
        manager.createNotificationChannel(statusChannel)
        // User request channel
        val userReqName = getString(R.string.channel_name_userreq)
        // IMPORTANCE_HIGH plus vibration makes notifications posted on this channel interrupt the
        // user, unlike the two channels above.
        val userReqChannel = NotificationChannel("openvpn_userreq", userReqName, NotificationManager.IMPORTANCE_HIGH)
        userReqChannel.setDescription(getString(R.string.channel_description_userreq))
        userReqChannel.enableVibration(true)
        userReqChannel.setLightColor(Color.CYAN)
        manager.createNotificationChannel(userReqChannel)
    }

    fun initLibbox() {
        // Catching Throwable also absorbs Errors such as UnsatisfiedLinkError, so a Libbox failure
        // is logged instead of aborting onCreate.
        try {
            setupLibbox()
            Log.d("Application", "Libbox initialized successfully. Version: ${Libbox.version()}")
        } catch (e: Throwable) {
            Log.e("Application", "Failed to initialize Libbox", e)
        }
    }

    fun setupLibbox() {
        val baseDir = filesDir
        baseDir.mkdirs()
        // getExternalFilesDir returns null when shared storage is unavailable; in that case the
        // method returns before Libbox.setup runs.
        val workingDir = getExternalFilesDir(null) ?: return
        workingDir.mkdirs()
        val tempDir = cacheDir
        tempDir.mkdirs()
        val setupOptions = SetupOptions()
        setupOptions.setBasePath(baseDir.path)
        setupOptions.setWorkingPath(workingDir.path)
        setupOptions.setTempPath(tempDir.path)
        setupOptions.setFixAndroidStack(true)
        // The Libbox log is configured with an upper bound of 6000 lines.
        setupOptions.setLogMaxLines(6000L)
        setupOptions.setDebug(true)
        Libbox.setup(setupOptions)
        // Runs after setup, so the runtime's stderr is written to stderr.log inside the working
        // directory created above.
        Libbox.redirectStderr(File(workingDir, "stderr.log").path)
    }

    /**
     * Order matters here. The crash handler comes first so failures in later steps reach it. The
     * static references are set before anything can touch the companion getters, and the channels
     * exist before any service might post to them.
     */
    override fun onCreate() {
        // Install crash handler first, before anything else
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this))

        // Store application instance
        application = this
        instance = this
        super.onCreate()
        // Report version and package name
        try {
            // Flag 0 asks only for basic package info; a NameNotFoundException is printed, and
            // startup continues without version reporting.
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            FeedbackSender.getInstance().setAppVersion(pInfo.versionName)
            FeedbackSender.getInstance().setPackageName(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        Log.d("Application", "onCreate: Application process (not FAN)")
        // Initialize RuntimeInitializer
        RuntimeInitializer.initialize()
        // Create notification channels for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
        // Initialize service manager
        serviceManager = ServiceManager()
        // Passes applicationContext rather than this, so the manager holds the process-wide
        // context.
        serviceManager!!.init(applicationContext)
        // Check app restrictions
        AppRestrictions.getInstance(this).checkRestrictions(this)
        // Initialize Libbox
        initLibbox()
        // Attach the application to the service registry
        ServiceRegistry.getInstance().attach(this)
        // Register activity lifecycle callback
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

}
