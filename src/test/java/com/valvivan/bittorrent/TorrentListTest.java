package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
	}

	/** The README's start command: launches the list screen and prints what it shows. */
	@Test
	public void startShowsTheListScreen() {
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		ActionBar bar = a.getActionBar();
		StringBuilder shown = new StringBuilder("Screen: " + a.getTitle() + "\nTabs:");
		for (int i = 0; i < bar.getTabCount(); i++) shown.append(" [").append(bar.getTabAt(i).getText()).append("]");
		shown.append("\nSelected: ").append(bar.getSelectedTab().getText()).append("\nText:");
		printTexts(a.getWindow().getDecorView(), shown);
		System.out.println(shown);
		assertEquals(3, bar.getTabCount());
		assertEquals("Completed", bar.getTabAt(1).getText());
	}

	private static void printTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
