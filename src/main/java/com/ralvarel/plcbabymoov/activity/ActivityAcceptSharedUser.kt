/*
 * Asks the user to accept or refuse a camera share and passes the answer on. onCreate injects its
 * dependencies and reads the camera uid and sharer name from the intent. It then starts a
 * 30-second self-close timer and subscribes to both streams of the injected dialog event. onResume
 * builds and shows the dialog. When a stream carries its matching action, the answer goes out on
 * an io thread and the activity finishes on the UI thread.
 */
package com.ralvarel.plcbabymoov.activity

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.mbccommon.IntentExtras
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.ShareApi
import okhttp3.OkHttpClient
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import javax.inject.Inject

/**
 * Asks whether to accept a sharing request from sharerName; either answer is sent through
 * ShareApi.acceptShare and then closes the screen.
 */
class ActivityAcceptSharedUser : AppCompatActivity() {

    /**
     * Checked by the delayed close task. That task is never removed from the Handler, so after
     * onDestroy it still runs but must not call finish.
     */
    private  var destroyed = false
    @Inject
    lateinit var  okhttp: OkHttpClient
    @Inject
    lateinit var dialogEvent : StringPairState
    private var cameraUid : String? = null
    private var sharerName : String? =null
    // The answer subscriptions, dropped in onDestroy since dialogEvent outlives this screen.
    private val subscriptions = CompositeSubscription()
    companion object {
        private  val ACTION_ACCEPT ="accept"
        private  val ACTION_DENY ="deny"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applicationContext.appComponent.inject(this)
        // Either extra may be missing and stay null. cameraUid is read with !! only when an answer
        // arrives, so a missing uid throws at that point, not here.
        cameraUid = intent.getStringExtra(IntentExtras.getUidKey())
        sharerName = intent.getStringExtra(IntentExtras.getNameKey())

        // Close the request screen if it is still alive after 30 seconds
        Handler().postDelayed( object :Runnable {
            override fun run() {
                if( !destroyed) {
                    finish()
                }
            }
        },30000)

        // Only the string "accept" on the first stream acts, and any other value is ignored.
        // observeOn io keeps the acceptShare network call off the main thread, which is why finish
        // is posted back with runOnUiThread.
        subscriptions.add(dialogEvent.first.asFlowable().observeOn(Schedulers.io()).subscribe(object : Action1<String> {
            override fun call(action: String?) {
                if( action == ACTION_ACCEPT){
                    ShareApi.acceptShare(okhttp, cameraUid!!,true)
                    this@ActivityAcceptSharedUser.runOnUiThread ( object : Runnable{
                        override fun run() {
                            finish()
                        }
                    })
                }
            }
        }))

        // The second stream reacts only to "deny" and sends false for the same camera uid, then
        // finishes the same way.
        subscriptions.add(dialogEvent.second.asFlowable().observeOn(Schedulers.io()).subscribe(object : Action1<String> {
            override fun call(action: String?) {
                if( action == ACTION_DENY){
                    ShareApi.acceptShare(okhttp, cameraUid!!,false)
                    this@ActivityAcceptSharedUser.runOnUiThread ( object : Runnable{
                        override fun run() {
                            finish()
                        }
                    })
                }
            }
        }))
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed= true
        // Stops both answer handlers, so an answer given after this screen is gone triggers no
        // share call.
        subscriptions.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        val msg = getString(R.string.partage_asking_for_sharing, sharerName)

        // The accept string is the dialog's main event and the deny string its cancel event. They
        // match the values the two subscriptions in onCreate compare against.
        val df = DialogFragmentBuilder(ACTION_ACCEPT
                                            ,true
                                            ,""
                                            ,msg)
                                            .setEventDialogCancel(ACTION_DENY).build()

        DialogHelper.showDialog(df,supportFragmentManager,"message")
    }
}
