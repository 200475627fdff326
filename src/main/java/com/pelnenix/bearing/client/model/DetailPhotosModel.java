/*
 * Holds a detail page's two photo lists, each with a flag telling whether it has been set yet.
 * Setters copy the given list and raise the flag; clearUserCreatedPhotos empties the user list and
 * lowers its flag. The parcel round trip keeps both lists and flags in a fixed order, while the
 * session callback is dropped and must be set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos section of a detail page: the photos the planner attached (image detail assets) and,
 * for sessions, the photos users shared; each list counts as loaded once it has been set.
 */
public class DetailPhotosModel implements Parcelable {
    /**
     * The lists start empty and setters turn null into an empty list, so the count methods never
     * meet null. Getters return these lists themselves, so a caller that edits one edits the
     * model.
     */
    private List<Asset> plannerCreatedPhotos = new ArrayList<Asset>();
    private List<Asset> userCreatedPhotos = new ArrayList<Asset>();
    private boolean plannerPhotosLoaded;
    private boolean userPhotosLoaded;
    /** Not parcelled: the page sets it again after a restore. */
    private transient SessionDetailMainCallback sessionDetailMainCallback;

    public DetailPhotosModel() {
    }

    protected DetailPhotosModel(Parcel in) {
        // readTypedList fills the lists the field initializers have already created; the order
        // must match writeToParcel.
        in.readTypedList(plannerCreatedPhotos, Asset.CREATOR);
        in.readTypedList(userCreatedPhotos, Asset.CREATOR);
        plannerPhotosLoaded = in.readByte() != 0;
        userPhotosLoaded = in.readByte() != 0;
    }

    public List<Asset> getPlannerCreatedPhotos() {
        return plannerCreatedPhotos;
    }

    public void setPlannerCreatedPhotos(List<Asset> photos) {
        // Copies into a new list so later changes to the caller's list do not reach the model; a
        // null argument still counts as loaded, with zero photos.
        plannerCreatedPhotos = photos != null ? new ArrayList<Asset>(photos) : new ArrayList<Asset>();
        plannerPhotosLoaded = true;
    }

    public List<Asset> getUserCreatedPhotos() {
        return userCreatedPhotos;
    }

    public void setUserCreatedPhotos(List<Asset> photos) {
        userCreatedPhotos = photos != null ? new ArrayList<Asset>(photos) : new ArrayList<Asset>();
        userPhotosLoaded = true;
    }

    /** Drops the user photos, so that they are fetched again. */
    public void clearUserCreatedPhotos() {
        userCreatedPhotos = new ArrayList<Asset>();
        // Lowering the flag is what marks the list as needing another fetch; the empty list alone
        // would not.
        userPhotosLoaded = false;
    }

    public int plannerPhotosCount() {
        return plannerCreatedPhotos.size();
    }

    public int userPhotosCount() {
        return userCreatedPhotos.size();
    }

    public boolean isPlannerPhotosLoaded() {
        return plannerPhotosLoaded;
    }

    public boolean isUserPhotosLoaded() {
        return userPhotosLoaded;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.sessionDetailMainCallback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(plannerCreatedPhotos);
        out.writeTypedList(userCreatedPhotos);
        out.writeByte((byte) (plannerPhotosLoaded ? 1 : 0));
        out.writeByte((byte) (userPhotosLoaded ? 1 : 0));
    }

    public static final Parcelable.Creator<DetailPhotosModel> CREATOR = new Parcelable.Creator<DetailPhotosModel>() {
        public DetailPhotosModel createFromParcel(Parcel in) {
            return new DetailPhotosModel(in);
        }

        public DetailPhotosModel[] newArray(int size) {
            return new DetailPhotosModel[size];
        }
    };
}
