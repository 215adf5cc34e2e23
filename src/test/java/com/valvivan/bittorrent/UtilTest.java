/*
 * Checks how MagnetLink normalises magnet URIs and how Util formats sizes, speeds and remaining
 * times, at the points where the unit changes.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the screens: magnet parsing, and the size, speed and time strings at their unit boundaries. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private static final String HEX = "c12fe1c06bba254a9dc9f519b335aa7c1367a88a";

	@Test
	public void magnetWithHexHash() {
		MagnetLink m = MagnetLink.getMagnet(Uri.parse("magnet:?xt=urn:btih:" + HEX.toUpperCase()
				+ "&dn=Some+Film&tr.1=http://127.0.0.1:1/announce"));
		// An upper-case hex hash is stored in lower case.
		assertEquals(HEX, m.getHash());
		assertEquals("Some Film", m.getDisplayName());
		// getLink rebuilds the link: the hash in lower case, dn kept encoded, and tr.1 written as
		// tr.
		assertEquals("magnet:?xt=urn:btih:" + HEX + "&dn=Some+Film&tr=http://127.0.0.1:1/announce", m.getLink());
	}

	/** A 32-character hash is base32 (here the same hash as HEX, encoded by Python's base64.b32encode). */
	@Test
	public void magnetWithBase32HashBecomesHex() {
		MagnetLink m = MagnetLink.getMagnet(Uri.parse("magnet:?xt=urn:btih:YEX6DQDLXISUVHOJ6UM3GNNKPQJWPKEK"));
		assertEquals(HEX, m.getHash());
		// With no dn, the display name falls back to the hash.
		assertEquals(HEX, m.getDisplayName());
		assertEquals("magnet:?xt=urn:btih:" + HEX, m.getLink());
	}

	@Test
	public void sizeAndSpeedChangeUnitAtEachThousand() {
		// Units step by 1000, not 1024. A whole value has no decimal ("1 MB"), and one decimal
		// place appears otherwise ("999.5 MB", "1.5 GB").
		assertEquals("999 kB", Util.getSizeString(999000));
		assertEquals("1 MB", Util.getSizeString(1000000));
		assertEquals("999.5 MB", Util.getSizeString(999500000));
		assertEquals("1.5 GB", Util.getSizeString(1500000000L));
		assertEquals("999 kB/s", Util.getSpeedString(999000));
		assertEquals("1.2 MB/s", Util.getSpeedString(1200000));
	}

	@Test
	public void etaShowsItsTwoLargestUnits() {
		// The remaining half of 2000 is 1000, and at 100 per second that takes 10 seconds.
		assertEquals(10, Util.getETA(0.5f, 2000, 100));
		assertEquals("\u221E", Util.getETAString(Util.getETA(0.5f, 2000, 0)));
		// Only the two largest units are shown: 90061 is 1d 1h 1m 1s and prints as "1d 1h". A zero
		// second unit is still shown, as in "1h 0m".
		assertEquals("59s", Util.getETAString(59));
		assertEquals("1m 0s", Util.getETAString(60));
		assertEquals("59m 59s", Util.getETAString(3599));
		assertEquals("1h 0m", Util.getETAString(3600));
		assertEquals("23h 59m", Util.getETAString(86399));
		assertEquals("1d 1h", Util.getETAString(90061));
	}
}
