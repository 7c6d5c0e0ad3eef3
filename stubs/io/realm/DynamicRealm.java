// Stand-in for io.realm.DynamicRealm (Realm Java): the untyped view of the in-memory Realm that a
// RealmMigration receives.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;
    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.store = store;
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
