// Stand-in for the accessor interface Realm's annotation processor makes for RealmArea, one getter and setter per field.
package io.realm;

public interface com_zalmerel_hiroyuki2_radiko_data_RealmAreaRealmProxyInterface {
    /** Sets the area code. */
    void realmSet$areaCode(int value);

    /** Sets the area name. */
    void realmSet$areaName(String value);

    /** The area code. */
    int realmGet$areaCode();

    /** Sets the version. */
    void realmSet$version(int value);

    /** The area name. */
    String realmGet$areaName();

    /** The version. */
    int realmGet$version();
}
