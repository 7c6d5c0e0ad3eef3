package com.belmerex.mbccommon

import com.belmerex.core.BaseApplication
import com.belmerex.mbccommon.di.AppComponent
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.p2p.IotcClient
import com.belmerex.mbccommon.settings2.SettingsRegistry
import d.w
import io.realm.k
import io.realm.n

@Suppress("unused")
abstract class MbcApplication<T : AppComponent> : BaseApplication<T>() {

	lateinit var router: Router
	lateinit var refWatcher: com.d.a.b_2
	lateinit var okHttpClient: w

	override fun onCreate() {

		if (com.d.a.a_2.a(this)) {
			// Nothing is initialized in the analyzer process.
			return
		}
		super.onCreate()

		router = createRouter()
		refWatcher = createRefWatcher()
		// Both APIs are set up once per process, in this order, before the settings registry is
		// populated.
		IotcClient.initializeIotcApi()
		IotcClient.initializeAvApi()
		SettingsRegistry.populate(this)

		// One client instance is shared by this field, CameraHttpClient and ShareApi.
		okHttpClient = w()
		CameraHttpClient.httpClient = okHttpClient
		ShareApi.setOkHttpClient(okHttpClient)
	}

	abstract fun createRouter(): Router

	/**
	 * Returns a shared instance by default; subclasses may override to supply their own.
	 */
	open fun createRefWatcher(): com.d.a.b_2 {
		return com.d.a.b_2.a
	}

	override fun initCrashlytics() {
		val crashlyticsKit = com.crashlytics.android.a_2.a_3()
				.a(com.crashlytics.android.c.f_2.a_2().a(!isCrashReportingEnabled()).a())
				.a()
		io.a.a.a.c_2.a(this, crashlyticsKit, com.crashlytics.android.ndk.b_2())
	}

	override fun configureRealm(builder: n.a_2): n.a_2 {
		// Adds this library's module to the builder next to k.n().
		return builder.a(k.n(), com.belmerex.mbccommon.MBCCommonRealmModule())
	}
}
