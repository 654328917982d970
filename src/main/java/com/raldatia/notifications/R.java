package com.raldatia.notifications;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ic_game_notice = 0x7f07006c;

		private drawable() {}
	}
}
