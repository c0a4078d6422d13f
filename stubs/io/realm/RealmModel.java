// Stand-in for io.realm.RealmModel.
package io.realm;

public interface RealmModel {
}
