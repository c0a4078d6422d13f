// Stand-in for io.realm.RealmObject: a plain base class, the store keeps model instances as they are.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
