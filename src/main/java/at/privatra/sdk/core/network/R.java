package at.privatra.sdk.core.network;

public final class R {
	private R() { }

	public static final class color {
		public static final int blue_code_black=0x7f06002a;
		public static final int blue_code_blue=0x7f06002b;
		public static final int blue_code_blue_20=0x7f06002c;
		public static final int blue_code_blue_light=0x7f06002d;
		public static final int blue_code_blue_mid=0x7f06002e;
		public static final int blue_code_blue_mid_select=0x7f06002f;
		public static final int blue_code_green=0x7f060030;
		public static final int blue_code_grey=0x7f060031;
		public static final int blue_code_grey_background=0x7f060032;
		public static final int blue_code_grey_mid=0x7f060033;
		public static final int blue_code_overlay=0x7f060034;
		public static final int blue_code_red=0x7f060035;
		public static final int blue_code_red_light=0x7f060036;
		public static final int blue_code_tab_unselected=0x7f060037;
		public static final int blue_code_white=0x7f060038;
		public static final int blue_code_white_transparent=0x7f060039;
		public static final int blue_code_white_transparent_50=0x7f06003a;

		private color() { }
	}
}
