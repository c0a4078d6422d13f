// Stand-in for Cloud Firestore's CollectionReference.
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // The path is joined without any check, whereas Firestore throws IllegalArgumentException
        // for a null or invalid document path.
        return new DocumentReference(path + "/" + documentPath);
    }
}
