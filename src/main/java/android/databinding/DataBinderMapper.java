/*
 * Turns a layout's root-view tag into its layout resource id, then turns that id plus a root view
 * into the matching generated binding object. getLayoutId and the single-view getDataBinder cover
 * the same 33 layouts, so any non-zero id that getLayoutId returns has a case in getDataBinder.
 * Lookups that don't match give 0 or null rather than throwing. The class keeps no mutable state,
 * so calls need no set order and instances are interchangeable.
 */
package android.databinding;

import android.view.View;

/**
 * Package-private, so only code in this package can create it or call the lookup methods.
 */
class DataBinderMapper {
  /**
   * A compile-time constant, so any code that reads it has the value 23 inlined at compile time
   * rather than read from this class.
   */
  final static int TARGET_MIN_SDK = 23;
  /**
   * Sets up nothing, because both lookups work only from their arguments.
   */
  public DataBinderMapper() {
  }
  /**
   * Picks the binding class from layoutId alone and hands it the view and component, in swapped
   * order, through its static bind(view, bindingComponent). It gives back whatever bind returns.
   * It makes no check that the view was inflated from that layout.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Case labels must be compile-time constants with no repeats, so each layout id can appear
    // here only once. Adding a layout means adding its case here and its tag case in getLayoutId.
    switch(layoutId) {
                // Example: a layoutId equal to R.layout.appointment_detail_row_attendees stops
                // here and returns AppointmentDetailRowAttendeesBinding.bind(view,
                // bindingComponent). No later case is tried.
                case com.pelnenix.bearing.R.layout.appointment_detail_row_attendees:
                    return com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.attendee_chip_layout:
                    return com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.attendee_picker_layout:
                    return com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.attendees_list_item:
                    return com.pelnenix.bearing.databinding.AttendeesListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event:
                    return com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.event_countdown_layout:
                    return com.pelnenix.bearing.databinding.EventCountdownLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.event_countdown_unit:
                    return com.pelnenix.bearing.databinding.EventCountdownUnitBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.event_lockup_layout:
                    return com.pelnenix.bearing.databinding.EventLockupLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_base:
                    return com.pelnenix.bearing.databinding.GuideCardBaseBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_featured_sponsors_item:
                    return com.pelnenix.bearing.databinding.GuideCardFeaturedSponsorsItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_person_base:
                    return com.pelnenix.bearing.databinding.GuideCardPersonBaseBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_schedule_action:
                    return com.pelnenix.bearing.databinding.GuideCardScheduleActionBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_schedule_base:
                    return com.pelnenix.bearing.databinding.GuideCardScheduleBaseBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_simple_horizontal_list_item:
                    return com.pelnenix.bearing.databinding.GuideCardSimpleHorizontalListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_simple_text_action_content:
                    return com.pelnenix.bearing.databinding.GuideCardSimpleTextActionContentBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_simple_text_button_content:
                    return com.pelnenix.bearing.databinding.GuideCardSimpleTextButtonContentBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_simple_text_content:
                    return com.pelnenix.bearing.databinding.GuideCardSimpleTextContentBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.guide_card_simple_vertical_list_item:
                    return com.pelnenix.bearing.databinding.GuideCardSimpleVerticalListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.invitations_list_item:
                    return com.pelnenix.bearing.databinding.InvitationsListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact:
                    return com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.login_prompt:
                    return com.pelnenix.bearing.databinding.LoginPromptBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.me_list_item:
                    return com.pelnenix.bearing.databinding.MeListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.more_list_item:
                    return com.pelnenix.bearing.databinding.MoreListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.nax_guide_layout:
                    return com.pelnenix.bearing.databinding.NaxGuideLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.quick_link_item:
                    return com.pelnenix.bearing.databinding.QuickLinkItemBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.quick_links_layout:
                    return com.pelnenix.bearing.databinding.QuickLinksLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.social_post_activity:
                    return com.pelnenix.bearing.databinding.SocialPostActivityBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.social_post_photo_fragment:
                    return com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.view_appointment_detail_main_section:
                    return com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.view_launch_button:
                    return com.pelnenix.bearing.databinding.ViewLaunchButtonBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.view_me_header:
                    return com.pelnenix.bearing.databinding.ViewMeHeaderBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.view_person_carousel_horizontal:
                    return com.pelnenix.bearing.databinding.ViewPersonCarouselHorizontalBinding.bind(view, bindingComponent);
                case com.pelnenix.bearing.R.layout.view_person_carousel_vertical:
                    return com.pelnenix.bearing.databinding.ViewPersonCarouselVerticalBinding.bind(view, bindingComponent);
      }
    // Reached for any id with no case above, such as 0 from a failed getLayoutId lookup. The
    // caller gets null and not an exception, so it must check for null before using the binding.
    return null;
  }

  /**
   * Turns a tag of the form "layout/" + layout name + "_0" into that layout's resource id. 0 is
   * the one not-found result for both a null tag and a tag that isn't listed.
   */
  int getLayoutId(String tag) {
    // This guard must stay ahead of the switch, because a Java switch on a null String throws
    // NullPointerException instead of falling through.
    if (tag == null) {
      return 0;
    }
    // A String switch matches with equals, so it is exact and case-sensitive.
    // "layout/login_prompt_0" returns R.layout.login_prompt. "layout/login_prompt_1",
    // "login_prompt_0" and "Layout/login_prompt_0" all fall through to 0.
    switch(tag) {
        // Cases are not in alphabetical order, which is harmless because a String switch selects
        // by value and not by position.
        case "layout/nax_guide_layout_0":
            return com.pelnenix.bearing.R.layout.nax_guide_layout;
        case "layout/event_lockup_layout_0":
            return com.pelnenix.bearing.R.layout.event_lockup_layout;
        case "layout/quick_link_item_0":
            return com.pelnenix.bearing.R.layout.quick_link_item;
        case "layout/view_person_carousel_vertical_0":
            return com.pelnenix.bearing.R.layout.view_person_carousel_vertical;
        case "layout/guide_card_simple_horizontal_list_item_0":
            return com.pelnenix.bearing.R.layout.guide_card_simple_horizontal_list_item;
        case "layout/quick_links_layout_0":
            return com.pelnenix.bearing.R.layout.quick_links_layout;
        case "layout/login_prompt_0":
            return com.pelnenix.bearing.R.layout.login_prompt;
        case "layout/view_me_header_0":
            return com.pelnenix.bearing.R.layout.view_me_header;
        case "layout/guide_card_simple_text_button_content_0":
            return com.pelnenix.bearing.R.layout.guide_card_simple_text_button_content;
        case "layout/view_person_carousel_horizontal_0":
            return com.pelnenix.bearing.R.layout.view_person_carousel_horizontal;
        case "layout/guide_card_schedule_action_0":
            return com.pelnenix.bearing.R.layout.guide_card_schedule_action;
        case "layout/guide_card_simple_text_content_0":
            return com.pelnenix.bearing.R.layout.guide_card_simple_text_content;
        case "layout/attendee_chip_layout_0":
            return com.pelnenix.bearing.R.layout.attendee_chip_layout;
        case "layout/attendees_list_item_0":
            return com.pelnenix.bearing.R.layout.attendees_list_item;
        case "layout/list_item_my_contact_pending_contact_0":
            return com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact;
        case "layout/appointment_detail_row_attendees_0":
            return com.pelnenix.bearing.R.layout.appointment_detail_row_attendees;
        case "layout/event_countdown_unit_0":
            return com.pelnenix.bearing.R.layout.event_countdown_unit;
        case "layout/guide_card_featured_sponsors_item_0":
            return com.pelnenix.bearing.R.layout.guide_card_featured_sponsors_item;
        case "layout/attendee_picker_layout_0":
            return com.pelnenix.bearing.R.layout.attendee_picker_layout;
        case "layout/guide_card_simple_vertical_list_item_0":
            return com.pelnenix.bearing.R.layout.guide_card_simple_vertical_list_item;
        case "layout/guide_card_person_base_0":
            return com.pelnenix.bearing.R.layout.guide_card_person_base;
        case "layout/view_launch_button_0":
            return com.pelnenix.bearing.R.layout.view_launch_button;
        case "layout/social_post_photo_fragment_0":
            return com.pelnenix.bearing.R.layout.social_post_photo_fragment;
        case "layout/more_list_item_0":
            return com.pelnenix.bearing.R.layout.more_list_item;
        case "layout/event_countdown_layout_0":
            return com.pelnenix.bearing.R.layout.event_countdown_layout;
        case "layout/view_appointment_detail_main_section_0":
            return com.pelnenix.bearing.R.layout.view_appointment_detail_main_section;
        case "layout/guide_card_schedule_base_0":
            return com.pelnenix.bearing.R.layout.guide_card_schedule_base;
        case "layout/guide_card_base_0":
            return com.pelnenix.bearing.R.layout.guide_card_base;
        case "layout/me_list_item_0":
            return com.pelnenix.bearing.R.layout.me_list_item;
        case "layout/guide_card_simple_text_action_content_0":
            return com.pelnenix.bearing.R.layout.guide_card_simple_text_action_content;
        case "layout/social_post_activity_0":
            return com.pelnenix.bearing.R.layout.social_post_activity;
        case "layout/dialog_edit_custom_schedule_event_0":
            return com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event;
        case "layout/invitations_list_item_0":
            return com.pelnenix.bearing.R.layout.invitations_list_item;
    }
    // Returning 0 rather than throwing lets callers treat an unrecognised tag the same way as a
    // null one, and passing this 0 to getDataBinder then gives null.
    return 0;
  }

  /**
   * Ignores all three arguments and returns null for every layoutId. That includes ids the
   * single-view overload handles, so a binding is only ever made through that overload.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }
}
