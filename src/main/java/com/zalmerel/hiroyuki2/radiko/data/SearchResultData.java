package com.zalmerel.hiroyuki2.radiko.data;

import com.zalmerel.hiroyuki2.radiko.Util;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search hit parsed from a JSON object.
 */
public class SearchResultData extends RvItemData implements Serializable {
    private String description;
    private String performer;
    private String title;
    private String stationId;
    private String info;
    private String imageUrl;
    private boolean free;
    private String startTimeSec;
    private String endTimeSec;

    private String status;
    private String programUrl;
    private Calendar startCalendar;
    private Calendar endCalendar;

    public String getDescription() {
        return description;
    }

    public String getPerformer() {
        return performer;
    }

    public String getTitle() {
        return title;
    }

    public String getStationId() {
        return stationId;
    }

    public String getInfo() {
        return info;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEndTimeSec() {
        return endTimeSec;
    }

    public String getStartTimeSec() {
        return startTimeSec;
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    {
        // Created per instance before the constructor body runs, in the device's default time
        // zone.
        startCalendar = Calendar.getInstance(); // TODO: ↓も含め、 Java.Date に置き換えられそう ?
        endCalendar = Calendar.getInstance();
    }
    /**
     * Every key read here is required, and a missing key throws JSONException. start_time and
     * end_time use the "yyyy-MM-dd HH:mm:ss" layout and are parsed in the default time zone.
     */
    SearchResultData(JSONObject o) throws ParseException, JSONException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        description = Util.replaceBrTags(o.getString("description"));
        performer = o.getString("performer");
        title = o.getString("title");
        stationId = o.getString("station_id");
        info = o.getString("info");
        status = o.getString("status");
        imageUrl = o.getString("img");
        programUrl = o.getString("program_url");
        // Free only when both timeshift flags are 0.
        free = o.getInt("ts_out_ng") == 0 && o.getInt("ts_in_ng") == 0;
        startTimeSec = o.getString("start_time_s");
        endTimeSec = o.getString("end_time_s");
        startCalendar.setTime(simpleDateFormat.parse(o.getString("start_time")));
        endCalendar.setTime(simpleDateFormat.parse(o.getString("end_time")));
    }

    public boolean isPast() {
        // Past only for free entries whose status is exactly "past".
        return free && status.equals("past");
    }

    public String formatStartTime() {
        // Gives the same 14-digit layout as PrgData start times.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        return simpleDateFormat.format(startCalendar.getTime());
    }

    public String getStartTimeText() {
        return formatHourMinute(startCalendar);
    }

    public String getEndTimeText() {
        return formatHourMinute(endCalendar);
    }

    private static String formatHourMinute(Calendar c) {
        int hour = c.get(Calendar.HOUR_OF_DAY); // ローカルのタイムゾーンでの時。24時間制。0～23
        int minute = c.get(Calendar.MINUTE);

        // 5時より前は前日の続きとして 24 を足す（25:30 など）。
        int hour24_4 = hour >= 5 ? hour : hour + 24;

        // Exactly two digits each, so the result is four characters: 9:05 becomes "0905" and 26:30
        // becomes "2630".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumIntegerDigits(2);
        nf.setMinimumIntegerDigits(2);

        return nf.format(hour24_4) + nf.format(minute);
    }
}
