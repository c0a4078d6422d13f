/*
 * Lists downloaded programs from Realm in a RecyclerView and sends the ones checked in the adapter
 * to another app as an ACTION_SEND_MULTIPLE intent. share() starts shareFiles(false), which
 * collects a content URI and MIME type for each checked record and probes each file by reading one
 * byte. If a probe fails with a permission-denied IOException, Dexter asks for
 * WRITE_EXTERNAL_STORAGE instead of sharing. A grant reruns shareFiles(true) without probing, and
 * a denial shows a dialog whose OK result, under request code 17, asks again.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.adapter.ShareRvAdapter
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment_
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.realm.Realm
import io.realm.RealmResults

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.TreeSet

class ShareFragment : Fragment() {

    companion object {
        fun newInstance(): ShareFragment {
            val it = ShareFragment()

            it.arguments = Bundle()
            return it
        }

        /**
         * True when at least one activity matching the default category resolves the intent, so a
         * share intent is started only if some app can receive it.
         */
        fun canHandleIntent(context: Context, i: Intent): Boolean {
            return context.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size > 0
        }

        /**
         * Maps a path to a MIME type by its lower-cased ending: "Show.M4A" becomes "show.m4a" and
         * yields "audio/aac", the same as an aac file; any other ending throws
         * IllegalArgumentException, which shareFiles does not catch.
         */
        fun getMimeType(filePath: String): String {
            val path = filePath.lowercase(Locale.US)
            return when {
                path.endsWith("mp3") -> "audio/mp3"
                path.endsWith("wav") -> "audio/wav"
                path.endsWith("aac") -> "audio/aac"
                path.endsWith("m4a") -> "audio/aac"
                path.endsWith("flac") -> "audio/flac"
                else -> throw IllegalArgumentException(filePath)
            }
        }
    }

    private var adapter: ShareRvAdapter? = null
    private var prgResults: RealmResults<PrgData>? = null
    // Opened in onCreate and closed in onDestroy.
    private var realm: Realm? = null

    private val pmsListener = object : PermissionListener {

        override fun onPermissionGranted(response: PermissionGrantedResponse) {
            shareFiles(true)
        }

        override fun onPermissionDenied(response: PermissionDeniedResponse) {
            // Shows the permission dialog through Util.showDialogOnce under tag "18"; its target
            // request code 17 routes its OK result back to onActivityResult. Nothing is shown when
            // the fragment has no FragmentManager.
            this@ShareFragment.fragmentManager?.let {
                Util.showDialogOnce(it, PermissionDialogFragment_.builder().build().also { frag ->
                    frag.setTargetFragment(this@ShareFragment, 17)
                }, "18")
            }
        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
            // Continues straight to the system prompt without showing a rationale.
            token.continuePermissionRequest()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        // prgResults and the adapter's data come from this Realm and cannot be read after it is
        // closed.
        realm!!.close()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Lists only records with dlStatus 100 and a non-null filePath, as live results of the
        // fragment's Realm.
        prgResults = realm!!.where(PrgData::class.java).equalTo("dlStatus", 100).isNotNull("filePath").findAll()
        if (adapter == null) {
            adapter = ShareRvAdapter(this, prgResults!!)
            requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
            // Stable ids must be set before the adapter is attached, since RecyclerView rejects
            // the change once observers are registered.
            adapter!!.setHasStableIds(true)
            requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter
        }
    }

    fun share() {
        shareFiles(false)
    }

    private fun shareFiles(accessGot: Boolean) {

        // Nothing is shared before the view has built the adapter or while the fragment has no
        // context.
        if (adapter == null) {
            return
        }
        if (context == null) {
            return
        }

        val checkedIds = adapter!!.checkedIds
        val uris = mutableListOf<Uri?>()
        // A TreeSet keeps each type once and sorted: two mp3 files and one flac give
        // ["audio/flac", "audio/mp3"].
        val mimeTypes = TreeSet<String?>()
        var cannotReadFile = false

        for (prgId in checkedIds) {

            // Ids whose record is gone or has no file path are skipped silently.
            val prgData: PrgData = realm!!.where(PrgData::class.java).equalTo("prgId", prgId).findFirst() ?: continue
            val cachePath = prgData.filePath ?: continue
            val file = File(cachePath)

            // Only an IOException whose message contains "permission denied" sets the flag; other
            // read errors are ignored and the file is still added.
            if (!accessGot) {
                try {
                    file.inputStream().use {
                        it.read() // to check access
                    }
                } catch (e: IOException) {
                    if (e.message?.lowercase(Locale.US)?.contains("permission denied") == true) {
                        cannotReadFile = true
                    }
                }
            }
            uris.add(FileProvider.getUriForFile(context!!, "com.example.radiko.fileprovider", file))
            mimeTypes.add(getMimeType(cachePath))
        }

        // When no checked id resolved to a file, there is neither a share nor a permission
        // request.
        if (uris.isEmpty()) {
            return
        }

        val types = mimeTypes.toTypedArray()

        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

        // Checked before the permission step, so storage access is not requested when no app could
        // take the files.
        if (!canHandleIntent(context!!, shareIntent)) {
            WrapperActivity.showToast(context!!, R.string.share_fail_of_cannot_access_to_any_share_app, 0)
            return
        }

        // The built intent is dropped here; after a grant, shareFiles(true) rebuilds it and starts
        // it.
        if (cannotReadFile) {
            askPermission()
        } else {
            startActivity(shareIntent)
        }
    }

    /**
     * Only an OK result for request code 17 is handled, and it restarts the permission request;
     * every other result goes to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // returned from the permission dialog
                17 -> {
                    askPermission()
                    return
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Dexter errors are only logged; the outcome of the request goes to pmsListener.
     */
    private fun askPermission() {
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(pmsListener)
            .withErrorListener { error -> Logger.logThrowable(Throwable(error.toString())) }
            .check()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
