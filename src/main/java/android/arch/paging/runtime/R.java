package android.arch.paging.runtime;

public final class R {

	public static final class bool {

		public static final int abc_action_bar_embed_tabs = 0x7f0e0000;
	}

	public static final class color {

		public static final int notification_action_color_filter = 0x7f100000;
		public static final int notification_icon_bg_color = 0x7f1000a3;
		public static final int ripple_material_light = 0x7f1000b6;
		public static final int secondary_text_default_material_light = 0x7f1000bc;
	}

	public static final class dimen {

		public static final int compat_button_inset_horizontal_material = 0x7f0c008b;
		public static final int compat_button_inset_vertical_material = 0x7f0c008c;
		public static final int compat_button_padding_horizontal_material = 0x7f0c008d;
		public static final int compat_button_padding_vertical_material = 0x7f0c008e;
		public static final int compat_control_corner_material = 0x7f0c008f;
		public static final int fastscroll_default_thickness = 0x7f0c00bb;
		public static final int fastscroll_margin = 0x7f0c00bc;
		public static final int fastscroll_minimum_range = 0x7f0c00bd;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0c00cf;
		public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0c00d0;
		public static final int item_touch_helper_swipe_escape_velocity = 0x7f0c00d1;
		public static final int notification_action_icon_size = 0x7f0c00df;
		public static final int notification_action_text_size = 0x7f0c00e0;
		public static final int notification_big_circle_margin = 0x7f0c00e1;
		public static final int notification_content_margin_start = 0x7f0c002c;
		public static final int notification_large_icon_height = 0x7f0c00e2;
		public static final int notification_large_icon_width = 0x7f0c00e3;
		public static final int notification_main_column_padding_top = 0x7f0c002d;
		public static final int notification_media_narrow_margin = 0x7f0c002e;
		public static final int notification_right_icon_size = 0x7f0c00e4;
		public static final int notification_right_side_padding_top = 0x7f0c002a;
		public static final int notification_small_icon_background_padding = 0x7f0c00e5;
		public static final int notification_small_icon_size_as_large = 0x7f0c00e6;
		public static final int notification_subtext_size = 0x7f0c00e7;
		public static final int notification_top_pad = 0x7f0c00e8;
		public static final int notification_top_pad_large_text = 0x7f0c00e9;
	}

	public static final class drawable {

		public static final int notification_action_background = 0x7f02017a;
		public static final int notification_bg = 0x7f02017b;
		public static final int notification_bg_low = 0x7f02017c;
		public static final int notification_bg_low_normal = 0x7f02017d;
		public static final int notification_bg_low_pressed = 0x7f02017e;
		public static final int notification_bg_normal = 0x7f02017f;
		public static final int notification_bg_normal_pressed = 0x7f020180;
		public static final int notification_icon_background = 0x7f020181;
		public static final int notification_template_icon_bg = 0x7f0201ea;
		public static final int notification_template_icon_low_bg = 0x7f0201eb;
		public static final int notification_tile_bg = 0x7f020182;
		public static final int notify_panel_notification_icon_bg = 0x7f020183;
	}

	public static final class id {

		public static final int action_container = 0x7f1202c6;
		public static final int action_divider = 0x7f1202cd;
		public static final int action_image = 0x7f1202c7;
		public static final int action_text = 0x7f1202c8;
		public static final int actions = 0x7f1202d5;
		public static final int async = 0x7f1200e3;
		public static final int blocking = 0x7f1200e4;
		public static final int bottom = 0x7f1200a0;
		public static final int chronometer = 0x7f1202d2;
		public static final int end = 0x7f1200a1;
		public static final int forever = 0x7f1200e5;
		public static final int icon = 0x7f120128;
		public static final int icon_group = 0x7f1202d6;
		public static final int info = 0x7f1202d3;
		public static final int italic = 0x7f1200e6;
		public static final int item_touch_helper_previous_elevation = 0x7f12005c;
		public static final int left = 0x7f1200a2;
		public static final int line1 = 0x7f12005d;
		public static final int line3 = 0x7f12005e;
		public static final int none = 0x7f1200b2;
		public static final int normal = 0x7f1200ba;
		public static final int notification_background = 0x7f1202d4;
		public static final int notification_main_column = 0x7f1202cf;
		public static final int notification_main_column_container = 0x7f1202ce;
		public static final int right = 0x7f1200a3;
		public static final int right_icon = 0x7f1202d7;
		public static final int right_side = 0x7f1202d0;
		public static final int start = 0x7f1200a4;
		public static final int tag_transition_group = 0x7f120085;
		public static final int text = 0x7f120086;
		public static final int text2 = 0x7f120087;
		public static final int time = 0x7f1202d1;
		public static final int title = 0x7f12008b;
		public static final int top = 0x7f1200a5;
	}

