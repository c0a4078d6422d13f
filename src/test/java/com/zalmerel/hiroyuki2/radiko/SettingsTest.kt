/*
 * Drives the settings tab under Robolectric. openSettings marks the intro as seen, builds
 * MainActivity and selects the config item of the bottom navigation. After that, every helper
 * reads or changes the tab through its views. chooseFormat picks a storage and a format in the
 * format dialog. answerPermission then answers the storage permission request raised through
 * Dexter's activity. The tests check what lands in the shared preferences and what the status rows
 * show for internal storage, for external storage refused and then granted, and for the unplug
 * switch and the rows that open pages.
 */
package com.zalmerel.hiroyuki2.radiko

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.karumi.dexter.DexterActivity
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Job 13: the settings tab (ConfigFragment): download format and storage, the unplug switch, version and links. */
class SettingsTest : AppTest() {

    /**
     * A getter, so each use reads the current application's preferences file.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    private fun openSettings() {
        prefs.edit().putInt("first_install_ver", 63).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_config
        // Draining the main looper lets the fragment switch finish before any view is looked up.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the format dialog from its row, taps [storage] and [format], then OK. */
    private fun chooseFormat(storage: Int, format: Int) {
        activity.findViewById<View>(R.id.confDl).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The format dialog is the DialogFragment tagged "17"; it must hold an AlertDialog for
        // getButton to be reachable.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("17") as DialogFragment).dialog as AlertDialog
        // Storage is tapped before format. OK then applies both, but for external storage it first
        // starts a permission request instead of saving.
        dialog.findViewById<View>(storage)!!.performClick()
        dialog.findViewById<View>(format)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the storage permission request that Dexter's activity makes. */
    private fun answerPermission(granted: Boolean) {
        // Dexter asks from an activity of its own, so that activity's intent is taken from the
        // application and built here.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, intent.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Granting through the shadow as well makes later permission checks pass, not only the
        // result callback.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The answer carries the request's own code and permissions, as the platform would deliver
        // it.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chosenFormatOnInternalStorageIsSavedAndShown() {
        openSettings()
        assertEquals("6.3", text(R.id.appVerTv))
        // Before any choice the status shows the format text and the storage text joined by " - ".
        assertEquals(activity.getString(R.string.aac) + " - " + activity.getString(R.string.storage_internal), text(R.id.dlStatusTv))

        chooseFormat(R.id.radio_local, R.id.cb_mp3)
        // The defaults passed to getInt and getBoolean differ from the expected values, so a key
        // that was never written fails the check.
        assertEquals(1, prefs.getInt("file_output_format", -1))
        assertFalse(prefs.getBoolean("file_output_to_external", true))
        assertEquals(activity.getString(R.string.mp3) + " - " + activity.getString(R.string.storage_internal), text(R.id.dlStatusTv))

        // the dialog opens on the saved choice, one format checked
        activity.findViewById<View>(R.id.confDl).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("17") as DialogFragment).dialog as AlertDialog
        val checked = listOf(R.id.cb_aac, R.id.cb_mp3, R.id.cb_m4a, R.id.cb_wav, R.id.cb_flac).filter { dialog.findViewById<RadioButton>(it)!!.isChecked }
        assertEquals(listOf(R.id.cb_mp3), checked)
    }

    @Test
    fun externalStorageIsSavedOnlyOnceThePermissionIsGranted() {
        // Set before the activity is built, so the settings screen sees mounted external storage
        // from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        openSettings()
        chooseFormat(R.id.radio_external, R.id.cb_flac)
        answerPermission(false)
        // refused: nothing saved, the permission dialog explains
        assertEquals(0, prefs.getInt("file_output_format", -1))
        // With a false default this only shows that true was not written.
        assertFalse(prefs.getBoolean("file_output_to_external", false))
        // The explanation is tagged "18"; its positive button starts a new request, which the next
        // answerPermission call reads.
        val explain = (activity.supportFragmentManager.findFragmentByTag("18") as DialogFragment).dialog as AlertDialog
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        answerPermission(true)
        // Once granted, the format chosen before the refusal is saved, so the choice survives the
        // retry.
        assertEquals(4, prefs.getInt("file_output_format", -1))
        assertTrue(prefs.getBoolean("file_output_to_external", false))
        assertEquals(activity.getString(R.string.flac) + " - " + activity.getString(R.string.storage_external), text(R.id.dlStatusTv))
        // The path row becomes visible only once external storage is in use.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dlPathTv).visibility)
        assertTrue(text(R.id.dlPathTv), text(R.id.dlPathTv).endsWith("/radiko"))
    }

    @Test
    fun unplugSwitchIsSavedAndTheRowsOpenTheirPages() {
        openSettings()
        val unplug = activity.findViewById<SwitchCompat>(R.id.unplugSwitch)
        assertTrue(unplug.isChecked)
        unplug.performClick()
        // The click toggles and saves at once, without a looper idle.
        assertFalse(prefs.getBoolean("enable_noisy_listener", true))

        // nextStartedActivity removes the intent it returns, so each pass sees only the intent of
        // its own row.
        for ((row, url) in mapOf(R.id.confApk to "https://docs.example/", R.id.confFaq to "https://docs.example/faq.html",
                R.id.confTrain to "https://play.google.com/store/apps/details?id=YOUR_APP_ID")) {
            activity.findViewById<View>(row).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        activity.findViewById<View>(R.id.confLib).performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.confImage).performClick()
        // The image row shows a dialog rather than starting an activity, so the latest dialog is
        // read.
        val credit = ShadowDialog.getLatestDialog()
        assertTrue(credit.isShowing && texts(credit.window!!.decorView).contains(activity.getString(R.string.image_credit)))
    }
}
