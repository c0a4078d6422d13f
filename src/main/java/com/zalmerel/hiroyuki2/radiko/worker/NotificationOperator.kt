/*
 * Builds and posts the app's Android notifications for media playback, download progress and
 * results, and off/on timers, and creates the four channels they use. Each build method returns an
 * unposted NotificationCompat.Builder that callers pass to postNotification, showNotification or
 * startForegroundService. The two NtfShower paths may first load a program image with Picasso and
 * set it as the large icon, then hand each finished Notification to deliver, which posts it or
 * starts the foreground service under DOWNLOAD_NOTIFY_ID. Taps and buttons fire PendingIntents
 * aimed at MainService, carrying a request code, or at MainActivity, carrying the program id and a
 * status. Channels are created again before every post, so they exist on API 26 and above.
 */
package com.zalmerel.hiroyuki2.radiko.worker

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.format.DateFormat
import android.util.AndroidRuntimeException

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.DecoratedCustomViewStyle
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle

import com.zalmerel.hiroyuki2.radiko.Logger
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.Util
import com.zalmerel.hiroyuki2.radiko.activity.MainActivity
import com.zalmerel.hiroyuki2.radiko.data.OnTimerData
import com.zalmerel.hiroyuki2.radiko.data.PrgData
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Every resource, service and PendingIntent call goes through this one Context. The image-failure
 * fallback and startForegroundService cast it to MainService, so those paths need it to be that
 * service or the cast throws ClassCastException.
 */
class NotificationOperator(private val context: Context) {

    /**
     * Resource string used as both the Intent action and the extra key in
     * createServicePendingIntent, so the two always carry the same text.
     */
    private val intentName = context.resources.getString(R.string.intent_name_svc)
    /**
     * Both formats are passed with the program to Util.reformatDate to build the date prefix of
     * every program title. As fields, the same instances serve every call on this object.
     */
    private val shortDateFormat = SimpleDateFormat("yy.MM.dd", Locale.JAPAN)
    private val timestampFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val accentColor = ContextCompat.getColor(context, R.color.colorAccent)
    /**
     * Pixel size of the system large-icon slot, truncated to whole pixels by
     * getDimensionPixelOffset. applyLargeIcon uses it so its plain bitmap matches that slot.
     */
    private val iconHeight = context.resources.getDimensionPixelOffset(android.R.dimen.notification_large_icon_height)
    private val iconWidth = context.resources.getDimensionPixelOffset(android.R.dimen.notification_large_icon_width)


    /**
     * Adds three actions in fixed slots: 0 is previous, 1 is play or pause, and 2 is next. When
     * there is no previous or next item, that slot still gets a blank placeholder, so play/pause
     * stays at index 1 and the compact-view indices always point at real actions.
     */
    fun buildMediaNotification(prgData: PrgData, isPaused: Boolean, hasPrev: Boolean, hasNext: Boolean): NotificationCompat.Builder {

        // With a next item the compact view shows indices 1 and 2 (play/pause and skip). Otherwise
        // it shows only [1], which hides the placeholder in slot 2.
        val compactView = if (hasNext)  intArrayOf(1, 2) else intArrayOf(1)
        val style = DecoratedMediaCustomViewStyle().setShowCancelButton(false)
                .setShowActionsInCompactView(*compactView)

        val builder = createMediaBuilder(prgData).setStyle(style)

        if (hasPrev) {
            builder.addAction(R.drawable.ic_skip_previous_black_48dp, "Prev", createServicePendingIntent(REQ_CODE_PREV))
        } else {
            // The placeholder has an empty title and a null intent, so pressing it sends nothing.
            builder.addAction(R.drawable.ic_one_black_48dp,"", null)
        }

        // The button offers the opposite state. Paused shows Play and playing shows Pause, and
        // each has its own request code for the service.
        if (isPaused) {
            builder.addAction(R.drawable.ic_play_arrow_black_48dp, "Play", createServicePendingIntent(REQ_CODE_PLAY))
        } else {
            builder.addAction(R.drawable.ic_pause_black_48dp, "Pause", createServicePendingIntent(REQ_CODE_PAUSE))
        }

        if (hasNext) {
            builder.addAction(R.drawable.ic_skip_next_black_48dp, "Skip", createServicePendingIntent(REQ_CODE_NEXT))
        } else {
            builder.addAction(R.drawable.ic_one_black_48dp,"", null)
        }

        return builder
    }


