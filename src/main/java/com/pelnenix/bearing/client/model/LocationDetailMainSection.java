/*
 * Carries the data for a location detail page's main section: its name, the url its map opens,
 * optional coordinates, bookmark and note flags, and a callback. Instances are made through
 * Builder, which fills one private instance and returns that same instance from build, so a
 * Builder used after build keeps changing the section it returned. Parcelling writes the six data
 * fields in a fixed order that the parcel constructor reads back; the callback is left out and is
 * null after a restore.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The main section of a location detail page: its name and where its map opens.
 */
public class LocationDetailMainSection implements Parcelable {
    private String name;
    private String url;
    private Double latitude;
    private Double longitude;
    private boolean isBookmarked;
    private boolean hasNote;
    /** Not parcelled: the page sets it again after a restore. */
    private transient BasicDetailMainCallback callback;

    /**
     * Private, so sections come only from Builder or from a parcel.
     */
    private LocationDetailMainSection() {
    }

    protected LocationDetailMainSection(Parcel in) {
        name = in.readString();
        url = in.readString();
        // readValue is used instead of readDouble because writeValue records a null marker, so a
        // missing latitude or longitude comes back as null rather than 0.0.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public BasicDetailMainCallback getDetailMainCallback() {
        return callback;
    }

    public void setDetailMainCallback(BasicDetailMainCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(url);
        out.writeValue(latitude);
        out.writeValue(longitude);
        // Each boolean goes as a single byte, 1 for true, to match the != 0 checks in the parcel
        // constructor.
        out.writeByte((byte) (isBookmarked ? 1 : 0));
        out.writeByte((byte) (hasNote ? 1 : 0));
    }

    public static final Parcelable.Creator<LocationDetailMainSection> CREATOR = new Parcelable.Creator<LocationDetailMainSection>() {
        public LocationDetailMainSection createFromParcel(Parcel in) {
            return new LocationDetailMainSection(in);
        }

        public LocationDetailMainSection[] newArray(int size) {
            return new LocationDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * One section per Builder; each setter writes straight into it and returns this, so calls
         * can be chained.
         */
        private final LocationDetailMainSection section = new LocationDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder url(String url) {
            section.url = url;
            return this;
        }

        public Builder latitude(Double latitude) {
            section.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            section.longitude = longitude;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            section.isBookmarked = isBookmarked;
            return this;
        }

        public Builder hasNote(boolean hasNote) {
            section.hasNote = hasNote;
            return this;
        }

        public LocationDetailMainSection build() {
            return section;
        }
    }
}
