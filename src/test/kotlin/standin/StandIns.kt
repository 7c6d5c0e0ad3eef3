package standin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageManager
import android.view.View
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.p2p.DP2PClient
import com.google.android.gms.gcm.GcmListenerService
import com.tutk.IOTC.StandInCamera
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.camera.StandInCameraServer
import standin.share.StandInShareServer
import java.io.File

/**
 * Test support for Robolectric tests (use as `@get:Rule val standIns = StandIns()`):
 * before each test it resets the stand-in camera registry (and so every camera's settings), clears the
 * Realm stand-in's store and drops the app's camera clients; it starts the camera's LAN HTTP stand-in
 * and the share-server stand-in on 127.0.0.1 at free ports on demand, pointing the app at them with the
 * system properties camera.address / camera.port / share.baseUrl; after each test it stops them and
 * puts the properties back.
 */
class StandIns : TestRule {

    /** The LAN HTTP stand-in of the camera, once startCameraServer ran. */
    var cameraServer: StandInCameraServer? = null
        private set

    /** The share-server stand-in, once startShareServer ran. */
    var shareServer: StandInShareServer? = null
        private set

    private val saved = HashMap<String, String?>()
    private var pushCount = 0

    /** A stand-in camera the app can reach by P2P (StandInCamera.add). */
    fun camera(uid: String = UID, password: String = StandInCamera.DEFAULT_PASSWORD): StandInCamera =
            StandInCamera.add(uid, password)

    /**
     * Starts the camera's HTTP server for [camera] (made if needed) and returns its port. The camera's
     * P2P sessions become LAN sessions from 127.0.0.1 (call camera.p2p() to undo), and camera.address /
     * camera.port point the access-point address there too.
     */
    fun startCameraServer(camera: StandInCamera = StandInCamera.get(UID) ?: camera()): Int {
        check(cameraServer == null) { "the camera server is already running" }
        val server = StandInCameraServer(camera)
        val port = server.start()
        cameraServer = server
        camera.lan(LOOPBACK)
        setProperty("camera.address", LOOPBACK)
        setProperty("camera.port", port.toString())
        return port
    }

    /** Starts the share server and returns its port; share.baseUrl points at it. */
    fun startShareServer(): Int {
        check(shareServer == null) { "the share server is already running" }
        val server = StandInShareServer()
        val port = server.start()
        shareServer = server
        setProperty("share.baseUrl", server.baseUrl())
        return port
    }

    /**
     * Hands every push the share server has sent so far to the app (see [push]); returns their payloads.
     */
    fun deliverPushes(): List<String> {
        val messages = shareServer?.takePushes()?.map { it.message } ?: return emptyList()
        for (message in messages) push(message)
        return messages
    }

    /**
     * Delivers one GCM message (payload under "price", as the app reads it) to the app's
     * GcmListenerService that the manifest declares, through its RECEIVE intent as the system does, on
     * this (main) thread, then idles the main looper.
     */
    fun push(message: String) {
        val context = RuntimeEnvironment.getApplication()
        val services = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services
        @Suppress("UNCHECKED_CAST")
        val listener = services.map { Class.forName(it.name) }
                .first { GcmListenerService::class.java.isAssignableFrom(it) } as Class<out GcmListenerService>
        val intent = Intent(GcmListenerService.ACTION_RECEIVE)
                .setPackage(context.packageName)
                .putExtra("from", "stand-in")
                .putExtra("price", message)
        Robolectric.buildService(listener, intent).create().startCommand(0, ++pushCount).destroy()
        ShadowLooper.idleMainLooper()
    }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            reset()
            try {
                base.evaluate()
            } finally {
                stopAll()
            }
        }
    }

    private fun reset() {
        dropClients()
        StandInCamera.clear()
        StandInCamera.passwordKey = "Root.Wireless.Password"
        clearRealm()
    }

    private fun stopAll() {
        try {
            dropClients()
        } finally {
            cameraServer?.close()
            cameraServer = null
            shareServer?.close()
            shareServer = null
            for ((key, value) in saved) {
                if (value == null) System.clearProperty(key) else System.setProperty(key, value)
            }
            saved.clear()
            StandInCamera.clear()
        }
    }

    private fun setProperty(key: String, value: String) {
        if (!saved.containsKey(key)) saved[key] = System.getProperty(key)
        System.setProperty(key, value)
    }

    /** Stops the streams of every camera client the app keeps (ClientRegistry) and drops them. */
    private fun dropClients() {
        val field = ClientRegistry::class.java.getDeclaredField("clients").apply { isAccessible = true }
        val clients = (field.get(ClientRegistry) as Map<*, *>).values.filterIsInstance<DP2PClient>()
        for (client in clients) client.stopStreams()
        ClientRegistry.disconnectAll()
    }

    /** Empties the Realm stand-in's process-wide store (io.realm.RealmStore, package-private). */
    private fun clearRealm() {
        val storeClass = Class.forName("io.realm.RealmStore")
        val store = storeClass.getDeclaredMethod("current").apply { isAccessible = true }.invoke(null)
        val tables = storeClass.getDeclaredField("tables").apply { isAccessible = true }
        synchronized(store) { (tables.get(store) as MutableMap<*, *>).clear() }
    }

    companion object {
        const val LOOPBACK = "127.0.0.1"
        /** The uid camera() and startCameraServer() use by default. */
        const val UID = "STANDINCAM0000000001"
    }
}

/**
 * Waits until condition holds, running the main looper between tries; fails after timeoutMs.
 */
fun waitFor(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * Lays the activity's window out at 720x1280 px and writes a picture of it to target/screenshots/name.
 */
fun writeScreen(activity: Activity, name: String): File {
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 720, 1280)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val png = File("target/screenshots/$name").absoluteFile
    png.parentFile.mkdirs()
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return png
}
