package com.ralnevan.android.mobagenativeandroid;

public final class R {
	public static final class style {
		public static final int WebView_Translucent = 0x7f090004;
		public static final int WebView_Translucent_Fullscreen = 0x7f090005;
		public static final int bottomDrawerDialogAnimationNoFade = 0x7f090006;
		public static final int switchBackDialogAnimationNoFade = 0x7f090007;
	}

	public static final class layout {
		public static final int ralnevan_dashboard = 0x7f030001;
		public static final int ralnevan_splash = 0x7f030002;
	}

	public static final class id {
		public static final int frame_splash = 0x7f07001d;
		public static final int image_view = 0x7f07001e;
		public static final int ralnevan_dashboard_footer = 0x7f070016;
		public static final int ralnevan_dashboard_progress_view = 0x7f07001c;
		public static final int ralnevan_dashboard_webview_holder = 0x7f07001b;
		public static final int ralnevan_footer_back = 0x7f070017;
		public static final int ralnevan_footer_back_to_game = 0x7f07001a;
		public static final int ralnevan_footer_back_to_game_icon = 0x7f070019;
		public static final int ralnevan_footer_reload = 0x7f070018;
	}

	public static final class drawable {
		public static final int ralnevan_back = 0x7f02001d;
		public static final int ralnevan_back_disable = 0x7f02001e;
		public static final int ralnevan_back_normal = 0x7f02001f;
		public static final int ralnevan_back_pressed = 0x7f020020;
		public static final int ralnevan_back_to_game_icon = 0x7f020021;
		public static final int ralnevan_back_to_game_icon_normal = 0x7f020022;
		public static final int ralnevan_back_to_game_icon_pressed = 0x7f020023;
		public static final int ralnevan_close = 0x7f020024;
		public static final int ralnevan_close_circle = 0x7f020025;
		public static final int ralnevan_coin_blue = 0x7f020026;
		public static final int ralnevan_coin_white = 0x7f020027;
		public static final int ralnevan_community_basic = 0x7f020028;
		public static final int ralnevan_community_basic_normal = 0x7f020029;
		public static final int ralnevan_community_blue = 0x7f02002a;
		public static final int ralnevan_community_dark = 0x7f02002b;
		public static final int ralnevan_community_gray = 0x7f02002c;
		public static final int ralnevan_custom_button_game_start = 0x7f02002d;
		public static final int ralnevan_custom_button_game_start_tablet = 0x7f02002e;
		public static final int ralnevan_custom_login_img = 0x7f02002f;
		public static final int ralnevan_custom_login_img_tablet = 0x7f020030;
		public static final int ralnevan_custom_splash = 0x7f020031;
		public static final int ralnevan_header_gradient = 0x7f020032;
		public static final int ralnevan_notification_badge_n_community = 0x7f020033;
		public static final int ralnevan_partialview_close = 0x7f020034;
		public static final int ralnevan_reload = 0x7f020035;
		public static final int ralnevan_reload_normal = 0x7f020036;
		public static final int ralnevan_reload_pressed = 0x7f020037;
		public static final int ralnevan_spinner_background = 0x7f020038;
	}

	public static final class anim {
		public static final int ralnevan_partialview_slide_in_bottom = 0x7f040000;
		public static final int ralnevan_partialview_slide_in_right = 0x7f040001;
		public static final int ralnevan_partialview_slide_out_bottom = 0x7f040002;
		public static final int ralnevan_partialview_slide_out_right = 0x7f040003;
	}

}
