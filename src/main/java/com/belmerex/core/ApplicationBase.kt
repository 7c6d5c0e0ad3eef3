package com.belmerex.core

import android.app.Application
import android.util.Log
import com.c.a.a.b_2
import com.c.a.a.d_2
import com.c.a.a.j
import com.crashlytics.android.a_2
import com.crashlytics.android.c.f_2
import com.belmerex.core.context.EventListener
import io.a.a.a.c_2
import io.realm.k
import io.realm.n
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

/**
 * Base [android.app.Application] class, adds custom injector that provides high level entities to the entire
 * app for injection.
 */
abstract class ApplicationBase<T : EventListener> : Application(), d_2 {

    /**
     * Left as an empty body here; subclasses inherit this instance unchanged.
     */
    override val kodein: b_2 by j.a(b_2.a, false) {

    }

    /**
     * Assigned at the start of onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException, which also affects Context.getCoreComponent.
     */
    lateinit var injector: T

    /**
     * Flag indicating whether activities lock their screen orientation.
     */
    open val isEnabled: Boolean
        get() = true

    override fun onCreate() {
        super.onCreate()

        // Created before setupModules so that hook overrides can already use the injector.
        injector = createInjector()

        // Setup any application dependencies (3rd Party Libraries)
        setupModules()

        k.a(this)
        // Overrides of configureRealm must return a builder. The returned one is used from here
        // on, not the one passed in.
        val realmConfig = configureRealm(n.a_2()).a()
        k.b(realmConfig)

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
    open fun configureRealm(builder: n.a_2): n.a_2 {
        return builder
    }

    /**
     * Hook for initialising Crashlytics. The core is configured based upon [isDebugBuild].
     */
    open fun initCrashlytics() {
        val core = f_2.a_2()
                .a(!isDebugBuild)
                .a()
        val crashlyticsKit = a_2.a_3()
                .a(core)
                .a()
        c_2.a(this, crashlyticsKit)
    }


    /**
     * Hook for determining if the current build is an debug build or not.
     */
    abstract val isDebugBuild: Boolean

    // Timber trees
    // //////////////////////////////////////////////////////////////////////////////


    /**
     * Log/report exceptions and warnings to Crashlytics.
     */
    class CrashlyticsTree : g.a.a_2.b_2() {

        override fun a(priority: Int, tag: String?, message: String?, t: Throwable?) {
            // Verbose and debug entries are dropped entirely, so only INFO and higher priorities
            // get reported.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            a_2.a(priority, tag, message)

            // A throwable is forwarded only at ERROR or WARN. At INFO or ASSERT only the message
            // is recorded.
            if (t != null) {
                if (priority == Log.ERROR) {
                    a_2.a(t)
                } else if (priority == Log.WARN) {
                    a_2.a(t)
                }
            }
        }

    }
}
