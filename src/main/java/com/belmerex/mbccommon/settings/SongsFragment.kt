/*
 * Lists stored songs in two name-sorted groups, built-in and custom, and seeds the built-in ones
 * when none exist. Tapping a song loads it into a local MediaPlayer; a once-a-second timer then
 * posts seek bar and mm:ss label updates to the UI thread. Users can add a custom song from the
 * device's audio picker, delete a custom song after a confirmation dialog, or upload the
 * last-played song to the camera over HTTP. A client is needed before any of this: one is built
 * from a LAN address argument or looked up in ClientRegistry by uid. If neither gives a client,
 * the screen shows a toast and leaves. The player and timer are created in onStart and released in
 * onStop.
 */
package com.belmerex.mbccommon.settings

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.adapter.SongAdapter
import com.belmerex.mbccommon.dialog.ConfirmDialogFragment
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.dialog.SongsHelpFragment
import com.belmerex.mbccommon.event.IntState
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.p2p.P2PEventListener
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.model.Song
import com.runtime.permission.utils.PermissionUtils
import com.belmerex.core.util.getFragmentContext
import com.belmerex.core.util.popBackStackIfAttached
import io.realm.RealmObject
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_songs.*
import timber.log.Timber
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

class SongsFragment: BaseFragment(), View.OnClickListener, SongAdapter.OnSongClickListener, ContextNameProvider {
    override fun getLayoutResId() = R.layout.fragment_songs
    /**
     * Created in onActivityCreated only when a connection exists; the add-song menu item reads it.
     */
    lateinit var utils: PermissionUtils


    /**
     * Any emission on its first stream is taken as the delete confirmation for selectedSong; the
     * emitted value is not read.
     */
    @Inject
    protected lateinit var event: StringPairState

    @Inject
    protected lateinit var helpEvent: IntState


    /**
     * Created in onStart and released in onStop; onSongClick resets and reloads it for each chosen
     * song.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Ticks every 1000 ms from onStart until onStop cancels it.
     */
    private var playTimer: Timer? = null
    /**
     * Set in onActivityCreated, so timeLabel relies on that having run.
     */
    private var timeFormat: SimpleDateFormat? = null

    /**
     * Becomes true only after a song loads without error; the timer posts progress updates only
     * while it is true.
     */
    private var prepared = false

    private var connection: DP2PClient? = null

    private lateinit var deleteDialog: ConfirmDialogFragment

    private lateinit var helpDialog: SongsHelpFragment

    /**
     * Kept as one instance so onStop can remove it from the seek bar's queue.
     */
    private var progressUpdater: ProgressUpdater? = null

    /**
     * Both come from the fragment arguments, with missing keys read as empty strings; an empty
     * ipAddress selects the registry lookup by uid.
     */
    private var uid = ""
    private var ipAddress = ""

    /**
     * Held so onDestroy can detach the change listener added to it.
     */
    private var songs: RealmResults<Song>? = null

    /**
     * The song last loaded into the player; the upload button sends it, and deleting it stops
     * playback first.
     */
    var clickedSong: Song? = null

    /**
     * Custom song waiting for delete confirmation; set by a long click and cleared once deleted.
     */
    var selectedSong: Song? = null

    /**
     * Runs on the UI thread through mSeekBarTime.post. The seek bar counts whole seconds, so a
     * position of 83,500 ms gives progress 83 and a label starting 01:23.
     */
    private inner class ProgressUpdater : Runnable {
        override fun run() {
            if (mediaPlayer != null && isReadyToPlay()) {
                mSeekBarTime.progress = mediaPlayer!!.currentPosition / 1000
                mTimeTextView.text = timeLabel
            }
        }
    }

    override fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        uid = arguments.getString(PrefKeys.uidKey, "")
        ipAddress = arguments.getString(PrefKeys.ipKey, "")

