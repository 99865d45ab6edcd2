/*
 * Answers the two cache settings with fixed values: both methods always return true, and neither
 * reads any stored setting.
 */
package com.mivorio.dev546104.app987706;

/**
 * Stand-in: the callers ask without a Context and no setting for these exists anywhere, so both
 * are fixed: caching is on, and queued downloads are started again by the screens' sync.
 */
final class CachePreferences {
	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
