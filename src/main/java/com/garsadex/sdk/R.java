package com.garsadex.sdk;

public final class R {
	private R() {
	}

	public static final class xml {
		private xml() {
		}

		public static final int garsadex_file_provider_paths = 0x7f120007;
	}
}
