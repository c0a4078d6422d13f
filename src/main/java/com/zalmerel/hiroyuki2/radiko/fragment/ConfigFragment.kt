/*
 * A settings screen fragment that shows and edits download-output options, a headphone-unplug
 * switch and the app version, and opens external pages, the licenses screen, an alert and the
 * timer activity. Everything it persists lives in the "radiko_conf" SharedPreferences. Choosing an
 * output goes from the file-config dialog (request code 16) into onActivityResult. An
 * external-storage choice then goes through a Dexter WRITE_EXTERNAL_STORAGE request, and only a
 * grant reaches saveFileOutput. A denial opens a permission dialog whose result (code 17) loops
 * back into askPermission. After a save, updateDownloadStatus refreshes the status rows.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.OnTimerActivity
import com.zalmerel.hiroyuki2.radiko.dialog.FileConfigDialogFragment
import com.zalmerel.hiroyuki2.radiko.dialog.PermissionDialogFragment
import com.zalmerel.hiroyuki2.radiko.presenter.SimplePresenter
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener

import java.io.File

/**
 * Registers itself as the checked-change listener of the unplug switch, so onCheckedChanged
 * receives every toggle.
 */
class ConfigFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the most recent listener built by askPermission; each new request replaces it.
     */
    private var permissionListener: PermissionListener? = null
    /**
     * Pixel height read from a dimension resource in onAttach; applyBottomPadding uses it when a
     * player is present.
     */
    private var bottomPadding = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read once on attach so the value is ready before onResume first calls applyBottomPadding.
        bottomPadding = context.resources.getDimensionPixelSize(2131165276)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(2131492933, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume, so a change in the presenter's answer takes effect when the
        // user returns to this screen.
        applyBottomPadding(SimplePresenter(context).shouldHideBottomPadding())
    }

    /**
     * Needs the fragment view to exist, because every lookup below dereferences view with !!, so
     * it is only called from onViewCreated.
     */
    private fun setupClickListeners() {
        activity?.apply {
            updateDownloadStatus(this)
            updateAppVersion(this)
            // The stored value is set before the listener is attached on the last line of this
            // method, so restoring the initial state does not write back to preferences. The
            // default is true when the key is absent.
            view!!.findViewById<SwitchCompat>(R.id.unplugSwitch).isChecked = this.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE).getBoolean(
                "enable_noisy_listener", true)
        }

        view!!.findViewById<View>(R.id.confLib).setOnClickListener { openLicenses() }
        view!!.findViewById<View>(R.id.confImage).setOnClickListener { showAlertDialog() }
        view!!.findViewById<View>(R.id.confDl).setOnClickListener {
            showFileConfigDialog()
        }
        view!!.findViewById<View>(R.id.confApk).setOnClickListener { openManual() }

        view!!.findViewById<View>(R.id.confFaq).setOnClickListener { openFaq() }

        view!!.findViewById<View>(R.id.confTimer).setOnClickListener { openTimerActivity() }

        view!!.findViewById<View>(R.id.confTrain).setOnClickListener { openTrainPage() }

        view!!.findViewById<SwitchCompat>(R.id.unplugSwitch).setOnCheckedChangeListener(this)
    }

    private fun openLicenses() {
        // The title is a static setting on the licenses activity, so it must be set before the
        // activity is started.
        OssLicensesMenuActivity.setActivityTitle(getString(2131820731))
        context?.let {
            startActivity(Intent(it, OssLicensesMenuActivity::class.java))
        }
    }

    private fun showAlertDialog(): MaterialDialog {
        return MaterialDialog(context!!).show {
            message(2131820659)
            positiveButton(android.R.string.ok)
        }
    }

    private fun showFileConfigDialog() {
        val dialog = FileConfigDialogFragment.newInstance()
        // Request code 16 routes the dialog's result into onActivityResult; the tag "17" passed
        // below is only the fragment tag.
        dialog.setTargetFragment(this, 16)

        fragmentManager?.let {
            Util.showDialogOnce(it, dialog, "17")
        }
    }

    private fun openManual() {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://docs.example/"))
        activity?.startActivity(intent)
    }

    private fun openFaq() {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://docs.example/faq.html"))
        activity?.startActivity(intent)
    }

    private fun openTimerActivity() {
        startActivity(Intent(context, OnTimerActivity::class.java))
    }

    private fun openTrainPage() {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"))
        activity?.startActivity(intent)
    }


    /**
     * Persists the switch state under the same key that setupClickListeners reads, with apply(),
     * which writes asynchronously.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity?.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("enable_noisy_listener", isChecked)
            ?.apply()
    }


    override fun onDestroy() {
        // Drops this fragment's reference to the last permission listener, which captures the
        // fragment through its callbacks.
        permissionListener = null
        super.onDestroy()
    }

    /**
     * When noPlayer is true the padding is 0; otherwise it is the dimension read in onAttach, e.g.
     * false gives bottomPadding.
     */
    fun applyBottomPadding(noPlayer: Boolean) {
        val padding = if (noPlayer) 0 else bottomPadding
        val root = view?.findViewById<ScrollView>(R.id.root)
        Util.setBottomPadding(root, padding)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result or missing data is handed to the superclass and nothing is saved.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Missing extras default to external = true and format -1.
        val external = data.getBooleanExtra("FILE_OUTPUT_TO_EXTERNAL", true)
        val radioId = data.getIntExtra("FILE_OUTPUT_FORMAT", -1)

        // 16: result of the file config dialog, 17: result of the permission dialog
        when (requestCode) {
            16 -> {
                // Only external output needs the storage permission. For example, a result of 16
                // with external = false is saved straight away with no permission prompt.
                if (external) {
                    askPermission(radioId, external)
                } else {
                    saveFileOutput(radioId, external)
                }
            }
            17 -> {
                // The permission dialog's OK result retries the whole permission request with the
                // values it carried.
                askPermission(radioId, external)
            }
        }
    }

    /**
     * Writes both output settings in one editor and then refreshes the status rows from the
     * just-applied values.
     */
    private fun saveFileOutput(radioId: Int, external: Boolean) {
        activity?.apply {
            this.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                .edit().apply {
                    putBoolean("file_output_to_external", external)
                    putInt("file_output_format", radioId)
                    apply()
                }
            updateDownloadStatus(this)
        }
    }

    /**
     * Defaults are non-external output and format 0, so a fresh install shows the format-0 name
     * and the non-external label, and the path row stays hidden.
     */
    private fun updateDownloadStatus(context: Context) {
        val prefs = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
        val outputToExternal = prefs.getBoolean("file_output_to_external", false)
        val outputFileFormat = prefs.getInt("file_output_format", 0)

        // The status text is "<format name> - <location label>", e.g. format 2 stored external
        // gives the name for 2, then " - ", then the external label.
        val fileConfString = buildRadioName(context, outputFileFormat) + " - " + buildOutputLabel(context, outputToExternal)
        view!!.findViewById<TextView>(R.id.dlStatusTv).text = fileConfString

        // The path row appears only when external output is chosen, the write permission is
        // granted and storage is mounted; any failed condition hides it.
        if (outputToExternal && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val musicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            // The shown path is the public Music directory plus a "radiko" subfolder. It is only
            // displayed here; no directory is created.
            val dstDirectory = File(musicRoot, "radiko")
            val saveTo = "保存先: " + dstDirectory.path
            view!!.findViewById<TextView>(R.id.dlPathTv).text = saveTo
            view!!.findViewById<TextView>(R.id.dlPathTv).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.dlPathTv).visibility = View.GONE
        }
    }

    private fun updateAppVersion(context: Context) {
        // If the package lookup fails, the error is logged and the whole version row is hidden
        // instead of showing an empty value.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            view!!.findViewById<TextView>(R.id.appVerTv).text = pInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logThrowable(e)
            view!!.findViewById<View>(R.id.appVerView).visibility = View.GONE
        }
    }

    /**
     * Runs through the activity, so nothing happens when the fragment is detached.
     */
    private fun askPermission(radioId: Int, external: Boolean) {
        activity?.apply {
            // Uses the activity's support fragment manager for the denial dialog, not the
            // fragment's own manager used by showFileConfigDialog.
            val fragmentManager = supportFragmentManager

            permissionListener = object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    saveFileOutput(radioId, external)
                }

                // The dialog receives the same format and location choice, so its OK result can
                // re-enter askPermission through request code 17.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    val dialog = PermissionDialogFragment.newInstance(radioId, external)
                    dialog.setTargetFragment(this@ConfigFragment, 17)
                    Util.showDialogOnce(fragmentManager, dialog, "18")
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    // Continues the request immediately, so the system prompt appears without a
                    // separate explanation step.
                    token.continuePermissionRequest()
                }
            }
            // check() starts the request; the outcome arrives asynchronously in the listener
            // above, and request errors are only logged.
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(permissionListener)
                .withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError) {
                        Logger.logThrowable(Throwable(error.toString()))
                    }
                })
                .check()
        }
    }

    override fun onDestroyView(){
        super.onDestroyView()
    }

    companion object {

        /**
         * The arguments bundle is empty; the fragment reads all its state from preferences.
         */
        fun newInstance(): ConfigFragment {
            val args = Bundle()

            val fragment = ConfigFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Chooses between two string resources: the first for external output, the second
         * otherwise.
         */
        private fun buildOutputLabel(context: Context, external: Boolean): String {
            return if (external) {
                context.getString(2131820790)
            } else {
                context.getString(2131820791)
            }
        }

        private fun buildRadioName(context: Context, radioId: Int): String {
            // Maps each of the format ids 0 to 4 to its own string resource; any other id, such as
            // -1, throws IllegalArgumentException.
            val resId: Int = when (radioId) {
                0 -> 2131820544
                1 -> 2131820744
                2 -> 2131820737
                3 -> 2131820836
                4 -> 2131820701
                else -> throw IllegalArgumentException("wrong radioId:" + radioId)
            }
            return context.getString(resId)
        }
    }
}
