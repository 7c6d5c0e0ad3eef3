/*
 * Lists the stored baby cameras from Realm in a grid and lets the user add, rename, remove and
 * open them, while keeping each camera's online status and push registration up to date. onStart
 * queries all cameras, registers push for any not yet registered, refreshes statuses and binds the
 * adapter; onStop stops the connection threads again. A status refresh hands a detached copy of
 * each camera to a ConnectionThread, which reports back through onStatusChanged; that writes the
 * status on the UI thread and drops the thread from refreshThreads. When the phone is on a
 * camera's own Wi-Fi, the fragment asks the gateway for its serial number instead and marks that
 * camera as connected. Removal, rename, preview and rating events arrive on buses subscribed in
 * onActivityCreated and kept in subscriptions.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.adapter.CameraListAdapter
import com.ralvarel.plcbabymoov.preferences.GcmTokenStore
import com.ralvarel.plcbabymoov.preferences.RatingLaunchTracker
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.core.flags.BaseFragment
import com.belmerex.core.util.executeParallel
import com.belmerex.core.util.getFragmentContext
import com.belmerex.mbccommon.activity.ActivityScanCamera
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.CamerasHelpFragment
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.dialog.TextInputDialogFragment2Builder
import com.belmerex.mbccommon.event.NameState
import com.belmerex.mbccommon.event.PairState
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.NetworkHelper
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PrefsHelper
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.stream.ConnectionThread
import fr.openium.androkit.utils.ConnectivityUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_camera_list.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject

/**
 * Acts as the swipe-refresh listener, the adapter's action listener and the status listener for
 * every ConnectionThread it starts, so all camera events come back to this one object.
 */
class CameraListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, CameraListAdapter.CameraActionListener, ConnectionThread.StatusListener {
    /**
     * Its first stream carries the uid of a camera to remove from the app.
     */
    @Inject protected lateinit var messageEvent : StringPairState
    /**
     * Carries pairs of camera uid and new name.
     */
    @Inject protected lateinit var renameEvent : PairState
    /**
     * Carries the uid of a camera whose row must be redrawn.
     */
    @Inject protected lateinit var previewEvent : NameState

