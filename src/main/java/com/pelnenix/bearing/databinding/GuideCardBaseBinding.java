/*
 * Binds a guide card's header and footer text into a card layout and forwards footer clicks to the
 * card. setCard stores the card and marks it dirty. executeBindings reads the header and footer,
 * sets their texts, and passes non-empty flags to setViewVisibility for the footer, header title
 * and header divider. The footer click listener is attached only on full invalidation and looks up
 * mCard when clicked, so it always acts on the current card. The inflate overloads create the
 * layout through DataBindingUtil, while bind wraps an existing view whose tag matches.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard;
import com.pelnenix.bearing.client.util.BindingAdaptersKt;
import com.pelnenix.view.StyledView;

public class GuideCardBaseBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // card_content and card_footer_icon are located by id into slots 5 and 6 rather than by
        // binding tag, and the constructor leaves their tags as they are.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.card_content, 5);
        sViewsWithIds.put(R.id.card_footer_icon, 6);
    }
    public final CardView cardContainer;
    public final LinearLayout cardContent;
    public final RelativeLayout cardFooter;
    public final ImageView cardFooterIcon;
    public final TextView cardFooterTitle;
    public final StyledView cardHeaderDivider;
    public final TextView cardHeaderTitle;
    private GuideCard mCard;
    /**
     * 0x1 means a new card and 0x2 a full invalidation; the constructor's invalidateAll overwrites
     * -1 with 0x2.
     */
    private long mDirtyFlags = -1L;

    public GuideCardBaseBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Seven slots: 0 card container, 1 header title, 2 header divider, 3 footer, 4 footer
        // title, 5 content, 6 footer icon.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.cardContainer = (CardView) bindings[0];
        this.cardContainer.setTag(null);
        this.cardContent = (android.widget.LinearLayout) bindings[5];
        this.cardFooter = (android.widget.RelativeLayout) bindings[3];
        this.cardFooter.setTag(null);
        this.cardFooterIcon = (android.widget.ImageView) bindings[6];
        this.cardFooterTitle = (android.widget.TextView) bindings[4];
        this.cardFooterTitle.setTag(null);
        this.cardHeaderDivider = (com.pelnenix.view.StyledView) bindings[2];
        this.cardHeaderDivider.setTag(null);
        this.cardHeaderTitle = (android.widget.TextView) bindings[1];
        this.cardHeaderTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        // The callback has to exist before this first invalidation, because the 0x2 bit it sets
        // makes the pass attach the callback to the footer.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // card
        if (5 == variableId) {
            setCard((GuideCard) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCard(GuideCard Card) {
        // The card is not registered for property changes. Header or footer changes inside the
        // same card appear only after setCard or invalidateAll.
        this.mCard = Card;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        java.lang.String cardFooter = null;
        java.lang.String cardHeader = null;
        boolean cardHeaderNotEmpty = false;
        boolean cardFooterNotEmpty = false;
        GuideCard card = mCard;

        // A new card or a full invalidation rereads both strings; with a null card both stay null
        // and every flag is false.
        if ((dirtyFlags & 0x3L) != 0) {


                if (card != null) {
                    // read card.footer
                    cardFooter = card.getFooter();
                    // read card.header
                    cardHeader = card.getHeader();
                }


                // read TextUtils.isEmpty(card.header)
                cardHeaderNotEmpty = TextUtils.isEmpty(cardHeader);


                // read !TextUtils.isEmpty(card.header)
                cardHeaderNotEmpty = !cardHeaderNotEmpty;
                // read TextUtils.isEmpty(card.footer)
                cardFooterNotEmpty = TextUtils.isEmpty(cardFooter);


                // read !TextUtils.isEmpty(card.footer)
                cardFooterNotEmpty = !cardFooterNotEmpty;
        }
        // Only 0x2 attaches the listener, so it is set once per invalidation. A new card needs no
        // new listener, because the click handler reads mCard at click time.
        if ((dirtyFlags & 0x2L) != 0) {

            this.cardFooter.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            BindingAdaptersKt.setViewVisibility(this.cardFooter, cardFooterNotEmpty);
            TextViewBindingAdapter.setText(this.cardFooterTitle, cardFooter);
            // The divider follows the header text through the same flag. For example, a null or
            // empty header passes false for both the divider and the header title.
            BindingAdaptersKt.setViewVisibility(this.cardHeaderDivider, cardHeaderNotEmpty);
            TextViewBindingAdapter.setText(this.cardHeaderTitle, cardHeader);
            BindingAdaptersKt.setViewVisibility(this.cardHeaderTitle, cardHeaderNotEmpty);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is ignored; mCallback1, with id 1, is the only callback created.
        boolean cardJavaLangObjectNull = false;
        GuideCard card = mCard;


        cardJavaLangObjectNull = (card) != (null);
        // A click while no card is set does nothing.
        if (cardJavaLangObjectNull) {


            card.onFooterClick(callbackArg_0);
        }
    }
    // callback impls
    private final View.OnClickListener mCallback1;
    public static GuideCardBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static GuideCardBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates guide_card_base, and DataBindingUtil builds the binding for the inflated root.
        return DataBindingUtil.<GuideCardBaseBinding>inflate(inflater, R.layout.guide_card_base, root, attachToRoot, bindingComponent);
    }
    public static GuideCardBaseBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view carrying the guide_card_base tag is accepted; any other tag throws
        // RuntimeException.
        if (!"layout/guide_card_base_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GuideCardBaseBinding(bindingComponent, view);
    }
}
