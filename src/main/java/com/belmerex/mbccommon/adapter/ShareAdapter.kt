/*
 * Lists SharerUser records from Realm, and each row shows a name and a switch for whether sharing
 * is on. Flipping a switch calls ShareApi.setShareEnabled in a parallel ProgressTask. Only a
 * successful response writes the new state into Realm, inside a transaction. Any other result
 * shows an error toast. The activity is held through a WeakReference, and no request starts once
 * it has been collected. reloadSharers queries the records again and redraws the list.
 */
package com.belmerex.mbccommon.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.model.SharerUser
import io.realm.Realm
import io.realm.RealmResults
import okhttp3.OkHttpClient
import okhttp3.Response
import java.lang.ref.WeakReference

class ShareAdapter(val okhttp: OkHttpClient, private val realm: Realm,
                   activity: Activity): RecyclerView.Adapter<ShareAdapter.ShareViewHolder>() {
    private val activityRef = WeakReference<Activity>(activity)
    /**
     * Loads every SharerUser with no filter or sort, in the order Realm returns them.
     */
    private var sharers: RealmResults<SharerUser> = realm.where(SharerUser::class.java).findAll()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R2.layout.item_share_list, parent, false)
        return ShareViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        val sharer = sharers[position]
        val name = holder.itemView.findViewById<TextView>(R2.id.textViewDescription)!!
        name.text = sharer.mName
        val switch = holder.itemView.findViewById<SwitchCompat>(R2.id.switchView)!!
        // A recycled view still holds the listener of the sharer it showed before
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = sharer.mEnabled
        // The udid and shareno are read when the row is bound, so the listener sends this row's
        // values. The !! throws if the sharer has no server record.
        val udid = sharer.mSharerUserServer!!.udid
        val shareno = sharer.mSharerUserServer!!.shareno
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            val activity = activityRef.get()
            if (activity != null) {
                object : ProgressTask<Void, Void, Response?>(activity, activity.getString(R2.StringRes.loading_in_progress), null, false) {
                    override fun doInBackground(vararg voids: Void): Response? =
                            ShareApi.setShareEnabled(okhttp, udid, shareno, isChecked)

                    override fun onPostExecute(result: Response?) {
                        super.onPostExecute(result)
                        // The local flag changes only after the server accepts the change, so
                        // Realm does not record a state the server refused.
                        if (result != null && result.isSuccessful) {
                            // A default Realm instance is opened here and closed by use once the
                            // transaction ends.
                            Realm.getDefaultInstance().use {
                                it.executeTransaction {
                                    sharer.mEnabled = isChecked
                                }
                            }
                        }
                        else if (activityRef.get() != null)
                            Toast.makeText(activityRef.get(), R2.StringRes.partage_error_message, Toast.LENGTH_SHORT).show()
                    }
                }.executeParallel()
            }
        }
        switch.setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * Uses the record's hashCode as the id, and 0 for a position outside the list. With 3 sharers,
     * position 3 gives 0.
     */
    override fun getItemId(position: Int): Long  = if (sharers.size > 0 && sharers.size > position) sharers[position].hashCode().toLong() else 0L

    override fun getItemCount() = sharers.size

    fun reloadSharers() {
        sharers = realm.where(SharerUser::class.java).findAll()
        notifyDataSetChanged()
    }

    class ShareViewHolder(view: View): RecyclerView.ViewHolder(view)
}
