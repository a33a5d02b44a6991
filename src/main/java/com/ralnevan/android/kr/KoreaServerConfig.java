/*
 * Supplies the Korean region's server endpoints by reusing JpServerConfig and overriding only the
 * region tag and the per-mode endpoint table. applyServerMode writes the inherited fields
 * spWebDomain, spWebBaseUrl, spWebSSLUrl, iapApiUrl, pfApiDomain and analyticsUrl, so whatever
 * reads them afterwards sees the values from the most recent call.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.JpServerConfig;

/**
 * Korea Server Config
 */
public final class KoreaServerConfig extends JpServerConfig {
	@Override
	public final Ralnevan.Region getRegion() {
		// Reported as KR whatever mode is applied; the error message in the default branch names
		// KR directly rather than calling this method.
		return Ralnevan.Region.KR;
	}

	/**
	 * Sets every endpoint field for the chosen mode. Only SANDBOX and PRODUCTION also set
	 * analyticsUrl; every other mode clears it.
	 */
	@Override
	protected final void applyServerMode(Ralnevan.ServerMode serverMode) {
		// Cleared first so that a mode without analytics never keeps a collector URL left by an
		// earlier SANDBOX or PRODUCTION call; the other five fields need no reset because every
		// listed case assigns all of them.
		analyticsUrl = null;
		switch (serverMode) {
		case SANDBOX:
			spWebDomain = "sb.portal.example";
			spWebBaseUrl = "http://sb.portal.example";
			spWebSSLUrl = "http://sb.portal.example";
			iapApiUrl = "http://sb.portal.example";
			pfApiDomain = "sp.sb.platform-api.example";
			analyticsUrl = "https://collector.sb.metrics.example";
			break;

		case PRODUCTION:
			spWebDomain = "portal.example";
			spWebBaseUrl = "http://portal.example";
			spWebSSLUrl = "https://ssl.portal.example";
			iapApiUrl = "https://ssl.portal.example";
			pfApiDomain = "sp.platform-api.example";
			analyticsUrl = "https://collector.metrics.example";
			break;

		// The named Korean cases share one pattern: each host carries a subdomain prefix, and
		// pfApiDomain puts sp. ahead of that same prefix, so st.dev gives
		// sp.st.dev.platform-api.example.
		case RESERVED0: // Korea Dev
			spWebDomain = "st.dev.portal.example";
			spWebBaseUrl = "http://st.dev.portal.example";
			spWebSSLUrl = "http://ssl.st.dev.portal.example";
			iapApiUrl = "http://st.dev.portal.example";
			pfApiDomain = "sp.st.dev.platform-api.example";
			break;

		case RESERVED1: // KOREA TEST
			spWebDomain = "test.portal.example";
			spWebBaseUrl = "http://test.portal.example";
			spWebSSLUrl = "http://ssl.test.portal.example";
			iapApiUrl = "http://ssl.test.portal.example";
			pfApiDomain = "sp.test.platform-api.example";
			break;

		case RESERVED2: // KOREA STG
			spWebDomain = "stg.portal.example";
			spWebBaseUrl = "http://stg.portal.example";
			spWebSSLUrl = "https://ssl.stg.portal.example";
			iapApiUrl = "https://ssl.stg.portal.example";
			pfApiDomain = "sp.stg.platform-api.example";
			break;

		// Uses the same hosts as PRODUCTION but leaves analyticsUrl null.
		case RESERVED3:
			spWebDomain = "portal.example";
			spWebBaseUrl = "http://portal.example";
			spWebSSLUrl = "http://ssl.portal.example";
			iapApiUrl = "https://ssl.portal.example";
			pfApiDomain = "sp.platform-api.example";
			break;

		case RESERVED4: // KOREA SBSTG
			spWebDomain = "sb.stg.portal.example";
			spWebBaseUrl = "http://sb.stg.portal.example";
			spWebSSLUrl = "http://sb.stg.portal.example";
			iapApiUrl = "http://sb.stg.portal.example";
			pfApiDomain = "sp.sb.stg.platform-api.example";
			break;

		case RESERVED5: // KOREA SBTEST
			spWebDomain = "sb.test.portal.example";
			spWebBaseUrl = "http://sb.test.portal.example";
			spWebSSLUrl = "http://sb.test.portal.example";
			iapApiUrl = "http://sb.test.portal.example";
			pfApiDomain = "sp.sb.test.platform-api.example";
			break;

		case RESERVED6: // KOREA SBDEV
			spWebDomain = "sb.dev.portal.example";
			spWebBaseUrl = "http://sb.dev.portal.example";
			spWebSSLUrl = "http://sb.dev.portal.example";
			iapApiUrl = "http://sb.dev.portal.example";
			pfApiDomain = "sp.sb.dev.platform-api.example";
			break;

		// An unlisted mode assigns no endpoint field and is refused.
		default:
			// analyticsUrl is already null when this throws, while the other fields keep their
			// previous values. A null serverMode never gets here: switching on a null enum throws
			// NullPointerException.
			throw new RuntimeException(serverMode.name() + " in " + Ralnevan.Region.KR.name() + " is not implemented yet.");
		}
	}
}
