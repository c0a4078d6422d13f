// Stand-in for io.realm.RealmSchema, only as RealmMigration uses it: the store keeps no schema.
package io.realm;

public class RealmSchema {
    RealmSchema() {}

    /** No class is in the schema of a new store. */
    public RealmObjectSchema get(String className) {
        return null;
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }
}
