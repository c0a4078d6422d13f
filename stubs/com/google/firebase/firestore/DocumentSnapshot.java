// Stand-in for Cloud Firestore's DocumentSnapshot: a document's fields.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public String getString(String field) {
        Object value = data.get(field);
        // A value of another type gives null here, unlike Firestore, which throws a
        // RuntimeException for a field that is not a String.
        return value instanceof String ? (String) value : null;
    }
}
