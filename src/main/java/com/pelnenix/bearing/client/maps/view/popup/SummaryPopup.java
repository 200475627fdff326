/*
 * Builds and shows the info window for one map location item, and fades it out on dismiss. setItem
 * must run before show: it turns the item's location into the title, subtitle, extra text and
 * target URL held in fields. show inflates the popup view once, reuses it on later calls and fills
 * it from those fields. The URL is stored as the view's tag, where PopupHelper.navigateToDetail
 * reads it. dismiss fades the same view to transparent and then sets it to GONE, cancelling any
 * fade still running.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The String.format calls below use the default locale, so lint's warning about that is suppressed
 * here.
 */
@SuppressLint("DefaultLocale")
public class SummaryPopup implements IMapPopup {
    private static final String TAG = SummaryPopup.class.getSimpleName();
    View _popupView;
    ILocationItem _item;
    String title;
    String subtitle;
    String extraText;
    String urlString;
    final String _mapOid;
    final AtomicBoolean _isAnimating = new AtomicBoolean();
    /**
     * The context is held weakly, so the popup does not keep it alive; getContext returns null
     * once it has been collected or if it was never set.
     */
    WeakReference<Context> _context;
    /**
     * The fade-out started by the latest dismiss, kept so that another dismiss can cancel it
     * before starting a new one.
     */
    Animator _runningAnimation;
    
    protected void setContext(Context context) {
        _context = new WeakReference<Context>(context);
    }
    
    public Context getContext() {
        if( _context == null ) return null;
        return _context.get();
    }
    
    public View getPopupView() {
        return _popupView;
    }
    
    /**
     * The view is inflated lazily and only once, then reused for every later item. With no view
     * yet and a null parent, or a parent without a context, this returns null. Inflating with
     * attachToRoot false means the parent is used only for layout params, and the caller must add
     * the view itself.
     */
    protected View getPopupView(ViewGroup parent) {
        if( _popupView == null && parent != null ) {
            Context context = parent.getContext();
            
            if( context == null )
                return null;
            
            // Create the view and set layout params
            _popupView = LayoutInflater.from(context).inflate(R.layout.view_marker_info_window, parent, false);
            _popupView.setLayoutParams(getParams(_popupView));
        }
        return _popupView;
    }
    
    /**
     * Records the context that we should use when loading map resources
     * @param context The application context
     * @param mapOid OID of the map
     */
    public SummaryPopup(Context context, String mapOid) {
        setContext(context);
        _mapOid = mapOid;
    }
    
    /**
     * Returns the params the inflater already put on the view from the parent, so setting them
     * again leaves the layout as inflated.
     */
    private ViewGroup.LayoutParams getParams(View popupView) {
        ViewGroup.LayoutParams params = getGeomapDefaultLayoutParams(popupView); 
        return params;
    }
    
    private ViewGroup.LayoutParams getGeomapDefaultLayoutParams(View popupView) {
        ViewGroup.LayoutParams defaultParams = popupView.getLayoutParams();
        return defaultParams;
    }
    
    @Override
    public void setItem(ILocationItem item) {
        CCLogger.log(getClass(), "setItem", "");
        _item = item;
        
        // The item must be non-null. A null location leaves the texts and URL from the previous
        // item in place.
        initDetailUrlAndTitle(_item.getLocation());
    }

    @Override
    public View show(View parent) {
        // The parent must be a ViewGroup, or this cast throws ClassCastException.
        View popupView = getPopupView((ViewGroup)parent);
        fillView(popupView);
        
        return popupView;
    }
    
    @Override
    public void dismiss() {
        // Returns early when nothing was shown or the view is already hidden, so a repeated
        // dismiss starts no second fade.
        if( _popupView == null || _popupView.getVisibility() == View.GONE ) return;
        
        CCLogger.log(getClass(), "dismiss", null);
        
        // Android calls onAnimationEnd for a cancelled animator as well, so the earlier fade still
        // hides the view before the new one starts.
        if( _runningAnimation != null ) {
            _runningAnimation.cancel();
            _runningAnimation = null;
        }
        
        ObjectAnimator outAnimation = getOutPopupAnimation(_popupView);
        _runningAnimation = outAnimation;
        
        // Set visibility to gone at the end of the animation
        outAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            
            // The view is only hidden here, not removed from its parent; show reuses it through
            // getPopupView.
            @Override
            public void onAnimationEnd(Animator arg0) {
                // Hide the popup
                _popupView.setVisibility(View.GONE);
                
                // Animation is over
                _isAnimating.set(false);
            }
            
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        
        // Start the animation
        outAnimation.start();
    }
    
    protected ObjectAnimator getOutPopupAnimation(View popup) {
        // Fades alpha from fully opaque to transparent over the platform's short animation time.
        // The context must still be alive, or getContext returns null here.
        ObjectAnimator anim = ObjectAnimator.ofFloat(popup, "alpha", 1f, 0f);
        anim.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
        return anim;
    }

    /**
     * A null or empty text hides its TextView, so the card collapses to the lines that have
     * content.
     */
    void fillView(View view) {
        TextView titleView = (TextView)view.findViewById(R.id.list_item_title);
        titleView.setText(title);
        titleView.setVisibility(StringUtility.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
        
        TextView subtitleView = (TextView)view.findViewById(R.id.list_item_subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(StringUtility.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);
        
        TextView extraTextView = (TextView)view.findViewById(R.id.list_item_extra_text);
        extraTextView.setText(extraText);
        extraTextView.setVisibility(StringUtility.isNullOrEmpty(extraText) ? View.GONE : View.VISIBLE);
        
        // Store the detail url in the tag for later
        view.setTag(urlString);
    }
    
    
    
    /**
     * Three cases are handled: merged locations, several things at one location, and a single
     * thing. Each case sets every field that fillView reads.
     */
    protected void initDetailUrlAndTitle(LocationWrapperFactory.BaseLocation location) {
        if( location == null )
            return;
        
        boolean hasManyThings = false;
        boolean shouldUseListUrl = false;
        // extraText is reset first, so it stays hidden in the merged and many-things cases, which
        // do not set it.
        extraText = "";
        
        if (location.hasMergedLocations()) {
            // multiple merged locations
            title = "";
            subtitle = location.tallyMergedLocations();
            String locations = StringUtility.componentsJoinedByString(new ArrayList<String>(location.getMergedLocationOids()), ",");
            urlString = String.format("nx://itemsAtLocation?location_oids=%s&map_oid=%s", locations, _mapOid);
        } else {
            
            hasManyThings = location.hasManyThings();
            
            shouldUseListUrl = location.shouldUseListUrl();
            
            if (hasManyThings) {
                // multiple item at a single location
                title = location.getName();
                subtitle = location.tallyThingsAtLocation();
            } else {
                title = location.getEntityName();
                subtitle = location.getStartEndDate();
                extraText = location.getName();
            }
            
            // The list URL names a single location_oid. Otherwise the URL is built from the
            // entity's table name and oid by NavigatorUrl.
            if (shouldUseListUrl) {
                urlString = String.format("nx://itemsAtLocation?location_oid=%s&map_oid=%s", location.getLocationOid(), _mapOid);
            } else {
                urlString = NavigatorUrl.detailUrlWithTableNameAndOid(location.getEntityTableName(), location.getEntityOid());
            }
        }
    }
}
