/*
 * Fills one list-row view from one JSONObject, in the view-holder style used by list adapters.
 * bindView inflates the layout the first time and reuses the tagged ViewHolder on recycled rows,
 * then loadView copies each value under fromKeys into its matching text view and asks the
 * ImageBinder for an image. The bitmap handler is passed on only when a holder is first built, so
 * setBitmapHandler has to be called before rows are created.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

public class JSONViewBinder {
	private ILoadableHandler bitmapHandler;
	private final int layoutResource;
	/**
	 * Parallel to toResources: the value under fromKeys[i] goes into the view whose id is
	 * toResources[i], so toResources must be at least as long.
	 */
	private final String[] fromKeys;
	private int[] toResources;
	private final ImageBinder imageBinder;

	public JSONViewBinder(int layoutResource, String[] from, int[] toResources, ImageBinder imageBinder) {
		this.layoutResource = layoutResource;
		this.fromKeys = from;
		this.toResources = toResources;
		this.imageBinder = imageBinder;
	}

	/**
	 * An empty or null value hides the view with GONE so it takes no space; a value makes it
	 * visible again, which a recycled row that hid it earlier needs.
	 */
	protected void applyStringToTextView(TextView textView, String value) {
			if(!TextUtils.isEmpty(value)) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(value);
			}
			else {
				textView.setVisibility(View.GONE);
			}
	}
	/**
	 * Creates a view using the specific layout file provided in the constructor
	 * taking the data provided in dataSourceItem,
	 * and attaches its view holder as the tag.
	 * @param inflater
	 * @param dataSourceItem
	 * 			Data Source
	 * @param convertView
	 * 			View to recycle, if not null
	 * @param parent
	 * 			Parent View
	 * @return create view
	 */
	public View bindView(LayoutInflater inflater, final JSONObject dataSourceItem, View convertView, ViewGroup parent) {
		if(dataSourceItem == null) {
			return convertView;
		}
		final ViewHolder holder;

		// A convertView with no tag holds no ViewHolder to cast, so a new row is inflated instead
		// of reusing it.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(layoutResource, parent, false);
			holder = bindViewHolder(convertView);
			if(convertView != null){
				convertView.setTag(holder);
			}
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		loadView(holder, dataSourceItem);

		if(convertView != null) {
			// Set accessibility label for supported widgets
			convertView.setContentDescription(dataSourceItem.optString("title"));
		}

		return convertView;
	}

	public void loadView(ViewHolder holder, final JSONObject dataSourceItem) {
		if(holder == null || dataSourceItem == null) {
			return;
		}

		// Bind Image
		if(holder.getImageView() != null) {
			loadThumbnail(holder.getImageView(), dataSourceItem);
		}

		// Bind Textual Information
		String value;
		for(int i = 0; i < fromKeys.length; i++) {
			// isNull is true both for a missing key and for JSON null; without it optString would
			// show JSON null as the text "null" rather than hiding the view.
			value = dataSourceItem.isNull(fromKeys[i])? null : dataSourceItem.optString(fromKeys[i]);
			applyStringToTextView(holder.textViews[i], value);
		}
	}

	boolean isLoadable(JSONObject json) {
		// An empty object such as {} gives no loadable, so its row's image ends up hidden.
		return (json != null && imageBinder != null && imageBinder.hasLoadableKeys() && json.length() > 0);
	}

	protected ILoadable getLoadable(JSONObject json) {
		if(!isLoadable(json)) {
			return null;
		}

		return imageBinder.getLoadable(json);
	}

	protected void loadThumbnail(final LoadableImageView imageView, JSONObject dataSourceItem) {
		final ILoadable loadable = getLoadable(dataSourceItem);
		imageView.setLoadable(loadable);
		// INVISIBLE rather than GONE keeps the image's layout space, so rows with and without an
		// image stay the same shape.
		imageView.setVisibility(loadable != null? View.VISIBLE : View.INVISIBLE);
	}

	protected ViewHolder bindViewHolder(View rootView) {
		return bindViewHolder(rootView, new ViewHolder());
	}

	protected ViewHolder bindViewHolder(View rootView, ViewHolder holder) {
		// -1 marks a binder with no image view id; findViewById may still return null, which the
		// next check covers.
		if(imageBinder != null && imageBinder.getBoundResource() != -1) {
			holder.setImageView((LoadableImageView)rootView.findViewById(imageBinder.getBoundResource()));
			if (holder.getImageView() != null) {
				// The handler is read once here, so a later setBitmapHandler does not reach
				// holders that already exist.
				holder.getImageView().setBitmapHandler(getBitmapHandler());
			}
		}

		holder.textViews = new TextView[fromKeys.length];
		for(int i=0; i < fromKeys.length; i++) {
			holder.textViews[i] = (TextView) rootView.findViewById(toResources[i]);
		}

		return holder;
	}

	public void setBitmapHandler(ILoadableHandler bitmapHandler) {
		this.bitmapHandler = bitmapHandler;
	}
	public ILoadableHandler getBitmapHandler(){
		return bitmapHandler;
	}

	public static class ViewHolder {
		private LoadableImageView imageView;
		private TextView[] textViews;

		public void setImageView(LoadableImageView flipImageView) {
			this.imageView = flipImageView;
		}
		public LoadableImageView getImageView() {
			return this.imageView;
		}
	}
}
