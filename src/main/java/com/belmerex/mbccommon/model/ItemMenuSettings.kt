/*
 * Describes settings menu entries, each pairing a title string resource, an icon drawable and the
 * Fragment class to open for it.
 */
package com.belmerex.mbccommon.model

import android.support.v4.app.Fragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.settings.AboutFragment
import com.belmerex.mbccommon.settings.AlertsFragment
import com.belmerex.mbccommon.settings.NightLightFragment
import com.belmerex.mbccommon.settings.SettingsFragment
import com.belmerex.mbccommon.settings.SongsFragment

/**
 * The fields are mutable, but each getItemMenus call builds fresh instances, so changing one entry
 * does not affect later calls.
 */
class ItemMenuSettings(
        var nameId: Int,
        var pictoId: Int,
        var mFragment: Class<out Fragment>) {

    companion object {
        /**
         * The add order is the list order callers receive, and nothing is cached between calls.
         */
        fun getItemMenus(): List<ItemMenuSettings> {
            val datas = ArrayList<ItemMenuSettings>()
            datas.add(ItemMenuSettings(R.string.settings_item_alerte_title, R.drawable.settings_alerts_resgen, AlertsFragment::class.java))
            datas.add(ItemMenuSettings(R.string.settings_item_light_title, R.drawable.settings_light_resgen, NightLightFragment::class.java))
            datas.add(ItemMenuSettings(R.string.settings_item_song_title, R.drawable.settings_songs_resgen, SongsFragment::class.java))
            datas.add(ItemMenuSettings(R.string.settings_nav_title, R.drawable.settings_cog_resgen, SettingsFragment::class.java))
            datas.add(ItemMenuSettings(R.string.settings_item_about_title, R.drawable.settings_help_resgen, AboutFragment::class.java))
            return datas
        }
    }
}
