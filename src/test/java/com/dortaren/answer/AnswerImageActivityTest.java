/*
 * Tests the photo viewer that AnswerActivity opens: the uploaded photo is downloaded and shown,
 * zoomed, rotated and saved to external storage, and back returns to the answer screen. openPhoto
 * mounts storage, makes the cdImg folder and uploads a 40x30 image before starting the activity,
 * then waits for the bitmap, so every size below is traced from 40x30. The last test starts the
 * activity by hand so it can tap zoom before the download is shown.
 */
package com.dortaren.answer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.dortaren.R;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.AnswerImageActivity;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.UtilModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswerImageActivityTest extends AnswerTestBase {

	/** The photo screen as AnswerActivity opens it: the storage folder exists, the photo's name is set. */
	private AnswerImageActivity openPhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UtilModule.CreateFolderDir(Environment.getExternalStorageDirectory() + "/cdImg");
		// Both the static JavaUtil.que_photoname and the intent extra carry the uploaded name.
		JavaUtil.que_photoname = uploadPhoto(40, 30);
		final AnswerImageActivity a = open(AnswerImageActivity.class, new Intent().putExtra("que_photoname", JavaUtil.que_photoname));
		// Waits until the ImageView holds a BitmapDrawable, that is, until the download has been
		// shown.
		waitFor(() -> shown(a) != null);
		return a;
	}

	private static Bitmap shown(Activity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.iv_helped_images)).getDrawable();
		// Null while the view holds no drawable or a drawable of another kind.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String size(Activity a) {
		return shown(a).getWidth() + "x" + shown(a).getHeight();
	}

	@Test
	public void downloadedPhotoZoomsInAndOut() throws Exception {
		AnswerImageActivity a = openPhoto();
		assertEquals("40x30", size(a));
		touch(a.findViewById(R.id.iv_zoomin));
		// Zoom in turns 40x30 into 48x36, a factor of 1.2; zoom out then gives 38x29.
		assertEquals("48x36", size(a));
		touch(a.findViewById(R.id.iv_zoomout));
		assertEquals("38x29", size(a));
	}

	@Test
	public void rotateTurnsThePhoto() throws Exception {
		AnswerImageActivity a = openPhoto();
		touch(a.findViewById(R.id.iv_rotate));
		// A quarter turn swaps width and height.
		assertEquals("30x40", size(a));
	}

	@Test
	public void saveTellsWhereAndBackReturns() throws Exception {
		AnswerImageActivity a = openPhoto();
		touch(a.findViewById(R.id.iv_image_down));
		waitFor(() -> "保存图片".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The save goes to a dortaren folder on external storage under the photo's own name, and
		// the file decodes at the size shown on screen.
		String path = Environment.getExternalStorageDirectory() + "/dortaren/" + JavaUtil.que_photoname;
		assertEquals("图片已保存到文件" + path + "中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(size(a), saved.getWidth() + "x" + saved.getHeight());
		// A second save of the same photo only toasts that it is already saved.
		touch(a.findViewById(R.id.iv_image_down));
		assertEquals("图片已保存!", toastText());

		// Back starts AnswerActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and sets
		// JavaUtil.from_answerimage.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AnswerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(JavaUtil.from_answerimage);
	}

	@Test
	public void saveWithoutStorageSaysItFailed() throws Exception {
		AnswerImageActivity a = openPhoto();
		// Storage is unmounted only after the photo is shown, so the failure comes from the save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		touch(a.findViewById(R.id.iv_image_down));
		waitFor(() -> "图片保存失败，请稍后再试！".equals(toastText()));
		// The failure shows only a toast: no dialog is newer than the one captured before the tap.
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void zoomBeforeThePhotoArrivesLeavesItAsItComes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UtilModule.CreateFolderDir(Environment.getExternalStorageDirectory() + "/cdImg");
		JavaUtil.que_photoname = uploadPhoto(40, 30);
		Intent intent = new Intent().putExtra("que_photoname", JavaUtil.que_photoname);
		intent.setClassName("com.dortaren", AnswerImageActivity.class.getName());
		// started without the idle that setup() ends with, so the download's message is still to come
		final AnswerImageActivity a = Robolectric.buildActivity(AnswerImageActivity.class, intent).create().start().resume().get();
		// Cancels the dialog open at start so the zoom button can be touched while the download is
		// still pending.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		touch(a.findViewById(R.id.iv_zoomin));
		waitFor(() -> shown(a) != null);
		// The zoom tap made before the photo arrived has no effect, and the photo shows at its
		// 40x30 size.
		assertEquals("40x30", size(a));
	}
}
