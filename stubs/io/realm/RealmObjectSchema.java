// Stand-in for io.realm.RealmObjectSchema, only as RealmMigration uses it: every call does nothing.
package io.realm;

public class RealmObjectSchema {
    RealmObjectSchema() {}

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public boolean hasField(String fieldName) {
        return false;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