        // A LAN address gets its own client; otherwise the shared client registered for this uid
        // is used, and it may be null.
        if (ipAddress.isNotEmpty()) {
            connection = DP2PClient(context, lanIp = ipAddress)
        } else {
            connection = ClientRegistry.getClient(uid)

        }

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (connection == null && activity != null) {
            Toast.makeText(activity, R.string.camera_error_get_settings, Toast.LENGTH_SHORT).show()
            popBackStackIfAttached()
        } else {
            utils = PermissionUtils(getFragmentContext())

            // Positions are durations, not times of day: formatted in UTC, 0 ms gives 00:00 in any zone.
            timeFormat = SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

            mImageButtonPlay.setOnClickListener(this)
            mImageViewUpload.setOnClickListener(this)

            mSeekBarTime.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags while playing cause a seek; progress is in seconds, so 42
                    // becomes 42,000 ms.
                    if (mediaPlayer != null && fromUser && mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.seekTo(progress * 1000)
                    }
                }


                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}

            })

            progressUpdater = ProgressUpdater()


            // Recycler
            recyclerView.layoutManager = LinearLayoutManager(context)

            // Any change to any Song, including the default insert and deletions, refreshes the
            // whole adapter.
            songs = realm!!.where(Song::class.java).findAll().apply {
                addChangeListener { songs ->
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }



            // Both are live, name-sorted results, so the adapter sees later inserts and deletes
            // without a new query.
            val babymoovSongs = realm!!.where(Song::class.java).equalTo("isBabymoov", true).findAllSorted("name")
            val customSongs = realm!!.where(Song::class.java).equalTo("isBabymoov", false).findAllSorted("name")

            // Seeds the defaults when no built-in songs exist; the live results above then include
            // them.
            if (babymoovSongs.size == 0) {
                realm?.executeTransaction(DefaultSongsInserter)
            }

            Timber.d("bbmsongs nb ${babymoovSongs?.size} customSongs nb ${customSongs.size}")



            recyclerView.adapter = SongAdapter(context, babymoovSongs, customSongs, this)



            // When a song is selected, playback stops first if that song is loaded. It is then
            // deleted in a transaction and the selection is cleared. With no selection nothing
            // happens.
            subscriptions.add(event.first.asFlowable().subscribe { songName ->
                if (selectedSong != null) {
                    if (selectedSong == clickedSong) {
                        stopPlayback()
                        clickedSong = null
                    }

                    realm?.executeTransaction {
                        RealmObject.deleteFromRealm(selectedSong)
                    }

                    selectedSong = null
                }
            })
        }
    }


    /**
     * Starts or resumes a loaded player and shows the pause icon.
     */
    private fun startPlayback() {
        mediaPlayer?.start()

        mImageButtonPlay?.setImageResource(R.drawable.pause_device_resgen)
    }

    /**
     * Pauses only a playing player, but shows the play icon in every case.
     */
    private fun pausePlayback() {

        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer?.pause()
        }

        mImageButtonPlay?.setImageResource(R.drawable.play_device_resgen)
    }

    /**
     * Stops and resets only a playing player; a paused one keeps its loaded song.
     */
    private fun stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
                mediaPlayer!!.reset()
            }
        }

       mImageButtonPlay.setImageResource(R.drawable.play_device_resgen)
    }

    /**
     * When a song ends, only the icon goes back to play; the player keeps the song loaded.
     */
    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer().apply {
            setOnCompletionListener { mImageButtonPlay.setImageResource(R.drawable.play_device_resgen) }
        }
    }

    override fun onStart() {
        super.onStart()

        if (connection != null) {
            // Timer tasks run on a background thread, so UI work is posted to mSeekBarTime. With
            // delay 0 the first tick is immediate.
            playTimer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        if (isReadyToPlay()) {

                            if (prepared) {

                                mSeekBarTime.post(progressUpdater)
                            }
                        }
                    }
                }, 0, 1000)
            }

            // A fresh player is made on every start because onStop releases the previous one.
            initMediaPlayer()
        }
    }


    override fun onPause() {
        super.onPause()

        // close dialogs when switching activities
        if(::deleteDialog.isInitialized) {
            // A non-null dialog means the fragment's dialog was created and can be dismissed.
            if (deleteDialog.dialog != null) {
                deleteDialog.dismiss()
            }
        }

        if (::helpDialog.isInitialized) {
            if (helpDialog.dialog != null) {
                helpDialog.dismiss()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // A cancelled Timer cannot be rescheduled, which is why onStart builds a new one; purge
        // drops the cancelled tasks.
        if (playTimer != null) {
            playTimer?.cancel()
            playTimer?.purge()
        }

        if (mSeekBarTime != null && progressUpdater != null) {
            // Removes an update that was posted but has not run yet.
            mSeekBarTime?.removeCallbacks(progressUpdater)
        }

        if (mediaPlayer != null) {
            mediaPlayer?.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        songs?.removeAllChangeListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.song, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result: Boolean

        if (item!!.itemId == R.id.menu_add_song) {
            result = true

            // Permission is requested only when it is missing and runtime permissions apply. The
            // result callback only passes to super, so after granting the user picks the item
            // again.
            if (!utils.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) && utils.isRuntimePermissionRequired()) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_CODE)
            } else {
                // The picker returns a content URI to onActivityResult; request code 1 is not
                // checked there.
                val audioIntent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                if (fr.openium.androkit.helper.IntentHelper.isResolvable(audioIntent, context)) {
                    startActivityForResult(audioIntent, 1)
                } else {
                    Toast.makeText(context, R.string.musique_no_app_found, Toast.LENGTH_SHORT).show()
                }
            }
        } else if (item.itemId == R.id.menu_song_help) {
            result = true
            showHelpDialog()
        } else {
            result = super.onOptionsItemSelected(item)
        }

        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showHelpDialog(){
        // Added without a tag. commitAllowingStateLoss still commits after state has been saved,
        // but the dialog may then be lost on restore.
        helpDialog = SongsHelpFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(helpDialog, null)
        transaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result with a URI is used, whatever its resultCode. The TITLE column of the first
        // row becomes the song name. The URI string becomes the path, which onSongClick parses
        // back.
        if (isReadyToPlay()) {
            if (data!=null && data.data!=null) {
                val contentUri = data.data
                val cursor: Cursor? = activity.contentResolver.query(contentUri,null, null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val title = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE))
                        val path = contentUri.toString()
                        val s = Song(title, path, false)

                        realm?.executeTransaction {
                            realm?.copyToRealm(s)
                        }
                    }

                    // Closed whether or not a row was found.
                    cursor.close()
                }
            }
        }
    }

    /**
     * For example, a position of 83,500 ms and a duration of 180,000 ms give 01:23/03:00; without
     * a player the label is empty.
     */
    private val timeLabel: String
        get() {

            var label = ""

            if (mediaPlayer != null) {
                label = timeFormat!!.format(mediaPlayer!!.currentPosition) + "/" + timeFormat!!.format(mediaPlayer!!.duration)
            }

            return label

        }

    override fun onSongClick(song: Song) {
        if (isReadyToPlay()) {
            // The player is reset before a new data source can be set on it.
            mediaPlayer!!.reset()

            try {
                // Built-in songs are read from app assets through a descriptor with offset and
                // length; custom ones are read from their content URI.
                if (song.isBabymoov) {
                    val assetFileDescriptor = activity.assets.openFd(song.path)

                    mediaPlayer!!.setDataSource(
                        assetFileDescriptor.fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.declaredLength
                    )
                } else {
                    mediaPlayer!!.setDataSource(activity, Uri.parse(song.path))
                }

                // Loads the song synchronously, so duration is valid right after this.
                mediaPlayer!!.prepare()

            } catch (e: IOException) {
                // A failed load is logged, and the song is neither played nor marked prepared.
                e.printStackTrace()
                prepared = false
                return
            }

            startPlayback()

            //update progress bar
            mSeekBarTime.max = mediaPlayer!!.duration / 1000

            prepared = true
            clickedSong = song
        }
    }

    override fun onSongLongClick(song: Song) {
        // Built-in songs cannot be deleted, so long clicks on them are ignored.
        if (!song.isBabymoov) {
            selectedSong = song

            val title = getString(R.string.musique_delete_title)
            val content = getString(R.string.musique_delete_content, song.name)

            // Confirming this dialog is what makes event.first emit.
            deleteDialog = DialogFragmentBuilder(song.name, true, content, title).build()
            DialogHelper.showDialog(deleteDialog, childFragmentManager, "message")
        }
    }

    override fun onClick(view: View) {
        if (view == mImageButtonPlay) {
            // Toggles play and pause; this relies on onStart having created the player.
            if (mediaPlayer!!.isPlaying) {
                pausePlayback()
            } else {
                startPlayback()
            }
        } else if (view == mImageViewUpload) {
            // Uploading needs the camera's address (so a LAN connection) and a clicked song.
            // copyFromRealm hands the client a detached copy.
            val ip = connection!!.IP
            if (!ip.isNullOrBlank()) {
                if(clickedSong!=null) {
                    // Pause the current song before uploading it
                    pausePlayback()

                    // The callbacks may arrive after the view is gone, hence the view checks. A
                    // successful upload also disconnects the client.
                    CameraHttpClient.uploadSong(ip, activity, realm!!.copyFromRealm(clickedSong!!), object: P2PEventListener {
                        override fun onFailure(command: String?, code: Int, message: String?) {
                            if (this@SongsFragment.view != null) {
                                Snackbar.make(this@SongsFragment.view!!, R.string.musique_upload_error, Snackbar.LENGTH_SHORT).show()
                            }
                        }

                        override fun onSuccess(command: String?, response: String?) {
                            stopStreamsAndDisconnect()

                            if (this@SongsFragment.view != null) {
                                Snackbar.make(this@SongsFragment.view!!, R.string.musique_envoi_success, Snackbar.LENGTH_SHORT).show()
                            }
                        }

                    })

                }
            } else {
                // Shown when the client has no address to upload to.
                Snackbar.make(this@SongsFragment.view!!, R.string.musique_remote_sending_error, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Called only after a successful upload.
     */
    private fun stopStreamsAndDisconnect() {
        connection!!.disconnectNow()
    }

    /**
     * Title shown for this screen in the settings list.
     */
    override fun getName(applicationContext: Context) = context.getString(R.string.settings_item_song_title)

    override fun onDestroyView() {
        super.onDestroyView()
    }



    companion object {

        /**
         * Passed with the storage permission request.
         */
        const val PERMISSION_REQUEST_CODE = 43981

    }
}
