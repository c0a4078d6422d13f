// Stand-in for the accessor interface Realm's annotation processor makes for RealmArea, under the names RealmArea.kt overrides.
package io.realm;

public interface com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface {
    /** Sets the area code. */
    void b(int value);

    /** Sets the area name. */
    void b(String value);

    /** The area code. */
    int c();

    /** Sets the version. */
    void c(int value);

    /** The area name. */
    String d();

    /** The version. */
    int e();
}