    /**
     * Adds only the play or pause action. It is therefore at index 0, the only index given to the
     * compact view above.
     */
    fun buildMediaNotificationBasic(prgData: PrgData, isPaused: Boolean): NotificationCompat.Builder {

        val style = DecoratedMediaCustomViewStyle().setShowCancelButton(false)
                .setShowActionsInCompactView(0)

        val builder = createMediaBuilder(prgData).setStyle(style)

        if (isPaused) {
            builder.addAction(R.drawable.ic_play_arrow_black_48dp, "Play", createServicePendingIntent(REQ_CODE_PLAY))
        } else {
            builder.addAction(R.drawable.ic_pause_black_48dp, "Pause", createServicePendingIntent(REQ_CODE_PAUSE))
        }

        return builder
    }

    private fun createMediaBuilder(prgData: PrgData): NotificationCompat.Builder {
        // The title is the reformatted date, two spaces, then the program title, the same shape
        // the download and error builders use.
        val title = Util.reformatDate(prgData, timestampFormat, shortDateFormat) + "  " + prgData.readTitle()
        // Ongoing and alert-once, so the user can't swipe it away, and rebuilding it for
        // play/pause changes doesn't sound again. Tapping the body sends REQ_CODE_DISMISS to the
        // service instead of opening an activity.
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_MEDIA_PLAYBACK)
                .setSmallIcon(R.drawable.ic_radiko_monotone_24dp)
                .setColor(accentColor)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(prgData.readPerformer())
                .setTicker(title)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(createServicePendingIntent(REQ_CODE_DISMISS))
                .setShowWhen(false)
                .setOngoing(true)

