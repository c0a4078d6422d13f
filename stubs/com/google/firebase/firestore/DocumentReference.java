// Stand-in for Cloud Firestore's DocumentReference: reads fail (no server here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        // Fails with IOException, whereas Firestore reports a failed read as
        // FirebaseFirestoreException.
        return Tasks.forException(new IOException("firestore " + path + ": no server here"));
    }
}
