package com.ralvarel.plcbabymoov.cameralist

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.ShareActionProvider
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.ralvarel.plcbabymoov.adapter.PhotoPagerAdapter
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.helpers.PhotoStorage
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.view.HackyViewPager

/**
 * picture fragment.
 * It allows you to swipe between all pictures
 */


class PictureFragment : BaseFragment() {
    /**
     * The position is an index into the order returned by PhotoStorage.listPhotos().
     */
    private var position: Int = 0
    private var shareProvider:ShareActionProvider? = null


    override fun getLayoutId(): Int {
        return R.layout.fragment_viewpager_picture
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let{
            position = it.getInt(PrefKeys.picturePosKey)
        }

        //anzeigen der menu bar
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //position ersetzen, wenn ein savedInstanceState vorhanden ist
        if (savedInstanceState != null) {
            // A saved position replaces the one from the arguments, so recreation keeps the photo
            // last shown instead of the one first opened.
            position = savedInstanceState.getInt(PrefKeys.picturePosKey)
        }
        //alle photos
        val photos = PhotoStorage.listPhotos()
        //Adapter mit den Photos setzen
        requireView().findViewById<HackyViewPager>(ViewIds.Id.viewPager).adapter = PhotoPagerAdapter(requireActivity(), photos)
        //Erzeugen des Listener
        requireView().findViewById<HackyViewPager>(ViewIds.Id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
            override fun onPageSelected(photo: Int) {
                //photo als aktuelle Position übernehmen, damit diese auch erhalten wird bei Pause ect
                position = photo
                updateShareIntent(photo)
            }

            override fun onPageScrollStateChanged(arg0: Int) {}
        })
        //setzt die Position des Photos
        requireView().findViewById<HackyViewPager>(ViewIds.Id.viewPager).currentItem = position

    }

    //Update die allgemein Share Intent
    private fun updateShareIntent(photo: Int) {
        //Holt sich die Datei aus dem Viewpager
        val file = (requireView().findViewById<HackyViewPager>(ViewIds.Id.viewPager).adapter as PhotoPagerAdapter).getPhoto(photo)
        // If getPhoto returns null for this index, the previous share intent stays in place.
        if (file != null) {
            //baue einen intent zusammen
            val intent = Intent(Intent.ACTION_SEND)
            // A generic image type lets any app that accepts images take the shared file.
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file))
            // The receiving app reads the picture through the app's FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // aktualisiert den Share Intent
            shareProvider?.setShareIntent(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the position kept current by onPageSelected; it is read back in onActivityCreated.
        outState.putInt(PrefKeys.picturePosKey, position)
    }

    //Die Android-typische Share-Anzeige im Menü
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.picture, menu)
        val shareItem = menu.findItem(R.id.menu_picture_share)
        // The cast throws if the menu item has no ShareActionProvider.
        shareProvider = MenuItemCompat.getActionProvider(shareItem) as ShareActionProvider
        // Fills the provider for the photo already shown, since no page change may happen for it.
        updateShareIntent(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
