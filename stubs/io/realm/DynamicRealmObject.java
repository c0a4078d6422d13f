// Stand-in for io.realm.DynamicRealmObject, only as RealmMigration uses it (never made: migrations never run).
package io.realm;

public class DynamicRealmObject {
    DynamicRealmObject() {}

    public boolean isNull(String fieldName) {
        return true;
    }

    public void setString(String fieldName, String value) {}
}
