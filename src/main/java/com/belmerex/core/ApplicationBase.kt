package com.belmerex.core

import android.app.Application
import android.util.Log
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.lazy
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.belmerex.core.context.CoreComponent
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

/**
 * Base [android.app.Application] class, adds custom injector that provides high level entities to the entire
 * app for injection.
 */
abstract class ApplicationBase<T : CoreComponent> : Application(), KodeinAware {

    /**
     * Left as an empty body here; subclasses inherit this instance unchanged.
     */
    override val kodein: Kodein by Kodein.lazy(false) {

    }

    /**
     * Assigned at the start of onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException, which also affects Context.getCoreComponent.
     */
    lateinit var injector: T

    /**
     * Flag indicating whether activities lock their screen orientation.
     */
    open val isOrientationLocked: Boolean
        get() = true

    override fun onCreate() {
        super.onCreate()

        // Created before setupModules so that hook overrides can already use the injector.
        injector = createInjector()

        // Setup any application dependencies (3rd Party Libraries)
        setupModules()

        Realm.init(this)
        // Overrides of configureRealm must return a builder. The returned one is used from here
        // on, not the one passed in.
        val realmConfig = configureRealm(RealmConfiguration.Builder()).build()
        Realm.setDefaultConfiguration(realmConfig)

        initCrashlytics()

        // Set default fonts
        CalligraphyConfig.initDefault(createCalligraphyBuilder().build())
    }

    abstract fun createInjector(): T

    /**
     * Hook for setting up any application dependencies (3rd party libraries).
     *
     * Gets invoked in [onCreate] after the injector has been created.
     */
    open fun setupModules() {

    }

    private fun createCalligraphyBuilder(): CalligraphyConfig.Builder {
        return CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
    }

    /**
     * Hook for configure Realm.
     */
    open fun configureRealm(builder: RealmConfiguration.Builder): RealmConfiguration.Builder {
        return builder
    }

    /**
     * Hook for initialising Crashlytics. The core is configured based upon [isDebugBuild].
     */
    open fun initCrashlytics() {
        val core = CrashlyticsCore.Builder()
                .disabled(!isDebugBuild)
                .build()
        val crashlyticsKit = Crashlytics.Builder()
                .core(core)
                .build()
        Fabric.with(this, crashlyticsKit)
    }


    /**
     * Hook for determining if the current build is an debug build or not.
     */
    abstract val isDebugBuild: Boolean

    /**
     * Hook for determining if crash reports are sent; by default only release builds send them.
     */
    open fun isCrashReportingEnabled(): Boolean = !isDebugBuild

    // Timber trees
    // //////////////////////////////////////////////////////////////////////////////


    /**
     * Log/report exceptions and warnings to Crashlytics.
     */
    class CrashlyticsTree : timber.log.Timber.Tree() {

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug entries are dropped entirely, so only INFO and higher priorities
            // get reported.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            Crashlytics.log(priority, tag, message)

            // A throwable is forwarded only at ERROR or WARN. At INFO or ASSERT only the message
            // is recorded.
            if (t != null) {
                if (priority == Log.ERROR) {
                    Crashlytics.logException(t)
                } else if (priority == Log.WARN) {
                    Crashlytics.logException(t)
                }
            }
        }

    }
}
