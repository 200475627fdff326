/*
 * Holds the name, image url and description shown at the top of a content page, passed between
 * Android components as a Parcelable. The section has no flags, no callback and no setters, so
 * only the Builder that made it can still change its values.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main section of a content page.
 */
public class PageDetailMainSection implements Parcelable {
    private String name;
    private String imageUrl;
    private String description;

    private PageDetailMainSection() {
    }

    /**
     * Reads in the order writeToParcel writes: name, imageUrl, description. Reordering either side
     * swaps the values on restore.
     */
    protected PageDetailMainSection(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        description = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(imageUrl);
        out.writeString(description);
    }

    public static final Parcelable.Creator<PageDetailMainSection> CREATOR = new Parcelable.Creator<PageDetailMainSection>() {
        public PageDetailMainSection createFromParcel(Parcel in) {
            return new PageDetailMainSection(in);
        }

        public PageDetailMainSection[] newArray(int size) {
            return new PageDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * One instance is made with the builder and build() returns it uncopied. Builder calls
         * after build() still change the returned section.
         */
        private final PageDetailMainSection section = new PageDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder description(String description) {
            section.description = description;
            return this;
        }

        public PageDetailMainSection build() {
            return section;
        }
    }
}
