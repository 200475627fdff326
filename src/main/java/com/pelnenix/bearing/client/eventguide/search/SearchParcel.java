/*
 * Holds two pieces of search text and one flag, and carries them through an Android Parcel.
 * writeToParcel writes the ongoing text, then the expanded flag as an int, then the submitted
 * text. The Parcel constructor reads them back in that same order, so both methods must change
 * together. A null text comes back as an empty String, because the getters swap null for "" before
 * it is written.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchParcel implements Parcelable
{
    CharSequence  ongoingSearch;
    CharSequence  submittedSearch;
    boolean       searchExpanded;

	
	//Parcelable Creator
	public static final Parcelable.Creator<SearchParcel> CREATOR = new Parcelable.Creator<SearchParcel>() 
	{
		public SearchParcel createFromParcel(Parcel in) 
		{
			return new SearchParcel(in);
		}

		public SearchParcel[] newArray(int size) 
		{
			return new SearchParcel[size];
		}
	};

    public SearchParcel() {
    }
    
    //Parcelable rehydration
	public SearchParcel(Parcel src)
	{
        ongoingSearch = src.readString();
        // The flag travels as an int, 1 for true and 0 for false, so any value other than 1 reads
        // back as false.
        searchExpanded = src.readInt() == 1;
        submittedSearch = src.readString();
	}

	/**
     * @return the ongoingSearch
     */
    public CharSequence getOngoingSearch() {
        // Returning "" instead of null means writeToParcel never writes a null string.
        if ( ongoingSearch == null )
            return "";
        return ongoingSearch;
    }

    /**
     * @param ongoingSearch the ongoingSearch to set
     */
    public void setOngoingSearch(CharSequence ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }
    
    /**
     * @return the submittedSearch
     */
    public CharSequence getSubmittedSearch() {
        if ( submittedSearch == null )
            return "";
        return submittedSearch;
    }

    /**
     * @param submittedSearch the submittedSearch to set
     */
    public void setSubmittedSearch(CharSequence submittedSearch) {
        this.submittedSearch = submittedSearch;
    }

    /**
     * @return the searchExpanded
     */
    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    /**
     * @param collapsedSearch the searchExpanded to set
     */
    public void setSearchExpanded(boolean collapsedSearch) {
        // The argument is stored unchanged, so passing true makes isSearchExpanded return true.
        searchExpanded = collapsedSearch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Parcelable dehydration 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toString keeps only the plain characters, so any styling on a CharSequence is lost after
        // restore.
        dest.writeString(getOngoingSearch().toString());
        dest.writeInt(searchExpanded ? 1 : 0);
        dest.writeString(getSubmittedSearch().toString());
    }
    
}
