/*
 * Downloads two PNG images from Firebase Storage into the cache directory and reads a URL string
 * from a Firestore document. fetchAbm starts all three requests at once and returns without
 * waiting. The downloads have only failure listeners, and the Firestore success callback stores
 * the URL in abmUrl. Every failure is only logged. isAbmReady turns true once both files are
 * readable and the URL is set, while hasCachedFiles checks only the files.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.content.Context
import com.zalmerel.hiroyuki2.radiko.Logger
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File

class AbmFileOperator(private val context: Context) : OnFailureListener,
        OnSuccessListener<DocumentSnapshot> {

    private val storageRef = FirebaseStorage.getInstance().reference

    /**
     * Each access builds a new File, but the paths are fixed, so downloaded files stay between
     * fetches until deleteFiles removes them.
     */
    val backgroundFile: File
        get() =  File(context.cacheDir, "abm_background.png")

    val screenshotFile: File
        get() =  File(context.cacheDir, "abm_screenshot.png")

    var abmUrl: String? = null
        private set

    fun isAbmReady(): Boolean {
        return backgroundFile.canRead() && screenshotFile.canRead() && abmUrl != null
    }

    fun hasCachedFiles(): Boolean {
        return backgroundFile.canRead() && screenshotFile.canRead()
    }

    fun fetchAbm() {
        val localFileBackground = backgroundFile
        storageRef.child("image").child("abm_background.png")
                .getFile(localFileBackground)
                .addOnFailureListener(this)

        val localFileScreenshot = screenshotFile
        storageRef.child("image").child("abm_screenshot.png")
                .getFile(localFileScreenshot)
                .addOnFailureListener(this)

        FirebaseFirestore.getInstance()
                .collection("AbmUrl")
                .document("AbmUrl")
                .get()
                .addOnFailureListener(this)
                .addOnSuccessListener(this)
    }

    override fun onSuccess(documentSnapshot: DocumentSnapshot) {
        readAbmUrl(documentSnapshot)
    }

    override fun onFailure(e: Exception) {
        Logger.recordThrowable(e)
    }

    fun readAbmUrl(documentSnapshot: DocumentSnapshot) {
        // Stays null if the document lacks the field, which keeps isAbmReady false.
        abmUrl = documentSnapshot.getString("AbmUrl")
    }

    fun deleteFiles() {
        if (backgroundFile.exists()) backgroundFile.delete()
        if (screenshotFile.exists()) screenshotFile.delete()
    }
}