    /**
     * Built once, on the first updateAdapter call, and kept after that.
     */
    private var adapter: CameraListAdapter? = null
    /**
     * Live query of all cameras, assigned in onStart; it is null before the first onStart, which
     * is why hasCameras treats null as no cameras.
     */
    private var cameras: RealmResults<Babycamera>? = null
    /**
     * Serial number of the camera whose access point the phone is joined to; it stays empty until
     * fetchSerialNumber finds one.
     */
    private var currentUid = ""
    /**
     * Null until onCreateOptionsMenu has run, so every use checks for null.
     */
    private var addMenuItem : MenuItem? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_camera_list
    }

    override fun injectDependencies() {
        context.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would never be called and the add and help items would
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.setHasFixedSize(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeResources(R.color.baby_green)

        val width = resources.displayMetrics.widthPixels
        if (width >= 1100) {
            // Integer division gives one column per 550 px, so 1100 to 1649 px gives 2 columns and
            // 1650 px gives 3; since the width is at least 1100, the span is at least 2, and a
            // two-column item always fits.
            val span = width / 550
            val layoutManager = GridLayoutManager(activity, span)
            // On wide screens this view type takes two columns
            layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The adapter is read at layout time, not when the lookup is built, so it only
                    // has to be set before the first layout pass.
                    val type = recyclerView.adapter.getItemViewType(position)
                    return if (type == CameraListAdapter.cameraType) 2
                    else 1
                }
            }
            recyclerView.layoutManager = layoutManager
        } else {
            // Narrow screens get a single column, so every item takes a full row.
            recyclerView.layoutManager = GridLayoutManager(activity, 1)
        }
        // This does nothing while cameras is still null or empty; onStart runs it once they are loaded.
        refreshPushRegistrations()
        // Removal order: unregister push in the background, clear the preview, stop and drop the
        // connection client, then delete the Realm record.
        subscriptions.add(messageEvent.first.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (activity != null) {
                val camera = Babycamera.findCameraWithUid(realm, it)
                if (camera != null) {
                    val fragmentContext = getFragmentContext()
                    val uid = camera.uid
                    // Only the uid string and the context are captured, because a Realm-managed
                    // camera cannot be read off the thread that owns it.
                    Observable.fromCallable {
                        ShareApi.unregisterPush(uid, GcmTokenStore.getStoredToken(fragmentContext))
                        GcmTokenStore.getToken(fragmentContext)
                        Timber.d("doInBackground gcmToken requested")
                    }.subscribeOn(Schedulers.io()).subscribe {}
                    PreviewCache.deletePreview(activity, uid)
                    ClientRegistry.getClient(uid)?.stop()
                    ClientRegistry.removeClient(uid)
                    Babycamera.removeCameraWithUid(realm, uid)
                }
            }
        })

        // The rename is dropped when the fragment is not ready or no camera has that uid.
        subscriptions.add(renameEvent.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (isReady()) {
                val camera = Babycamera.findCameraWithUid(realm, it.first)
                if (camera != null) {
                    // Realm only accepts writes inside a transaction, so the name change sits
                    // between begin and commit.
                    realm!!.beginTransaction()
                    camera.name = it.second
                    realm!!.commitTransaction()
                }
            }
        })

        val fragmentContext = getFragmentContext()
        // Requests a push token in the background if none is stored yet; the result is not
        // awaited.
        if (!GcmTokenStore.hasToken(fragmentContext)) {
            Observable.fromCallable {
                GcmTokenStore.getToken(fragmentContext)
                Timber.d("doInBackground gcmToken requested")
            }.subscribeOn(Schedulers.io()).subscribe { }
        }

        // indexOfUid returns a negative index for a uid not in the list, and that case is skipped,
        // so only the matching row is redrawn.
        subscriptions.add(previewEvent.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (adapter != null) {
                val index = adapter!!.indexOfUid(it)
                if (index >= 0) {
                    adapter!!.notifyItemChanged(index)
                }
            }
        })

        // Each rating action removes the bottom padding that was added for the rating view.
        subscriptions.add(ratingView.eventDialogNever.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            recyclerView.setPadding(0, 0, 0, 0)
            RatingLaunchTracker.disableRating(getFragmentContext())
        })
        // Lowering the launch count instead of disabling the rating lets the prompt come back
        // later.
        subscriptions.add(ratingView.eventDialogLater.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            recyclerView.setPadding(0, 0, 0, 0)
            RatingLaunchTracker.decrementLaunchCount(getFragmentContext())
        })
        subscriptions.add(ratingView.eventLike.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            recyclerView.setPadding(0, 0, 0, 0)
            RatingLaunchTracker.disableRating(getFragmentContext())
            // The market URI opens the store app; if no app handles it, ActivityNotFoundException
            // falls back to the web page.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralvarel.plcbabymoov"))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralvarel.plcbabymoov")))
            }
        })
        subscriptions.add(ratingView.eventDislike.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            recyclerView.setPadding(0, 0, 0, 0)
            RatingLaunchTracker.disableRating(getFragmentContext())
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_eval_feedback_mail_subject, getString(R.string.app_name)))
            startActivity(Intent.createChooser(intent, ""))
        })

        // The rating view is shown only when the tracker says so; otherwise no padding is added.
        if (RatingLaunchTracker.shouldShowRating()) {
            ratingView.visibility = View.VISIBLE

            // Keeps the last list items reachable above the rating view
            ratingView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                    // The padding equals the rating view's height; for example, a view laid out
                    // from 1700 to 1900 gives 200 px. The listener then removes itself, so this
                    // happens only once.
                    recyclerView.setPadding(0, 0, 0, bottom - top)
                    v?.removeOnLayoutChangeListener(this)
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // cameras must be assigned first, because each call below reads it.
        cameras = realm!!.where(Babycamera::class.java).findAll()
        refreshPushRegistrations()
        refreshCameraList()
        checkNetworkAndWarn()
        updateAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the listener keeps a swipe from calling back into this fragment after its view
        // is gone.
        swipeRefreshLayout.setOnRefreshListener(null)
    }

    private fun refreshPushRegistrations() {
        // Needs a connection. Only cameras with registeredPush false are sent; a successful
        // registration sets the flag, so later passes skip that camera.
        if (ConnectivityUtils.isConnected(activity) && hasCameras()) {
            for (camera in cameras!!) {
                if (!camera.registeredPush) {
                    registerPushMaster(camera.uid)
                }
            }
        }
    }

    private fun stopAllRefreshThreads() {
        // Uses the default interrupt = true, so running threads are also interrupted.
        stopRefreshThreads()
    }

    private fun hasCameras(): Boolean {
        // A null result counts as zero cameras.
        return (cameras?.size ?: 0) > 0
    }

    /**
     * With updateStatuses, every camera is marked as updating in one transaction before the
     * threads start, so each row shows that state until its own thread reports.
     */
    private fun refreshCameras(updateStatuses: Boolean) {
        if (hasCameras()) {
            if (updateStatuses && cameras != null) {
                realm?.executeTransaction {
                    for (camera in cameras!!) {
                        camera.statut = Babycamera.STATUT_UPDATING
                    }
                }
            }
            startRefreshThreads(cameras!!)
            // Records when statuses were last checked.
            PrefsHelper.updateCameraStatusCheckTime(activity)
        }
    }

    private fun checkNetworkAndWarn(): Boolean {
        var result = true
        // Returns true whenever there is no view, even offline. Retry runs the check again, which
        // shows another snackbar if still offline.
        if (!ConnectivityUtils.isConnected(getFragmentContext()) && view != null) {
            Snackbar.make(view!!, R.string.error_no_network_available, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry) { checkNetworkAndWarn() }.show()
            result = false
        }
        return result
    }

    override fun onPause() {
        super.onPause()
        // The help dialog is found by DIALOG_TAG and dismissed only while its dialog exists.
        val currentHelp : CamerasHelpFragment? = childFragmentManager.findFragmentByTag(DIALOG_TAG) as CamerasHelpFragment?
        if (currentHelp != null && currentHelp.dialog != null) {
            currentHelp.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // Threads are stopped while the fragment is not visible; onStart starts them again.
        stopAllRefreshThreads()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the scanner result; nothing happens without data or with an empty uid.
        if (requestCode == REQUEST_ADD_CAMERA && data != null) {
            val uid = data.getStringExtra(PrefKeys.uidKey)
            val password = data.getStringExtra(PrefKeys.passwordKey)
            if (!TextUtils.isEmpty(uid)) {
                // Threads are stopped before the camera set changes; onRefresh below starts new
                // ones.
                stopAllRefreshThreads()
                val name = context.getString(R.string.generic_my_babycamera)
                val camera = Babycamera(uid, name)
                // With a non-blank password, the camera is written with copyToRealmOrUpdate, which
                // replaces a record that has the same primary key, and any existing client for the
                // uid gets the new password.
                if (!password.isNullOrBlank()) {
                    camera.password = password
                    // A separate Realm instance is used, and use closes it after the transaction.
                    Realm.getDefaultInstance().use {
                        it.executeTransaction { transactionRealm ->
                            transactionRealm.copyToRealmOrUpdate(camera)
                        }
                    }
                    ClientRegistry.getClient(uid)?.password = password
                }
                if (ConnectivityUtils.isConnected(activity)) {
                    registerPushMaster(camera.uid)
                }
                updateAdapter()
                // The spinner is shown and then hidden again by onRefresh once the refresh has
                // been started.
                swipeRefreshLayout!!.isRefreshing = true
                onRefresh()
            }
        }
    }

    private fun registerPushMaster(uid: String) {
        object: AsyncTask<String, Void?, Void?>() {
            override fun doInBackground(vararg args: String): Void? {
                if (isReady()) {
                    val gcmToken = GcmTokenStore.getToken(activity)
                    // A blank token skips registration; the camera stays unregistered, and the
                    // next refreshPushRegistrations pass retries it.
                    if (!gcmToken.isNullOrBlank()) {
                        val response = ShareApi.registerPush(args[0], gcmToken)
                        if (response != null) {
                            Timber.d("registerPushMaster register response ${response.code} message ${response.message}")
                            // Only a successful response sets registeredPush; a failure or a null
                            // response leaves it false for a later retry.
                            if (response.isSuccessful) {
                                // Runs off the main thread, so it uses its own Realm instance
                                Realm.getDefaultInstance().use {
                                    // If the camera was removed in the meantime, the lookup gives
                                    // null and the transaction changes nothing.
                                    val camera = Babycamera.findCameraWithUid(it, args[0])
                                    it.executeTransaction {
                                        camera?.registeredPush = true
                                    }
                                }
                            }
                        } else {
                            Timber.w("registerPushMaster response null")
                        }
                    }
                }
                return null
            }
        }.executeParallel(uid)
    }

    private fun updateAdapter() {
        if (adapter == null) {
            // Needs cameras to be non-null, which holds once onStart has run.
            adapter = CameraListAdapter(activity, cameras!!, this)
        }
        recyclerView!!.adapter = adapter
        // The add item is only ever shown here, never hidden, once the adapter has cameras.
        if (!adapter!!.empty && addMenuItem != null) {
            addMenuItem!!.isVisible = true
        }
    }

    override fun onCameraSelected(position: Int, cameraBaby: Babycamera) {
        // Opening a camera needs a network, and the camera must still exist in Realm.
        if (checkNetworkAndWarn() && realm != null) {
            val uid = cameraBaby.uid
            if (Babycamera.findCameraWithUid(realm!!, uid) != null) {
                // There are three cases: the camera whose access point the phone is on opens
                // through the gateway address, an online camera opens normally, and an offline
                // camera is rechecked. A camera that is updating does nothing.
                if (Babycamera.compareUid(uid, currentUid)) {
                    startActivity(ActivityMBCCameraDetail.createIntentWithIp(getFragmentContext(), NetworkHelper.gatewayAddress, uid))
                } else if (cameraBaby.statut == Babycamera.STATUT_ONLINE) {
                    startActivity(ActivityMBCCameraDetail.createIntent(getFragmentContext(), uid))
                } else if (cameraBaby.statut == Babycamera.STATUT_OFFLINE) {
                    updateCameraStatus(cameraBaby, Babycamera.STATUT_UPDATING)

                    adapter!!.notifyItemChanged(position)

                    // A one-item list is built so that only this camera is rechecked;
                    // startRefreshThreads still stops the other threads, without interrupting
                    // them.
                    val cameras = RealmList<Babycamera>()
                    cameras.add(cameraBaby)
                    startRefreshThreads(cameras)
                }
            }
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can use it, since realm is the fragment's
     * main-thread instance; only the stored camera's statut is set, so a detached copy handed to a
     * connection thread neither undoes later changes nor brings back a removed camera.
     */
    fun updateCameraStatus(camera: Babycamera, statut: Int) {
        activity?.runOnUiThread {
            realm?.executeTransaction {
                camera.statut = statut
                Babycamera.findCameraWithUid(it, camera.uid)?.statut = statut
            }
        }
    }

    fun showScanner() {
        // The scanner's answer comes back in onActivityResult under REQUEST_ADD_CAMERA.
        startActivityForResult(Intent(context, ActivityScanCamera::class.java), REQUEST_ADD_CAMERA)
    }

    override fun onRefresh() {
        refreshCameraList()
        // The spinner is hidden at once; statuses arrive later through onStatusChanged.
        swipeRefreshLayout!!.isRefreshing = false
    }

    // Connection threads remove themselves from their own thread while the main thread adds and clears.
    private val refreshThreads = CopyOnWriteArrayList<ConnectionThread?>()

    /**
     * Called on the connection thread; updateCameraStatus moves the write to the UI thread, and
     * the finished thread is removed from the list.
     */
    override fun onStatusChanged(thread: ConnectionThread, cameraBaby: Babycamera, status: Int) {
        Timber.d("onStatusGot for ${cameraBaby.uid} status $status with thread ${thread.id}")
        updateCameraStatus(cameraBaby, status)
        refreshThreads.remove(thread)
    }

    private fun refreshCameraList() {
        // On the camera's own Wi-Fi, no status threads are started; the serial lookup runs
        // instead.
        if (isOnBabycameraWifi()) {
            fetchSerialNumber()
        } else {
            refreshCameras(true)
        }
    }

    private fun startRefreshThreads(cameras : List<Babycamera>) {
        // interrupt = false asks earlier threads to stop without interrupting them.
        stopRefreshThreads(false)
        for (camera in cameras) {
            // Each thread gets a detached copy, because a managed object cannot cross threads.
            val copyCamera = realm!!.copyFromRealm(camera)
            val thread = ConnectionThread(getFragmentContext(), copyCamera, this)
            thread.start()
            Timber.d("refreshDP2PCameras started on thread ${thread.id}")
            refreshThreads.add(thread)
        }
    }

    /**
     * Only live threads are told to stop, a null entry counts as not alive, and the list is
     * cleared in every case.
     */
    fun stopRefreshThreads(interrupt : Boolean = true) {
        for (thread in refreshThreads) {
            Timber.d("stopRefreshDP2PCameras on ${thread?.id} ")
            if ((thread?.isAlive ?: false) && thread != null) {
                thread.stopConnection(interrupt)
            }
        }
        refreshThreads.clear()
    }

    private fun fetchSerialNumber() {
        object : ProgressTask<Void, Void, Void>(activity, getString(R.string.loading_in_progress), null, true) {
            override fun doInBackground(vararg voids: Void): Void? {
                try {
                    // In access point mode the camera serial number tells which camera this phone is connected to
                    if ("Ap".compareTo(CameraHttpClient.fetchParsedBody(NetworkHelper.gatewayAddress, "/param.cgi?action=list&group=Interface1.NetworkType")) == 0) {
                        // This is reached only when the network type is exactly Ap. An IOException
                        // is logged and leaves currentUid unchanged.
                        val serialNumber = CameraHttpClient.fetchParsedBody(NetworkHelper.gatewayAddress, "/param.cgi?action=list&group=Root.Properties.System.SerialNumber")
                        if (!serialNumber.isNullOrEmpty()) {
                            // filterByUid touches the adapter, so it runs on the UI thread;
                            // nothing happens once the activity is detached.
                            getAttachedActivity()?.runOnUiThread {
                                filterByUid(serialNumber)
                            }
                        }
                    }
                } catch (e: IOException) {
                    Timber.e(e)
                }
                return null
            }
        }.executeParallel()
    }

    fun isOnBabycameraWifi(): Boolean {
        return NetworkHelper.isOnCameraNetwork(getFragmentContext())
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.camera_list, menu)
        addMenuItem = menu!!.findItem(R.id.menu_camera_list_add)
        // The add item is hidden only when an adapter exists and is empty; before the adapter is
        // built, it is shown.
        if (adapter != null && adapter!!.empty) {
            addMenuItem!!.isVisible = false
        } else {
            addMenuItem!!.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result = true
        // Returns false for items this fragment does not handle, so others can handle them.
        if (item!!.itemId == R.id.menu_camera_list_add) {
            showScanner()
        } else if (item.itemId == R.id.menu_camera_list_help) {
            showHelpDialog()
        } else {
            result = false
        }
        return result
    }

    private fun showHelpDialog() {
        val dialog = CamerasHelpFragment()
        // Adding the dialog under DIALOG_TAG lets onPause find and dismiss it.
        childFragmentManager.beginTransaction().add(dialog, DIALOG_TAG).commit()
    }

    private fun filterByUid(connectedUid: String) {
        // currentUid is always stored, even when the adapter is only updated once the fragment is
        // ready, so onCameraSelected still sees it.
        currentUid = connectedUid
        if (isReady()) {
            adapter?.connectedUid = connectedUid
        }
    }

    override fun onAddCameraClick() {
        showScanner()
    }

    override fun onCameraRemove(uid: String) {
        showDeleteDialog(uid)
    }

    override fun onCameraRename(uid: String, name: String) {
        showRenameDialog(uid, name)
    }

    private fun showDeleteDialog(uid: String) {
        // The dialog gets the uid of the camera the delete is for.
        val removeFragment = DialogFragmentBuilder(uid, false, getString(R.string.cameras_delete_dialog_message), getString(R.string.cameras_delete_dialog_title)).build()
        DialogHelper.showDialog(removeFragment, childFragmentManager, "deletedialog")
    }

    private fun showRenameDialog(uid: String, name: String) {
        // The dialog gets the uid and the current name as a pair.
        val renameFragment = TextInputDialogFragment2Builder(Pair(uid, name), false, getString(R.string.cameras_change_name_dialog_message), getString(R.string.cameras_change_name_dialog_title)).build()
        DialogHelper.showDialog(renameFragment, childFragmentManager, "renamedialog")
    }

    companion object {
        const val REQUEST_ADD_CAMERA = 0xABCD
        const val DIALOG_TAG = "KEY_DIALOG"
    }
}
