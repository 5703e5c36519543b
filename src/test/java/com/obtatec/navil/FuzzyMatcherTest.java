package com.obtatec.navil;

import static org.junit.Assert.assertEquals;

import com.obtatec.navil.ui.search.FuzzyMatcher;

import org.junit.Test;

/** How a typed key matches an app title. */
public class FuzzyMatcherTest {
	@Test
	public void keysMatchTitlesByTextOrByAStretchOfPinyin() {
		// full syllables, initials, mixed, starting mid-title, any reading of a character
		assertMatch(true, "微信", "weixin", "wx", "wxin", "weix", "xin", "WX", "wei xin");
		assertMatch(true, "银行", "yh", "yx", "yinhang");
		// letters of a syllable other than its start, syllables out of order, past the end
		assertMatch(false, "微信", "ixin", "xw", "wxx", "wein", " ", "");
		// Latin titles by substring only, ignoring case; blanks in the title are skipped for pinyin
		assertMatch(true, "Google 地图", "OGLE", "googledt", "google dt");
		assertMatch(false, "Google 地图", "gd", "gdt");
		assertEquals("weixin", FuzzyMatcher.getPinyin("微信"));
	}

	private static void assertMatch(boolean expected, String title, String... keys) {
		FuzzyMatcher.MatcherInfo info = new FuzzyMatcher.MatcherInfo();
		info.appTitle = title;
		info.appSpellName = FuzzyMatcher.getPinyin(title);
		for (String key : keys) {
			assertEquals(title + " / '" + key + "'", expected,
					FuzzyMatcher.matches(FuzzyMatcher.getKeyInfo(key), info));
		}
	}
}