	public static final class integer {

		public static final int status_bar_notification_info_maxnum = 0x7f0f001b;
	}

	public static final class layout {

		public static final int notification_action = 0x7f0500b8;
		public static final int notification_action_tombstone = 0x7f0500b9;
		public static final int notification_template_custom_big = 0x7f0500c1;
		public static final int notification_template_icon_group = 0x7f0500c2;
		public static final int notification_template_part_chronometer = 0x7f0500c6;
		public static final int notification_template_part_time = 0x7f0500c7;
	}

	public static final class string {

		public static final int status_bar_notification_info_overflow = 0x7f0b0027;
	}

	public static final class style {

		public static final int TextAppearance_Compat_Notification = 0x7f0d0078;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0d0079;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d0115;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0d007c;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0d007e;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0d0080;
		public static final int Widget_Compat_NotificationActionText = 0x7f0d0081;
		public static final int Widget_Support_CoordinatorLayout = 0x7f0d0195;
	}

	public static final class attr {

		public static final int coordinatorLayoutStyle = 0x7f01001c;
		public static final int fastScrollEnabled = 0x7f010221;
		public static final int fastScrollHorizontalThumbDrawable = 0x7f010224;
		public static final int fastScrollHorizontalTrackDrawable = 0x7f010225;
		public static final int fastScrollVerticalThumbDrawable = 0x7f010222;
		public static final int fastScrollVerticalTrackDrawable = 0x7f010223;
		public static final int font = 0x7f0101c1;
		public static final int fontProviderAuthority = 0x7f0101ba;
		public static final int fontProviderCerts = 0x7f0101bd;
		public static final int fontProviderFetchStrategy = 0x7f0101be;
		public static final int fontProviderFetchTimeout = 0x7f0101bf;
		public static final int fontProviderPackage = 0x7f0101bb;
		public static final int fontProviderQuery = 0x7f0101bc;
		public static final int fontStyle = 0x7f0101c0;
		public static final int fontWeight = 0x7f0101c2;
		public static final int keylines = 0x7f010180;
		public static final int layoutManager = 0x7f01021d;
		public static final int layout_anchor = 0x7f010183;
		public static final int layout_anchorGravity = 0x7f010185;
		public static final int layout_behavior = 0x7f010182;
		public static final int layout_dodgeInsetEdges = 0x7f010187;
		public static final int layout_insetEdge = 0x7f010186;
		public static final int layout_keyline = 0x7f010184;
		public static final int reverseLayout = 0x7f01021f;
		public static final int spanCount = 0x7f01021e;
		public static final int stackFromEnd = 0x7f010220;
		public static final int statusBarBackground = 0x7f010181;
	}

	public static final class styleable {

		public static final int[] CoordinatorLayout = {0x7f010180, 0x7f010181};
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;
		public static final int[] CoordinatorLayout_Layout = {0x010100b3, 0x7f010182, 0x7f010183, 0x7f010184, 0x7f010185, 0x7f010186, 0x7f010187};
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_behavior = 1;
		public static final int CoordinatorLayout_Layout_layout_anchor = 2;
		public static final int CoordinatorLayout_Layout_layout_keyline = 3;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 6;
		public static final int[] FontFamily = {0x7f0101ba, 0x7f0101bb, 0x7f0101bc, 0x7f0101bd, 0x7f0101be, 0x7f0101bf};
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderPackage = 1;
		public static final int FontFamily_fontProviderQuery = 2;
		public static final int FontFamily_fontProviderCerts = 3;
		public static final int FontFamily_fontProviderFetchStrategy = 4;
		public static final int FontFamily_fontProviderFetchTimeout = 5;
		public static final int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x7f0101c0, 0x7f0101c1, 0x7f0101c2};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_font = 4;
		public static final int FontFamilyFont_fontStyle = 3;
		public static final int FontFamilyFont_fontWeight = 5;
		public static final int[] RecyclerView = {0x010100c4, 0x010100f1, 0x7f01021d, 0x7f01021e, 0x7f01021f, 0x7f010220, 0x7f010221, 0x7f010222, 0x7f010223, 0x7f010224, 0x7f010225};
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_layoutManager = 2;
		public static final int RecyclerView_spanCount = 3;
		public static final int RecyclerView_reverseLayout = 4;
		public static final int RecyclerView_stackFromEnd = 5;
		public static final int RecyclerView_fastScrollEnabled = 6;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
	}

}
