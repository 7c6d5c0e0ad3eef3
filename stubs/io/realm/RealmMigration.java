// Stand-in for io.realm.RealmMigration (Realm Java): run when a stored schema is older than the configured version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
