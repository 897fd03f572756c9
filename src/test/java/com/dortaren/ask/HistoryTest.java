/*
 * Checks the search history, which is kept as one semicolon-joined setting. Searches from the ask
 * tab are stored newest first, and an entry tapped in HistoryActivity returns to MainActivity and
 * fills the ask box on resume. Entries are removed one at a time through the context menu or all
 * at once with the recycle icon.
 */
package com.dortaren.ask;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.ui.HistoryActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AskTestBase {
	private AskHelpActivity ask;

	/**
	 * Waits for the reload bar to hide, which marks the search as done, before the next search is
	 * typed.
	 */
	private void search(String text) {
		type(ask, R.id.et_input_qustion, text);
		ask.findViewById(R.id.btn_online_submit).performClick();
		waitFor(() -> ask.findViewById(R.id.result_bar_reload).getVisibility() == View.GONE);
	}

	private static List<String> rows(HistoryActivity history) {
		ListView list = history.findViewById(R.id.lv_queryList);
		List<String> texts = new ArrayList<String>();
		// A hidden list counts as empty, which is how a cleared history reads.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.history_content)).getText().toString());
		}
		return texts;
	}

	@Test
	public void anEntryIsReusedInTheAskBox() {
		MainActivity main = startMain().get();
		ask = (AskHelpActivity) tabHost(main).tabActivity("ONE");
		search("东");
		search("西");
		search("南");
		HistoryActivity history = open(HistoryActivity.class, null);
		assertEquals(Arrays.asList("南", "西", "东"), rows(history));

		tapRow((ListView) history.findViewById(R.id.lv_queryList), 1);
		assertEquals(MainActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming the ask tab copies the picked entry into its box and empties
		// strSelHistory.
		getInstrumentation().callActivityOnPause(ask);
		getInstrumentation().callActivityOnResume(ask);
		assertEquals("西", ((TextView) ask.findViewById(R.id.et_input_qustion)).getText().toString());
		assertEquals("", HistoryActivity.strSelHistory);
		search("西");
		// Searching an existing entry moves it to the front without a duplicate, giving 西;南;东
		// rather than 西;西;南;东.
		assertEquals("西;南;东", dbRead("cdsetting", "history"));
	}

	@Test
	public void entriesAreDeletedOneByOneAndCleared() {
		dbWrite("cdsetting", "history", "甲;乙;丙;丁");
		HistoryActivity history = open(HistoryActivity.class, null);
		ListView list = history.findViewById(R.id.lv_queryList);
		// getChildAt indexes the laid-out rows. Removing the second of four leaves three, and the
		// stored value is rewritten to match.
		longPress(list.getChildAt(1), "删除");
		assertEquals(Arrays.asList("甲", "丙", "丁"), rows(history));
		assertEquals("甲;丙;丁", dbRead("cdsetting", "history"));
		longPress(list.getChildAt(2), "删除");
		assertEquals(Arrays.asList("甲", "丙"), rows(history));
		assertEquals("甲;丙", dbRead("cdsetting", "history"));

		// The recycle icon sets the whole setting to an empty string and hides the list.
		touch(history.findViewById(R.id.im_recycle));
		assertEquals("", dbRead("cdsetting", "history"));
		assertEquals(View.GONE, list.getVisibility());
		touch(history.findViewById(R.id.im_back));
		assertTrue(history.isFinishing());
	}
}