        return builder
    }


    /**
     * The progress bar runs from 0 to 100 using progressPercent truncated to Int, and exactly 0f
     * makes it indeterminate. For example, 0f shows an indeterminate bar and 42.9f shows 42 of
     * 100.
     */
    fun buildDownloadProgress(prgData: PrgData): NotificationCompat.Builder {
        val title = Util.reformatDate(prgData, timestampFormat, shortDateFormat) + "  " + prgData.readTitle()
        // The large icon is decoded from resources on every call.
        val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_file_download_black_48dp)
        val content = context.getString(R.string.ntf_dl_progress)
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, DL_STATE_CHANNEL).setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(title)
                .setContentText(content)
                .setShowWhen(false)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentIntent(createActivityPendingIntent(REQ_CODE_DL_PROGRESS, prgData))
                .setProgress(100, prgData.progressPercent.toInt(), prgData.progressPercent == 0f)
        return builder
    }

    /**
     * The fixed "completed" text is the title and the dated program line is the body. It
     * auto-cancels on tap and opens MainActivity with REQ_CODE_DL_DONE as status. It is the only
     * builder here that sets a badge icon type, and it posts to the one channel that shows badges.
     */
    fun buildDownloadResult(prgData: PrgData): NotificationCompat.Builder {
        val title = Util.reformatDate(prgData, timestampFormat, shortDateFormat) + "  " + prgData.readTitle()
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_DL_RESULT)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_done_white_48dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getText(R.string.KEY_NOTIFY_TITLE_COMPLETED))
                .setContentText(title)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(createActivityPendingIntent(REQ_CODE_DL_DONE, prgData))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setCategory(Notification.CATEGORY_PROGRESS)
        return builder
    }

    /**
     * Same layout as buildDownloadResult, with a warning icon, the failed text and
     * REQ_CODE_DL_FAILED as the status sent to MainActivity.
     */
    fun buildDownloadError(prgData: PrgData): NotificationCompat.Builder {
        val title = Util.reformatDate(prgData, timestampFormat, shortDateFormat) + "  " + prgData.readTitle()
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_DL_RESULT)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_warning_white_48dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.KEY_NOTIFY_TITLE_FAILED))
                .setContentText(title)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(createActivityPendingIntent(REQ_CODE_DL_FAILED, prgData))
                .setCategory(Notification.CATEGORY_PROGRESS)
        return builder
    }


    /**
     * Like buildDownloadError, but the title comes from the given string resource. It sends the
     * same REQ_CODE_DL_FAILED status, so MainActivity can't tell these two apart by status.
     */
    fun buildErrorNotification(prgData: PrgData, @StringRes messageId: Int): NotificationCompat.Builder {
        val title = Util.reformatDate(prgData, timestampFormat, shortDateFormat) + "  " + prgData.readTitle()
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_DL_RESULT)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_warning_white_48dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(messageId))
                .setContentText(title)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(createActivityPendingIntent(REQ_CODE_DL_FAILED, prgData))
                .setCategory(Notification.CATEGORY_PROGRESS)
        return builder
    }

    /**
     * The body is the prefix, the trigger time as HH:mm, and the whole minutes left. toMinutes
     * truncates, so a trigger at 22:30:00 with now at 22:05:30 leaves 1,470,000 ms and shows 24,
     * not 25. A trigger already past gives zero or a negative count.
     */
    fun buildOffTimerNotification(triggerTime: Long): NotificationCompat.Builder {
        val now = Calendar.getInstance()
        val trigger = Calendar.getInstance().apply { timeInMillis = triggerTime }
        val remainingMillis = trigger.timeInMillis - now.timeInMillis
        val remaining = TimeUnit.MILLISECONDS.toMinutes(remainingMillis)
        // The "HH" pattern gives a 24-hour clock whatever the device's 12/24-hour setting is.
        val hhmm = DateFormat.format("HH:mm", trigger)
        val title = context.getString(R.string.off_timer_prefix) + ' ' +
                hhmm + " (あと" + remaining + "分)"
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_OFF_TIMER)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_timer_neg2_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.KEY_NOTIFY_CONTENT_OFF_TIMER_SCHEDULED))
                .setContentText(title)
                .setContentIntent(createTimerPendingIntent())
                .setShowWhen(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_SERVICE)
        return builder
    }

    /**
     * Shows only the trigger time, with no remaining-minutes count. It sets no content intent, so
     * tapping the body does nothing.
     */
    fun buildOffTimerStatus(trigger: Calendar): NotificationCompat.Builder {
        val hhmm = DateFormat.format("HH:mm", trigger)
        val title = context.getString(R.string.off_timer_prefix) + ' ' + hhmm
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_OFF_TIMER)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_timer_neg2_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.KEY_NOTIFY_CONTENT_OFF_TIMER_STATUS))
                .setContentText(title)
                .setShowWhen(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_SERVICE)
        return builder
    }

    /**
     * Posted on the timer channel with the OnTimerData time and label. It is ongoing and not
     * auto-cancelled, so it stays until replaced or cancelled by id.
     */
    fun buildOnTimerNotification(trigger: OnTimerData): NotificationCompat.Builder {
        val title = trigger.getTime() + ' ' + trigger.getLabel(context)
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_OFF_TIMER)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_radiko_fill_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.KEY_NOTIFY_TITLE_ON_TIMER_FIRED))
                .setContentText(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_SERVICE)
        return builder
    }

    /**
     * Same text as buildOnTimerNotification, but with the timer icon and different title. It is
     * dismissible and auto-cancels on tap.
     */
    fun buildOnTimerEndNotification(trigger: OnTimerData): NotificationCompat.Builder {
        val title = trigger.getTime() + ' ' + trigger.getLabel(context)
        @Suppress("DEPRECATION")
        val builder = NotificationCompat.Builder(context, CHANNEL_OFF_TIMER)
                .setStyle(DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_timer_neg2_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.KEY_NOTIFY_TITLE_ON_TIMER_ENDED))
                .setContentText(title)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SERVICE)
        return builder
    }



    /**
     * Fills a bitmap of the system large-icon size with the accent colour and sets it as the large
     * icon. It returns the same builder, now changed, so calls can be chained.
     */
    fun applyLargeIcon(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val bmp = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(accentColor)
        return builder.setLargeIcon(bmp)
    }


    /**
     * The request code is both the PendingIntent request code and the extra value, so each button
     * gets its own PendingIntent. FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent
     * first, so intents from an older build of the notification stop working.
     */
    private fun createServicePendingIntent(requestCode: Int): PendingIntent {
        val i = Intent(context, MainService::class.java)
                .setAction(intentName)
                .putExtra(intentName, requestCode)

        return PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT )
    }

    /**
     * The request code is derived from the program's unique id, so programs whose hashes differ
     * get separate PendingIntents that don't replace each other's extras. The status extra tells
     * MainActivity which case fired. CLEAR_TOP with SINGLE_TOP delivers to an existing
     * MainActivity on top instead of stacking a new one.
     */
    private fun createActivityPendingIntent(requestCode: Int, prgData: PrgData): PendingIntent {
        val i = Intent(context, MainActivity::class.java)
                .putExtra("reqCode", requestCode)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(INTENT_KEY_PRG_ID, prgData.readUniqueId())
                .putExtra(INTENT_KEY_STATUS, requestCode)

        return PendingIntent.getActivity(context, PrgData.hashLong(prgData.readUniqueId()), i, PendingIntent.FLAG_CANCEL_CURRENT )
    }

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT keeps one shared timer PendingIntent whose
     * extras are refreshed in place.
     */
    private fun createTimerPendingIntent(): PendingIntent {
        val i = Intent(context, MainActivity::class.java)
                .putExtra("reqCode", REQ_CODE_TIMER)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(INTENT_KEY_STATUS, REQ_CODE_TIMER)

        return PendingIntent.getActivity(context, REQ_CODE_TIMER, i, PendingIntent.FLAG_UPDATE_CURRENT )
    }


    /**
     * Channels are created first so the target channel exists on API 26+ before notify. An
     * AndroidRuntimeException from notify is only logged, so the caller gets no sign that posting
     * failed.
     */
    fun postNotification(ntf: Notification, id: Int) {

        createNotificationChannels()

        try {
            notificationManager.notify(id, ntf)
        } catch (e: AndroidRuntimeException) {
            Logger.logThrowable(e)
        }
    }


    /**
     * Removes the notification posted under this id. An id with nothing showing changes nothing.
     */
    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }


    /**
     * show builds from the caller's builder, optionally with the program image, and passes each
     * result to deliver. With an image URL, deliver can run twice per show: first from
     * onPrepareLoad without the image, then from onBitmapLoaded or the fallback.
     */
    abstract inner class NtfShower(private val builder: NotificationCompat.Builder,
                                   private val prgId: Long,
                                   private val imageUrl: String?)  {


        abstract fun deliver(ntf: Notification)

        fun show() {
            if (imageUrl != null) {
                val target = object: Target {
                    // setLargeIcon changes the caller's builder itself, so any later build from
                    // that builder keeps this image.
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        val ntf = builder.setLargeIcon(bitmap).build()
                        deliver(ntf)
                    }

                    override fun onBitmapFailed(e: Exception, placeHolderDrawable: Drawable?) {
                        Logger.logThrowable(e)
                        // The id is compared with the program playing now. If the failure belongs
                        // to a program that is no longer current, nothing is delivered, and the
                        // notification stays as onPrepareLoad posted it.
                        val ctx = context as MainService
                        // Fall back to the default icon only while this program is still the current one
                        if (prgId != ctx.playBack.programId()) {
                            return
                        }
                        val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_audio_wave_gray)
                        val ntf = builder.setLargeIcon(icon).build()
                        deliver(ntf)
                    }

                    // Delivers the image-less version right away, so the notification appears
                    // without waiting for the image download.
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        val ntf = builder.build()
                        deliver(ntf)
                    }
                }

                Picasso.get().load(imageUrl).noFade().into(target)
            } else {
                // Without an image URL, deliver runs once, synchronously.
                val ntf = builder.build()
                deliver(ntf)
            }
        }
    }


    /**
     * Posts under DOWNLOAD_NOTIFY_ID, so it replaces whichever notification currently uses that
     * id, including the one startForegroundService shows.
     */
    fun showNotification(builder: NotificationCompat.Builder, prgData: PrgData) {
        object : NtfShower(builder, prgData.readUniqueId(), prgData.readImageUrl()) {
            override fun deliver(ntf: Notification) {
                postNotification(ntf, DOWNLOAD_NOTIFY_ID)
            }
        }.show()
    }

    /**
     * Channels are created here because this path calls startForeground directly and never goes
     * through postNotification. It uses the same id as showNotification, so later showNotification
     * calls update this foreground notification.
     */
    fun startForegroundService(builder: NotificationCompat.Builder, prgData: PrgData) {
        createNotificationChannels()

        object : NtfShower(builder, prgData.readUniqueId(), prgData.readImageUrl()) {
            override fun deliver(ntf: Notification) {
                (context as MainService).startForeground(DOWNLOAD_NOTIFY_ID, ntf)
            }
        }.show()
    }


    /**
     * Below API 26 there are no channels, and the builders' channel ids are ignored. Creating a
     * channel that already exists keeps the user's settings and only updates fields such as name
     * and description.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT < 26) {
            return
        }
        val channels = listOf(
                createMediaChannel(),
                createDlStateChannel(),
                createDlResultChannel(),
                createOffTimerChannel())

        notificationManager.createNotificationChannels(channels)
    }

    @TargetApi(26)
    private fun createDlStateChannel(): NotificationChannel {
        val name = context.getString(R.string.channel2_name)
        val descr = context.getString(R.string.KEY_CHANNEL_DL_STATE_DESCR)
        val importance = NotificationManager.IMPORTANCE_LOW

        val channel = NotificationChannel(DL_STATE_CHANNEL, name, importance)
        channel.description = descr
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        return channel
    }

    @TargetApi(26)
    private fun createMediaChannel(): NotificationChannel {
        val name = context.getString(R.string.channel_name)
        val descr = context.getString(R.string.KEY_CHANNEL_MEDIA_DESCR)
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        val channel = NotificationChannel(CHANNEL_MEDIA_PLAYBACK, name, importance)
        channel.description = descr
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        return channel
    }

    @TargetApi(26)
    private fun createDlResultChannel(): NotificationChannel {
        val name =  context.getString(R.string.channel3_name)
        val descr =  context.getString(R.string.KEY_CHANNEL_DL_RESULT_DESCR)
        val importance = NotificationManager.IMPORTANCE_LOW

        val channel = NotificationChannel(CHANNEL_DL_RESULT, name, importance)
        channel.description = descr
        channel.setShowBadge(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        return channel
    }

    @TargetApi(26)
    private fun createOffTimerChannel(): NotificationChannel {
        val name = context.getString(R.string.channel4_name)
        val descr = context.getString(R.string.KEY_CHANNEL_OFF_TIMER_DESCR)
        val importance = NotificationManager.IMPORTANCE_LOW

        val channel = NotificationChannel(CHANNEL_OFF_TIMER, name, importance)
        channel.description = descr
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        return channel
    }

    /**
     * Channel ids persist on the device once created, and builders and channel factories must use
     * the same strings. The REQ_CODE values serve both as PendingIntent request codes and as the
     * status or extra values sent with them.
     */
    companion object {
        const val CHANNEL_MEDIA_PLAYBACK = "CHANNEL_MEDIA_PLAYBACK"
        const val DL_STATE_CHANNEL = "DL_STATE_CHANNEL"
        const val CHANNEL_DL_RESULT = "CHANNEL_DL_RESULT"
        const val CHANNEL_OFF_TIMER = "CHANNEL_OFF_TIMER"
        const val INTENT_KEY_PRG_ID = "INTENT_KEY_PRG_ID"
        const val INTENT_KEY_STATUS = "INTENT_KEY_STATUS"
        const val DOWNLOAD_NOTIFY_ID = 98714790

        const val REQ_CODE_PLAY = 5049
        const val REQ_CODE_PREV = 5050
        const val REQ_CODE_NEXT = 5051
        const val REQ_CODE_DISMISS = 5052
        const val REQ_CODE_PAUSE = 5053
        const val REQ_CODE_DL_FAILED = 5053
        const val REQ_CODE_DL_DONE = 5054
        const val REQ_CODE_DL_PROGRESS = 5055
        const val REQ_CODE_TIMER = 5056
    }
}
