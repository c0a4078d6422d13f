// Stand-in for io.realm.FieldAttribute.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
