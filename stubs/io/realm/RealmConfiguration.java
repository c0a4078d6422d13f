// Stand-in for io.realm.RealmConfiguration: the in-process store starts empty, so nothing here is used.
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {}

    public static class Builder {
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
