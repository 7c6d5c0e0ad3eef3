/*
 * A base Application that, outside LeakCanary's analyzer process, runs the base setup first. It
 * then builds the router and leak watcher from subclass hooks, initializes the IOTC and AV APIs,
 * and fills the settings registry. Finally it creates one OkHttpClient and hands it to
 * CameraHttpClient and ShareApi. It also sets up Crashlytics, with reporting governed by
 * isCrashReportingEnabled, and adds this library's Realm module to the schema.
 */
package com.belmerex.mbccommon

import com.belmerex.core.ApplicationBase
import com.belmerex.mbccommon.di.AppComponent
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.p2p.IotcClient
import com.belmerex.mbccommon.settings2.SettingsRegistry
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import io.realm.Realm
import io.realm.RealmConfiguration
import okhttp3.OkHttpClient

@Suppress("unused")
abstract class MbcApplication<T : AppComponent> : ApplicationBase<T>() {

	lateinit var router: Router
	lateinit var refWatcher: RefWatcher
	lateinit var okHttpClient: OkHttpClient

	override fun onCreate() {

		// The return comes before super.onCreate(), so the analyzer process skips the base setup
		// as well.
		if (LeakCanary.isInAnalyzerProcess(this)) {
			// Nothing is initialized in the analyzer process.
			return
		}
		super.onCreate()

		router = createRouter()
		refWatcher = createRefWatcher()
		IotcClient.initializeIotcApi()
		IotcClient.initializeAvApi()
		SettingsRegistry.populate(this)

		// A single instance is stored here and given to both helpers, so they share one client.
		okHttpClient = OkHttpClient()
		CameraHttpClient.okHttpClient = okHttpClient
		ShareApi.okHttpClient = okHttpClient
	}

	abstract fun createRouter(): Router

	/**
	 * Leak watching stays off unless a subclass overrides this.
	 */
	open fun createRefWatcher(): RefWatcher {
		return RefWatcher.DISABLED
	}

	override fun initCrashlytics() {
		// When crash reporting is off, the core kit is built disabled, but Fabric is still
		// initialized with it.
		val crashlyticsKit = com.crashlytics.android.Crashlytics.Builder()
				.core(com.crashlytics.android.core.CrashlyticsCore.Builder().disabled(!isCrashReportingEnabled()).build())
				.build()
		io.fabric.sdk.android.Fabric.with(this, crashlyticsKit, com.crashlytics.android.ndk.CrashlyticsNdk())
	}

	override fun configureRealm(builder: RealmConfiguration.Builder): RealmConfiguration.Builder {
		// Adds this library's module to the builder next to Realm.getDefaultModule().
		return builder.modules(Realm.getDefaultModule(), MBCCommonRealmModule())
	}
}
