package com.zalmerel.hiroyuki2.radiko.data;

import com.zalmerel.hiroyuki2.radiko.Logger;
import com.zalmerel.hiroyuki2.radiko.Util;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * Program entry stored by Realm. clone() and copy() both build a new instance through the private
 * copy constructor.
 */
public class PrgData extends RealmObject implements Serializable, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * False while a constructor is running. The no-arg constructor ends with true, and copies take
     * the source's flag. The XML constructor never sets it, so entries parsed from XML report
     * false.
     */
    public boolean isComplete() {
        return complete;
    }

    @PrimaryKey
    private long prgId;
    public int version;
    private String ft;
    private String to;
    private String title;
    private String url;
    private String description;
    private String infoText;
    private String performer;
    private String imageUrl;
    public int order;
    private boolean free;
    private String startTimeLocal;
    private String endTimeLocal;
    private String duration;
    public int dlStatus;
    public float downloadPercent;
    private String filePath;
    private String stationId;
    public Date registeredDate;
    public String dlMsg;
    public int index;

    // 初期化が完了したかどうか
    private boolean complete;

    /**
     * Defaults: download status -1, version -1, null cache key and fetch date. -1 matches no case
     * in getProgressPercent, which then throws.
     */
    public PrgData() {
        this.complete = false;
        setDownloadStatus(-1);
        setCacheKey(null);
        setFetchDate(null);
        setVersion(-1);
        this.complete = true;
    }
    /**
     * Copies every stored field from org. The defaults set first are overwritten. A new field must
     * be added here, in the PrgDataAsNonRealm constructor below, and in PrgDataAsNonRealm itself.
     */
    private PrgData(PrgData org) {
        this.complete = false;
        setDownloadStatus(-1);
        setCacheKey(null);
        setFetchDate(null);
        setVersion(-1);

        setStartTime(org.readStartTime());
        setEndTime(org.readEndTime());
        setTitle(org.readTitle());
        setUrl(org.readUrl());
        setDescription(org.readDescription());
        setInfo(org.readInfo());
        setPerformer(org.readPerformer());
        setImageUrl(org.readImageUrl());
        setOrder(org.getOrder());
        setUniqueId(org.readUniqueId());
        setFree(org.readFree());
        setStartTimeLocal(org.readStartTimeLocal());
        setEndTimeLocal(org.readEndTimeLocal());
        setDuration(org.readDuration());
        setDownloadStatus(org.getDownloadStatus());
        setDownloadPercent(org.getDownloadPercent());
        setCacheKey(org.readCacheKey());
        setStationId(org.readStationId());
        setFetchDate(org.getFetchDate());
        setVersion(org.getVersion());
        // There is no setter, so the flag is assigned directly.
        this.complete = org.isComplete();
        setExtraInfo(org.getExtraInfo());
    }

    /**
     * Rebuilds a Realm entry from the parcelable form, field for field, in the same order as the
     * copy constructor.
     */
    public PrgData(PrgDataAsNonRealm org) {
        this.complete = false;
        setDownloadStatus(-1);
        setCacheKey(null);
        setFetchDate(null);
        setVersion(-1);

        setStartTime(org.getStartTime());
        setEndTime(org.getEndTime());
        setTitle(org.getTitle());
        setUrl(org.getUrl());
        setDescription(org.getDescription());
        setInfo(org.getInfo());
        setPerformer(org.getPerformer());
        setImageUrl(org.getImageUrl());
        setOrder(org.getOrder());
        setUniqueId(org.getUniqueId());
        setFree(org.isFree());
        setStartTimeLocal(org.getStartTimeLocal());
        setEndTimeLocal(org.getEndTimeLocal());
        setDuration(org.getDuration());
        setDownloadStatus(org.getDownloadStatus());
        setDownloadPercent(org.getDownloadPercent());
        setCacheKey(org.getCacheKey());
        setStationId(org.getStationId());
        setFetchDate(org.getFetchDate());
        setVersion(org.getVersion());
        this.complete = org.isComplete();
        setExtraInfo(org.getExtraInfo());
    }

    /**
     * Builds an entry from one prog element. It throws IllegalArgumentException for an unknown
     * station. It throws NumberFormatException if ft or the ts_*_ng tags are not integers. It
     * throws NullPointerException if a required child tag is absent. PrgDataWrapper catches these
     * and stores null.
     */
    public PrgData(Element e, String stationId) {
        this.complete = false;
        setDownloadStatus(-1);
        setCacheKey(null);
        setFetchDate(null);
        setVersion(-1);

        // DOM getAttribute returns an empty string, not null, when the attribute is absent.
        setStartTime(e.getAttribute("ft"));
        setEndTime(e.getAttribute("to"));
        setStartTimeLocal(e.getAttribute("ftl"));
        setEndTimeLocal(e.getAttribute("tol"));
        setDuration(e.getAttribute("dur"));
        setTitle(readTagText(e, "title"));
        setUrl(readTagText(e, "url"));
        setDescription(readTagText(e, "desc"));
        setInfo(readTagText(e, "info"));
        setPerformer(readTagText(e, "pfm"));
        setImageUrl(readTagText(e, "img"));
        int stationPos = Util.indexOfStationId(stationId);
        if (stationPos == -1) {
            throw new IllegalArgumentException("stationPos == -1");
        }
        // Math.pow returns a double, but 10^14 is exact, so the cast loses nothing. Station index
        // 3 gives 300000000000000 plus the 14-digit start time. Index 0 gives the start time
        // itself.
        setUniqueId(Long.parseLong(getStartTime()) + (long) Math.pow(10, 14) * stationPos); // startTime は14桁なので、局の位置を 10^14 倍して足せば重複しない。
        // Free only when both ts_in_ng and ts_out_ng are 0.
        setFree(isTimeshareFree(e));
        setStationId(stationId);
        // Records when this entry was parsed, in device time.
        setFetchDate(new Date());
    }

    public String readStartTime() {
        return getStartTime();
    }

    public String readEndTime() {
        return getEndTime();
    }

    public String readTitle() {
        return getTitle();
    }

    public String readUrl() {
        return getUrl();
    }

    public String readDescription() {
        return getDescription();
    }

    public String readInfo() {
        return getInfo();
    }

    public String readPerformer() {
        return getPerformer();
    }

    public String readImageUrl() {
        return getImageUrl();
    }

    public long readUniqueId() {
        return getUniqueId();
    }

    public boolean readFree() {
        return isFree();
    }

    public String readStartTimeLocal() {
        return getStartTimeLocal();
    }

    public String readEndTimeLocal() {
        return getEndTimeLocal();
    }

    public String readDuration() {
        return getDuration();
    }

    public String readCacheKey() {
        return getCacheKey();
    }

    public String readStationId() {
        return getStationId();
    }

    // ----- 便利メソッドたち -----
    public PrgData copy() throws CloneNotSupportedException {
        super.clone();
        // The returned object comes from the copy constructor, not from Object.clone.
        return new PrgData(this);
    }

    // ダウンロード状態から進捗率 (0..100) を返す。
    public float getProgressPercent() {
        // Statuses 0 to 4 map to fixed 2% steps. Status 10 maps downloadPercent (0..1) onto 8..50,
        // and status 30 maps it onto 50..100. For example, status 10 with 0.5 gives 29. Any other
        // status throws.
        switch (getDownloadStatus()) {
            case 0:
                return 0f;
            case 1:
                return 2f;
            case 2:
                return 4f;
            case 3:
                return 6f;
            case 4:
                return 8f;
            case 10: // 0..1
                return getDownloadPercent() * 42f + 8f;
            case 30: // 0..1
                return getDownloadPercent() * 50f + 50f;
            case 100:
                return 100f;
            default:
                throw new IllegalArgumentException("getPercent() param dlStatus is wrong");
        }
    }

    /**
     * Returns the text of the first descendant with this tag name. Empty text becomes null, so
     * empty and blank fields look the same to callers. item(0) is null when the tag is absent, and
     * that causes a NullPointerException.
     */
    private String readTagText(Element e, String tagName) {
        String value = e.getElementsByTagName(tagName).item(0).getTextContent();
        if (value.isEmpty()) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Both tags must be present and hold integers; otherwise the exception escapes to the caller.
     */
    private boolean isTimeshareFree(Element e) {
        int inNg = Integer.parseInt(e.getElementsByTagName("ts_in_ng").item(0).getTextContent());
        int outNg = Integer.parseInt(e.getElementsByTagName("ts_out_ng").item(0).getTextContent());

        return inNg == 0 && outNg == 0;
    }

    /**
     * Always false for entries that are not free, whatever the time. The end time is Japan local
     * time without a zone. It is parsed as UTC and compared with "now" shifted by the Tokyo
     * offset, so both sit in the same frame.
     */
    public boolean isPast() {
        if (!isFree()) {
            return false;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // 現在時刻に Asia/Tokyo のオフセットを足し、UTC として解析した終了時刻と比べる。
        Logger.logMessage("time", Calendar.getInstance().getTime().getTime(), "TTT", TimeZone.getTimeZone("Asia/Tokyo").getRawOffset());
        // The Tokyo raw offset is 9 hours (32,400,000 ms). Japan has no daylight saving, so the
        // raw offset is the whole offset.
        now.setTimeInMillis(Calendar.getInstance().getTime().getTime() + TimeZone.getTimeZone("Asia/Tokyo").getRawOffset());
        Logger.logMessage("now", android.text.format.DateFormat.format("yyyyMMddHHmmss", now));

        try {
            calendar.setTime(simpleDateFormat.parse(getEndTime()));
        } catch (ParseException e) {
            Logger.logThrowable(e);
            // An unparseable end time counts as not past.
            return false;
        }
        Logger.logMessage("calendar", android.text.format.DateFormat.format("yyyyMMddHHmmss", calendar));

        return calendar.before(now);
    }

    public void applyCacheKey(String s) {
        setCacheKey(s);
    }

    /**
     * Sources are tried in order: dur, then tol minus ftl (HHmm, counted in minutes), then ft and
     * to parsed as dates. An empty attribute counts as missing; the first present source wins even
     * if it does not parse as an integer. Returns 0 when start or end is missing or the dates fail
     * to parse.
     */
    public int getDurationSeconds(Locale locale) {
        if (getDuration() != null && !getDuration().isEmpty()) {
            return Integer.parseInt(getDuration());
        }

        if (getStartTimeLocal() != null && !getStartTimeLocal().isEmpty() && getEndTimeLocal() != null && !getEndTimeLocal().isEmpty()) {
            int from = Integer.parseInt(getStartTimeLocal()), to = Integer.parseInt(getEndTimeLocal());
            return (to / 100 * 60 + to % 100 - from / 100 * 60 - from % 100) * 60;
        }

        if (getStartTime() == null || getEndTime() == null) {
            return 0;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", locale);
        try {
            Date startDate = simpleDateFormat.parse(getStartTime());
            Date endDate = simpleDateFormat.parse(getEndTime());
            // Both dates are parsed in the same default time zone, so its offset cancels out of
            // the difference.
            long msDiff = endDate.getTime() - startDate.getTime();
            long secDiff = TimeUnit.MILLISECONDS.toSeconds(msDiff);
            return (int) secDiff;
        } catch (ParseException e) {
            Logger.logThrowable(e);
            return 0;
        }
    }

    /**
     * Hash of the decimal text, so equal longs always give equal ints. The result differs from
     * Long.hashCode.
     */
    public static int hashLong(long value) {
        return Long.toString(value).hashCode();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public long getUniqueId() {
        return prgId;
    }

    public boolean isFree() {
        return free;
    }

    public String getStartTimeLocal() {
        return startTimeLocal;
    }

    public String getEndTimeLocal() {
        return endTimeLocal;
    }

    public String getDuration() {
        return duration;
    }

    public int getDownloadStatus() {
        return dlStatus;
    }

    public float getDownloadPercent() {
        return downloadPercent;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCacheKey() {
        return filePath;
    }

    public String getStationId() {
        return stationId;
    }

    public Date getFetchDate() {
        return registeredDate;
    }

    public int getVersion() {
        return version;
    }

    public String getExtraInfo() {
        return dlMsg;
    }

    public void setDownloadPercent(float downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setFetchDate(Date fetchDate) {
        this.registeredDate = fetchDate;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.dlStatus = downloadStatus;
    }

    public void setUniqueId(long uniqueId) {
        this.prgId = uniqueId;
    }

    public void setStartTime(String startTime) {
        this.ft = startTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEndTime(String endTime) {
        this.to = endTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInfo(String infoText) {
        this.infoText = infoText;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStartTimeLocal(String startTimeLocal) {
        this.startTimeLocal = startTimeLocal;
    }

    public void setEndTimeLocal(String endTimeLocal) {
        this.endTimeLocal = endTimeLocal;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setCacheKey(String cacheKey) {
        this.filePath = cacheKey;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setExtraInfo(String extraInfo) {
        this.dlMsg = extraInfo;
    }

    public String getStartTime() {
        return ft;
    }

    public String getEndTime() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getInfo() {
        return infoText;
    }

    public String getPerformer() {
        return performer;
    }
}
