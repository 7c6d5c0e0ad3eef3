/*
 * Lists the people a camera has been shared with and sends new share invitations by mail. onCreate
 * reads the camera uid and ip from the arguments. onActivityCreated removes expired sharers from
 * the inherited Realm and wires up the list and the input field. onClick hands the typed address
 * to ShareApi.shareByMail, whose callback stores the returned SharerUser, opens a chooser for the
 * share intent and refreshes the list through onShareFinished.
 */
package com.belmerex.mbccommon.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.adapter.ShareAdapter
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.model.SharerUser
import kotlinx.android.synthetic.main.fragment_share.*
import okhttp3.OkHttpClient
import javax.inject.Inject

class ShareFragment : BaseFragment(), View.OnClickListener {
    @Inject
    lateinit var okhttp: OkHttpClient

    private var adapter: ShareAdapter? = null
    private var uid: String = ""
    private var ip: String = ""

    override fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_share
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        uid = arguments.getString(PrefKeys.uidKey)
        ip = arguments.getString(PrefKeys.ipKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Remove the sharers whose expiration time has passed
        val list = realm!!.where(SharerUser::class.java)
            .lessThan("mExpirationTime", System.currentTimeMillis())
            .findAll()
        // The query is strict, so a sharer whose mExpirationTime equals the current millisecond is
        // kept. The transaction is skipped when nothing matched.
        if (list.size > 0) {
            realm!!.executeTransaction { _ ->
                list.deleteAllFromRealm()
            }
        }

        recyclerView!!.layoutManager = LinearLayoutManager(activity)

        // Pressing Done on the keyboard acts like tapping Add, and returning true marks the action
        // as handled.
        editText!!.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    buttonAdd!!.performClick()
                    true
                }
                else -> false
            }
        }
        buttonAdd!!.setOnClickListener(this)

        onShareFinished()
    }

    override fun onClick(view: View) {
        val babycamera = Babycamera.findCameraWithUid(realm, uid)
        // Nothing is sent when the uid matches no stored camera or the field is empty.
        if (babycamera != null && !TextUtils.isEmpty(editText!!.text)) {
            ShareApi.shareByMail(
                okhttp,
                activity,
                editText.text.toString(),
                babycamera
            ) { intent, user ->
                realm!!.executeTransaction { transactionRealm ->
                    transactionRealm.copyToRealm(user)
                }

                startActivity(Intent.createChooser(intent, getString(R.string.partage_share_intent)))

                onShareFinished()
            }
        }
    }

    /**
     * The first call builds the adapter and attaches it, and later calls ask it to reload its
     * sharers. Either way, the empty-state text then follows the current item count.
     */
    private fun onShareFinished() {
        if (adapter == null) {
            adapter = ShareAdapter(okhttp, realm!!, activity)
            recyclerView!!.adapter = adapter
        } else {
            adapter!!.reloadSharers()
        }

        if (adapter!!.itemCount == 0) {
            textViewEmpty!!.visibility = View.VISIBLE
        } else {
            textViewEmpty!!.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
