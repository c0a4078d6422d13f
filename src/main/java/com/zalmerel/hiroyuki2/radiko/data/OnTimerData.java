package com.zalmerel.hiroyuki2.radiko.data;

import android.content.Context;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Locale;

/**
 * A wake-up timer stored by Realm: on the set days, at hour:min, the station starts live. The
 * fields are the columns MyRealmMigration creates, and queries use their names ("key", "enabled").
 */
public class OnTimerData extends RealmObject {

    private static final String[] DAY_NAMES = {"日", "月", "火", "水", "木", "金", "土"};

    @PrimaryKey
    private String key;
    @Required
    private String stationId;
    private boolean isSetSunday;
    private boolean isSetMonday;
    private boolean isSetTuesday;
    private boolean isSetWednesday;
    private boolean isSetThursday;
    private boolean isSetFriday;
    private boolean isSetSaturday;
    private boolean weeklyRepeat;
    private boolean enabled;
    private int hour;
    private int min;

    public OnTimerData() {
    }

    public OnTimerData(OnTimerDataNonRealm org) {
        key = org.key;
        stationId = org.stationId;
        isSetSunday = org.isSetSunday;
        isSetMonday = org.isSetMonday;
        isSetTuesday = org.isSetTuesday;
        isSetWednesday = org.isSetWednesday;
        isSetThursday = org.isSetThursday;
        isSetFriday = org.isSetFriday;
        isSetSaturday = org.isSetSaturday;
        weeklyRepeat = org.weeklyRepeat;
        enabled = org.enabled;
        hour = org.hour;
        min = org.minute;
    }

    public String getKey() {
        return key;
    }

    public String getStationId() {
        return stationId;
    }

    public boolean isSunday() {
        return isSetSunday;
    }

    public boolean isMonday() {
        return isSetMonday;
    }

    public boolean isTuesday() {
        return isSetTuesday;
    }

    public boolean isWednesday() {
        return isSetWednesday;
    }

    public boolean isThursday() {
        return isSetThursday;
    }

    public boolean isFriday() {
        return isSetFriday;
    }

    public boolean isSaturday() {
        return isSetSaturday;
    }

    public boolean isWeeklyRepeat() {
        return weeklyRepeat;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return min;
    }

    /**
     * "HH:mm", such as "07:05".
     */
    public String getTime() {
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    /**
     * The set days from Sunday on, such as "月・水・金". The day names are fixed, so the context is
     * not read.
     */
    public String getLabel(Context context) {
        boolean[] days = {isSetSunday, isSetMonday, isSetTuesday, isSetWednesday, isSetThursday,
                isSetFriday, isSetSaturday};
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (!days[i]) continue;
            if (label.length() > 0) label.append('・');
            label.append(DAY_NAMES[i]);
        }
        return label.toString();
    }
}
