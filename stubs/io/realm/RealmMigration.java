// Stand-in for io.realm.RealmMigration (never called: the in-process store starts empty).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
