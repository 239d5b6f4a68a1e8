package com.dralanor.gokillswitch;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int config_killswitch_base_url = 2131624002;

		private string() {
		}
	}

}
