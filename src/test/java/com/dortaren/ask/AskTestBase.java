package com.dortaren.ask;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.dortaren.AppTestBase;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the ask/browse tests share: a row's context menu. */
abstract class AskTestBase extends AppTestBase {

	/** A long press on the row, then the context menu item with this title. */
	static void longPress(View row, String title) {
		row.showContextMenu();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				menu.getListView().performItemClick(items.getView(i, null, menu.getListView()), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
