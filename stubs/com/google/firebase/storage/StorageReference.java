// Stand-in for Firebase Storage's StorageReference: downloads fail (no server here).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public Task<Void> getFile(File destinationFile) {
        // Fails with IOException, whereas Firebase Storage reports a failed download as
        // StorageException.
        return Tasks.forException(new IOException("storage " + path + ": no server here"));
    }
}
