// Stand-in for io.realm.DynamicRealm, only as a RealmMigration receives it (migrations never run here).
package io.realm;

public class DynamicRealm {
    DynamicRealm() {}

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
