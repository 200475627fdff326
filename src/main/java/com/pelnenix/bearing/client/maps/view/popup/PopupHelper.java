package com.pelnenix.bearing.client.maps.view.popup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.maps.view.MapMarkerView;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PopupHelper {
    final String _mapOid;
    IMapPopup _popup;
    
    public PopupHelper(String mapOid) {
        _mapOid = mapOid;
    }
    
    IMapPopup getPopup(Context contextToAttachTo) {
        
        // Reuses the cached popup only while it is a SummaryPopup; any other instance, or null
        // after dismiss(), is replaced by a new one bound to this context.
        if(!(_popup instanceof SummaryPopup)) {
            _popup = new SummaryPopup(contextToAttachTo, _mapOid);
        }
        
        return _popup;
    }
    
    View showGeoMapPopup(Context context, View viewGroup, ILocationItem item) {
        IMapPopup popup = getPopup(context);
        popup.setItem(item);
        // The cast assumes the popup's show() returns a MapMarkerView; any other view type throws
        // ClassCastException here.
        MapMarkerView markerView = (MapMarkerView)popup.show(viewGroup);
        markerView.setMarkerOffset(0); 
        return markerView;
    }
    
    /**
     * Display the pop-up for a mapping item at a specific position
     * @return the visible pop-up view.  Useful if you need to pass events from the popup view to the root View
     */
    public View show(Context context, ILocationItem item, View containerView) {
        View mapPopup = showGeoMapPopup(context, containerView, item);

        if( mapPopup == null )
            return null;

        // Pass any key events to the parent view. Set click listener to null to ensure it gets the event
        if(mapPopup.getTag() == null ) {
            mapPopup.setOnClickListener(null);
        }
        
        return mapPopup;
    }
    
    public void dismiss() {
        if(_popup != null) {
            
            _popup.dismiss();
        }
        
        // Cleared even when no popup exists, so the next getPopup() always builds a fresh
        // SummaryPopup.
        _popup = null;
    }
    
    /**
     * Navigate to the detail view for the currently popped up item.
     */
    public void navigateToDetail() {
        View popupView = null; 
        if(_popup instanceof SummaryPopup) {
            popupView = ((SummaryPopup)_popup).getPopupView();
        }
        
        if( popupView != null ) {
            // The tag holds the URL that fillView() stored; nothing happens if no URL was stored
            // or it is empty.
            String detailUrl = (String)popupView.getTag();
            
            if (!TextUtils.isEmpty(detailUrl)) {   
                IntentBuilder intent_builder = new IntentBuilder();
                Intent intent = intent_builder.buildBaseActivityIntentFromNxUrl(popupView.getContext(), detailUrl);
                popupView.getContext().startActivity(intent);
            }
        }
    }
}
