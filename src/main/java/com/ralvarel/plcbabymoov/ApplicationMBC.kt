package com.ralvarel.plcbabymoov

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import com.belmerex.core.ApplicationBase
import com.belmerex.core.context.ContextHolder
import com.belmerex.mbccommon.MbcApplication
import com.belmerex.mbccommon.Router
import com.belmerex.mbccommon.UidMigration
import com.ralvarel.plcbabymoov.activity.ActivityMBCCameraDetail
import com.ralvarel.plcbabymoov.injection2.AppInjector
import com.ralvarel.plcbabymoov.injection2.DaggerAppComponent
import com.ralvarel.plcbabymoov.preferences.VersionStore
import io.realm.RealmConfiguration
import timber.log.Timber

/**
 * The app's Application: builds the Dagger graph, routes a camera's notification and firmware
 * screens back to that camera's live screen, and sets up the database schema.
 */
class ApplicationMBC : MbcApplication<AppInjector>() {

    companion object {
        /**
         * Schema 1 keys SharerUser by an int uid (UidMigration); older stores are migrated on open.
         */
        const val realmSchemaVersion = 1L
    }

    override fun createInjector(): AppInjector =
            DaggerAppComponent.builder().contextHolder(ContextHolder(this)).build()

    fun appInjector(): AppInjector = injector

    /**
     * A route is a camera uid: the screen to open is that camera's live view.
     */
    override fun createRouter(): Router = object : Router {
        override fun buildIntent(c: Context, route: String): Intent = ActivityMBCCameraDetail.createIntent(c, route)

        override fun getTitle(c: Context): String = c.getString(R.string.app_name)
    }

    override val isDebugBuild: Boolean
        get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    override fun isCrashReportingEnabled(): Boolean = !isDebugBuild

    /**
     * One log tree per process: debug builds log to logcat, others report through Crashlytics.
     */
    override fun setupModules() {
        if (Timber.treeCount() == 0) Timber.plant(if (isDebugBuild) Timber.DebugTree() else ApplicationBase.CrashlyticsTree())
    }

    /**
     * A store of schema 0 (SharerUser without its uid key) gets UidMigration when opened;
     * VersionStore then records the app version whose layout is in place.
     */
    override fun configureRealm(builder: RealmConfiguration.Builder): RealmConfiguration.Builder {
        val configured = super.configureRealm(builder)
                .schemaVersion(realmSchemaVersion)
                .migration { realm, oldVersion, _ ->
                    if (oldVersion < realmSchemaVersion) {
                        UidMigration.migrate(realm)
                    }
                }
        VersionStore.saveVersion(this)
        return configured
    }
}
