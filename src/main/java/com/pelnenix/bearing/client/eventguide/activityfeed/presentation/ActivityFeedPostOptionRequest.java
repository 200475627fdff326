/*
 * Carries the options-menu request for one activity-feed post or comment and lets it travel
 * through a Parcel. It holds an id, a type string, the FeedItem or ShareComment behind the
 * request, the analytics context and an optional list of menu actions. The type string decides
 * both which item is written and which class loader reads it back, so type and item must agree.
 * Accessors read the author's ident and oid from whichever item kind is held.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ActivityFeedPostOptionRequest extends Request {

	private String id;
	private String type;
	private FlagIncludesYou flaggableItem;
	private TrackedParameterContext metricsContext;
	private List<String> menuActionsList;

	public ActivityFeedPostOptionRequest(String id, String type,
			FlagIncludesYou flaggableItem, TrackedParameterContext metricsContext) {
		super();
		this.id = id;
		this.type = type;
		this.flaggableItem = flaggableItem;
		this.metricsContext = metricsContext;
	}

	@Override
	public void onRequestFailed() {}

	@Override
	public void onRequestSucceeded() {}

	@Override
	public void onRequestCancelled() {}
	
	/**
	 * Used only by CREATOR; every field comes from readFromParcel, which must read in the same
	 * order writeToParcel writes.
	 */
	private ActivityFeedPostOptionRequest(Parcel in) {
		readFromParcel(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.id = in.readString();
		this.type = in.readString();
		// Relies on type having been read on the line above: "typePost" selects FeedItem's class
		// loader, and any other value selects ShareComment's.
		this.flaggableItem = (FlagIncludesYou) in.readParcelable("typePost".equals(type)? FeedItem.class.getClassLoader() : ShareComment.class.getClassLoader());
		this.metricsContext = (TrackedParameterContext) in.readSerializable();
		this.menuActionsList = in.createStringArrayList();
	}
	
	public String getType() {
		return type;
	}

	public FeedItem getFeedItem() {
		if(flaggableItem instanceof FeedItem)
			return (FeedItem) flaggableItem;
		return null;
	}
	
	public ShareComment getShareComment() {
		if(flaggableItem instanceof ShareComment)
			return (ShareComment) flaggableItem;
		return null;
	}
	
	/**
	 * Gives the actor's ident for a FeedItem and the contact ident for a ShareComment. It returns
	 * null for any other or null item, and for a FeedItem with no actor.
	 */
	public String getActorIdent() {
		String identity = null;
		if(flaggableItem instanceof FeedItem) {
			if (getFeedItem() == null) {
				return null;
			}
			
			FeedItem.Actor actor = getFeedItem().getActor();
			if(actor != null)
				identity = actor.getIdent();
		} else if(flaggableItem instanceof ShareComment) {
			if (getShareComment() == null) {
				return null;
			}
			identity = getShareComment().getContactIdent();
		}
		return identity;
	}
	
	/**
	 * Same dispatch as getActorIdent, but yields the oid of the person a message would be sent to.
	 */
	public String getMessageReceiverOid() {
		String identity = null;
		if(flaggableItem instanceof FeedItem) {
			if (getFeedItem() == null) {
				return null;
			}
			
			FeedItem.Actor actor = getFeedItem().getActor();
			if(actor != null)
				identity = actor.getOid();
		} else if(flaggableItem instanceof ShareComment) {
			if (getShareComment() == null) {
				return null;
			}
			identity = getShareComment().getContactOid();
		}
		return identity;
	}
	
	public FlagIncludesYou getFlaggableItem() {
		return this.flaggableItem;
	}
	
	public TrackedParameterContext getMetricsContext() {
		return metricsContext;
	}
	
	public List<String> getMenuActionsList() {
		return menuActionsList;
	}

	/**
	 * The constructor leaves the list null; this is the only setter, and a null list comes back
	 * from the parcel as null.
	 */
	public void setMenuActionsList(List<String> menuActionsList) {
		this.menuActionsList = menuActionsList;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.id);
		dest.writeString(this.type);
		// Writes getFeedItem() when type is "typePost" and getShareComment() otherwise. Each
		// returns null when the held item is of the other kind, so a type that disagrees with the
		// item parcels null.
		dest.writeParcelable("typePost".equals(type)? getFeedItem() : getShareComment(), flags);
		dest.writeSerializable(metricsContext);
		dest.writeStringList(menuActionsList);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<ActivityFeedPostOptionRequest> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionRequest>() {

		@Override
		public ActivityFeedPostOptionRequest createFromParcel(Parcel source) {
			return new ActivityFeedPostOptionRequest(source);
		}

		@Override
		public ActivityFeedPostOptionRequest[] newArray(int size) {
			return new ActivityFeedPostOptionRequest[size];
		}
	};

}
