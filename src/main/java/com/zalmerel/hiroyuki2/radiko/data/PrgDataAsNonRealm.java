package com.zalmerel.hiroyuki2.radiko.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Plain Parcelable mirror of PrgData for passing between Android components.
 * PrgData(PrgDataAsNonRealm) converts it back.
 */
public class PrgDataAsNonRealm implements Parcelable {
    private String startTime;
    private String endTime;
    private String title;
    private String url;
    private String description;
    private String info;
    private String performer;
    private String imageUrl;
    private int order;
    private long uniqueId;
    private boolean free;
    private String startTimeLocal;
    private String endTimeLocal;
    private String duration;
    private int downloadStatus;
    private float downloadPercent;
    private String cacheKey;
    private String stationId;
    private Date fetchDate;
    private int version;
    private String extraInfo;
    private boolean complete;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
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
        return info;
    }

    public String getPerformer() {
        return performer;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public long getUniqueId() {
        return uniqueId;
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
        return downloadStatus;
    }

    public float getDownloadPercent() {
        return downloadPercent;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getStationId() {
        return stationId;
    }

    public Date getFetchDate() {
        return fetchDate;
    }

    public int getVersion() {
        return version;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Copies field values from a Realm entry. fetchDate is the same Date object as the source's,
     * not a copy.
     */
    public PrgDataAsNonRealm(PrgData org) {
        startTime = org.readStartTime();
        endTime = org.readEndTime();
        title = org.readTitle();
        url = org.readUrl();
        description = org.readDescription();
        info = org.readInfo();
        performer = org.readPerformer();
        imageUrl = org.readImageUrl();
        order = org.getOrder();
        uniqueId = org.readUniqueId();
        free = org.readFree();
        startTimeLocal = org.readStartTimeLocal();
        endTimeLocal = org.readEndTimeLocal();
        duration = org.readDuration();
        downloadStatus = org.getDownloadStatus();
        downloadPercent = org.getDownloadPercent();
        cacheKey = org.readCacheKey();
        stationId = org.readStationId();
        fetchDate = org.getFetchDate();
        version = org.getVersion();
        extraInfo = org.getExtraInfo();
        complete = org.isComplete();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in the Parcel constructor exactly. complete goes first
     * even though it is declared last. Booleans are written as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.description);
        dest.writeString(this.info);
        dest.writeString(this.performer);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.order);
        dest.writeLong(this.uniqueId);
        dest.writeByte(this.free ? (byte) 1 : (byte) 0);
        dest.writeString(this.startTimeLocal);
        dest.writeString(this.endTimeLocal);
        dest.writeString(this.duration);
        dest.writeInt(this.downloadStatus);
        dest.writeFloat(this.downloadPercent);
        dest.writeString(this.cacheKey);
        dest.writeString(this.stationId);
        // A null fetch date is encoded as -1. A real Date of -1 ms would read back as null.
        dest.writeLong(this.fetchDate != null ? this.fetchDate.getTime() : -1);
        dest.writeInt(this.version);
        dest.writeString(this.extraInfo);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected PrgDataAsNonRealm(Parcel in) {
        this.complete = in.readByte() != 0;
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.info = in.readString();
        this.performer = in.readString();
        this.imageUrl = in.readString();
        this.order = in.readInt();
        this.uniqueId = in.readLong();
        this.free = in.readByte() != 0;
        this.startTimeLocal = in.readString();
        this.endTimeLocal = in.readString();
        this.duration = in.readString();
        this.downloadStatus = in.readInt();
        this.downloadPercent = in.readFloat();
        this.cacheKey = in.readString();
        this.stationId = in.readString();
        long tmpFetchDate = in.readLong();
        this.fetchDate = tmpFetchDate == -1 ? null : new Date(tmpFetchDate);
        this.version = in.readInt();
        this.extraInfo = in.readString();
    }

    /**
     * The Parcelable framework looks this field up by the name CREATOR.
     */
    public static final Parcelable.Creator<PrgDataAsNonRealm> CREATOR = new Parcelable.Creator<PrgDataAsNonRealm>() {
        @Override
        public PrgDataAsNonRealm createFromParcel(Parcel source) {
            return new PrgDataAsNonRealm(source);
        }

        @Override
        public PrgDataAsNonRealm[] newArray(int size) {
            return new PrgDataAsNonRealm[size];
        }
    };
}
