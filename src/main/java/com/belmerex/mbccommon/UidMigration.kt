package com.belmerex.mbccommon

import b.d.b.n
import com.belmerex.mbccommon.model.SharerUser
import io.realm.RealmObjectSchema
import io.realm.f_2
import io.realm.g_2

object UidMigration {
	internal class UidMigrationCallback (
			private val version: n.b_2
	) : RealmObjectSchema.c_2 {
		override fun a(obj: g_2) {
			// Each visited object takes the current counter, then the counter advances.
			obj.a("uid", version.a)
			version.a++
		}
	}

	/**
	 * Adds a uid field to SharerUser, assigns incrementing values starting at 1 and makes it the primary key.
	 */
	fun migrate(realm: f_2) {
		realm
				.l()
				.a(SharerUser::class.java.simpleName)
				.a("uid", Int::class.java!!)
				.a(UidMigrationCallback(n.b_2().apply { a = 1 }))
				.b("uid")
	}
}
