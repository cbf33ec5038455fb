package ru.mirinex.mathapp;

public final class R {

	/**
	 * Style
	 */
	public static final class style {
		public static final int AppTheme = 0x7f040000;
	}

	/**
	 * String
	 */
	public static final class string {
		public static final int app_name = 0x7f030000;
	}

	/**
	 * Drawable
	 */
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
	}

	/**
	 * Attr
	 */
	public static final class attr {
	}

}
