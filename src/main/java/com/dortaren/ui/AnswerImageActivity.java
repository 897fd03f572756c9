/*
 * Shows a photo in an ImageView and lets the user shrink, enlarge, rotate and save it to external
 * storage; the back key returns to AnswerActivity. Each onStart starts a DownImage thread that
 * fills the static bitmap, reusing it when the photo name is unchanged, and then sends
 * LOADIMAGE_OK. The handler for that message shows the bitmap on the UI thread and records its
 * size. Each button copies the current drawable into bitmapnew, builds zoomOutBitmap from it with
 * ImageUtil.handleBitmap, and shows that. Both copies are recycled before being replaced and in
 * onDestroy.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortaren.R;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.ImageUtil;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.UtilModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AnswerImageActivity extends Activity implements ICDActivity {

	/**
	 * Message code DownImage sends once the static bitmap is ready, whether it was just loaded or
	 * reused.
	 */
	public static final int LOADIMAGE_OK = 0x110;
	private ImageView helpedImages, ivTitleBack, ivRotate, ivZoomin, ivZoomout,
			ivDown;
	private int screenWidth, screenHeight;// 手机屏幕宽度和高度
	/**
	 * Static, so together with strPhoto it outlives this activity instance and acts as a one-photo
	 * cache keyed by name.
	 */
	public static Bitmap bitmap = null;
	public static String strPhoto = "";
	/**
	 * down is set once a save starts and cleared only if that save fails; downstate is true only
	 * while the write runs.
	 */
	boolean down = false, downstate = false;
	AlertDialog dialog;

	/**
	 * Both bitmaps are working copies owned by this activity; each is recycled before reassignment
	 * and again in onDestroy.
	 */
	Bitmap zoomOutBitmap = null;// 用于保存缩放或旋转后的图片
	Bitmap bitmapnew = null;

	/**
	 * Set when the load message arrives; zooming out stops once the shown image is no longer
	 * larger than this size in both directions.
	 */
	private int iSourceImgWidth;// 原图宽度
	private int iSourceImgHeight;// 原图高度

	String strPhotoName = "";

	private ProgressDialog loadDialog = null;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage and posted
	 * runnables run on the UI thread.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADIMAGE_OK:
				// Closes the progress dialog that onStart showed while the image loaded.
				if (loadDialog != null)
					if (loadDialog.isShowing())
						loadDialog.dismiss();
				// helpedImages is assigned only here, which is why every button ignores taps until
				// the first load finishes.
				helpedImages = (ImageView) findViewById(R.id.iv_helped_images);
				helpedImages.setImageBitmap(bitmap);
				iSourceImgWidth = bitmap.getWidth();
				iSourceImgHeight = bitmap.getHeight();
				Log.v("helpedImages", iSourceImgWidth + "|" + iSourceImgHeight);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity("AnswerImageActivity", this);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_image);
		initShowHelpedImagesUI();
		// Created here and shown in onStart, which always runs after onCreate, so it is non-null
		// there.
		loadDialog = new ProgressDialog(this);
		loadDialog.setMessage("正在下载图片，请您稍候！ ^_^");
	}

	public void initShowHelpedImagesUI() {
		// 返回监听
		ivTitleBack = (ImageView) findViewById(R.id.back_tittle_showImages);
		ivTitleBack.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleBack
							.setBackgroundResource(R.drawable.title_back_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleBack
							.setBackgroundResource(R.drawable.title_back_normal);
					// sendKeyDownUpSync may not be called on the main thread, hence the worker
					// thread; the injected back key reaches onKeyDown below.
					new Thread() {
						public void run() {
							try {
								Instrumentation inst = new Instrumentation();
								inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
							} catch (Exception e) {
								Log.e("Exception when sendPointerSync",
										e.toString());
							}
						}
					}.start();
					overridePendingTransition(R.anim.hyperspace_in,
							R.anim.hyperspace_out);
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});

		// 缩小监听
		ivZoomout = (ImageView) findViewById(R.id.iv_zoomout);
		ivZoomout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivZoomout
							.setBackgroundResource(R.drawable.mm_zoomout_btn_disabled);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivZoomout
							.setBackgroundResource(R.drawable.mm_zoomout_btn_normal);

					// helpedImages is set when the photo's message arrives; until then there is nothing to change
					if (helpedImages == null)
						return false;
					if (null != bitmapnew && !bitmapnew.isRecycled()) {
						bitmapnew.recycle();
					}
					bitmapnew = ImageUtil.drawableToBitmap(helpedImages
							.getDrawable());

					int imageWidth = bitmapnew.getWidth();
					int imageHeight = bitmapnew.getHeight();
					// Example: with a 400 by 300 original, a 500 by 375 image passes and is
					// rebuilt with factor 0.8; at 400 by 300 the check fails and further taps
					// change nothing.
					if (imageWidth > iSourceImgWidth
							&& imageHeight > iSourceImgHeight) {
						Log.v("inBimagesWidth", imageWidth + "|" + imageHeight);
						if (null != zoomOutBitmap
								&& !zoomOutBitmap.isRecycled()) {
							zoomOutBitmap.recycle();

						}

						zoomOutBitmap = ImageUtil.handleBitmap(bitmapnew,
								imageWidth, imageHeight, 0.8, 0, 1);
						helpedImages.setImageBitmap(zoomOutBitmap);
						Log.v("inAimagesWidth", zoomOutBitmap.getWidth() + "|"
								+ zoomOutBitmap.getHeight());
					}
				}
				return false;
			}
		});

		// 放大监听
		ivZoomin = (ImageView) findViewById(R.id.iv_zoomin);
		ivZoomin.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivZoomin.setBackgroundResource(R.drawable.mm_zoomin_btn_disabled);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivZoomin.setBackgroundResource(R.drawable.mm_zoomin_btn_normal);
					if (helpedImages == null)
						return false;
					if (null != bitmapnew && !bitmapnew.isRecycled()) {
						bitmapnew.recycle();
					}
					bitmapnew = ImageUtil.drawableToBitmap(helpedImages
							.getDrawable());

					int imageWidth = bitmapnew.getWidth();
					int imageHeight = bitmapnew.getHeight();
					// Grows only while both sides are over 10 pixels below the screen size. On a
					// 480 by 800 screen, a 460 wide image passes because 460 < 470.
					if (imageWidth < screenWidth - 10
							&& imageHeight < screenHeight - 10) {
						Log.v("outBimagesWidth", imageWidth + "|" + imageHeight);
						if (null != zoomOutBitmap
								&& !zoomOutBitmap.isRecycled()) {
							zoomOutBitmap.recycle();

						}

						zoomOutBitmap = ImageUtil.handleBitmap(bitmapnew,
								imageWidth, imageHeight, 1.2, 0, 1);
						helpedImages.setImageBitmap(zoomOutBitmap);
						Log.v("outAimagesWidth", zoomOutBitmap.getWidth() + "|"
								+ zoomOutBitmap.getHeight());
					}
				}

				return false;
			}
		});

		// 旋转监听
		ivRotate = (ImageView) findViewById(R.id.iv_rotate);
		ivRotate.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Unlike the zoom buttons, rotation acts on ACTION_DOWN, passing angle 90 with
				// mode 2 and factor 1.0.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivRotate.setBackgroundResource(R.drawable.mm_rotate_btn_disabled);
					if (helpedImages == null)
						return false;

					if (null != bitmapnew && !bitmapnew.isRecycled()) {
						bitmapnew.recycle();
					}
					bitmapnew = ImageUtil.drawableToBitmap(helpedImages
							.getDrawable());

					int imageWidth = bitmapnew.getWidth();
					int imageHeight = bitmapnew.getHeight();

					if (null != zoomOutBitmap && !zoomOutBitmap.isRecycled()) {
						zoomOutBitmap.recycle();
					}

					zoomOutBitmap = ImageUtil.handleBitmap(bitmapnew,
							imageWidth, imageHeight, 1.0, 90, 2);
					helpedImages.setImageBitmap(zoomOutBitmap);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivRotate.setBackgroundResource(R.drawable.mm_rotate_btn_normal);

				}

				return false;
			}
		});

		// 下载监听
		ivDown = (ImageView) findViewById(R.id.iv_image_down);
		ivDown.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The first press writes the shown photo to the folder the dialog names, off the
					// UI thread; downstate marks the write so presses meanwhile get the wait toast.
					if (down == false) {
						down = true;
						downstate = true;
						new Thread() {
							public void run() {
								// The save counts as done only if the folder can be created and
								// savePhoto then succeeds; the && skips savePhoto when the folder
								// step fails.
								String strFileDir = Environment.getExternalStorageDirectory() + "/dortaren";
								final boolean saved = UtilModule.CreateFolderDir(strFileDir)
										&& savePhoto(strFileDir + "/" + strPhoto);
								// Flags and dialogs are changed through myHandler so they are
								// touched only on the UI thread.
								myHandler.post(new Runnable() {
									public void run() {
										downstate = false;
										if (!saved) {
											// Clearing down lets the next press try the save
											// again.
											down = false;
											UtilModule.initToast(AnswerImageActivity.this,
													R.layout.my_toast, "图片保存失败，请稍后再试！",
													Toast.LENGTH_SHORT);
											return;
										}
										dialog = new AlertDialog.Builder(
												AnswerImageActivity.this)
												.setTitle("保存图片")
												.setMessage(
														"图片已保存到文件"
																+ Environment
																		.getExternalStorageDirectory()
																+ "/dortaren/" + strPhoto
																+ "中")
												.setIcon(android.R.drawable.ic_dialog_info)
												.setPositiveButton("确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														}).create();
										dialog.show();
									}
								});
							}
						}.start();

					} else {
						// Later presses only report state: still writing, or already saved.
						if (downstate) {

							UtilModule.initToast(AnswerImageActivity.this,
									R.layout.my_toast, "图片下载中，请稍候!",
									Toast.LENGTH_SHORT);
						} else {

							UtilModule.initToast(AnswerImageActivity.this,
									R.layout.my_toast, "图片已保存!",
									Toast.LENGTH_SHORT);
						}
						Log.i("msg", "aleadry down ");
					}
				}
				return false;
			}
		});
	}

	/** Writes the shown photo to strPath: a copy of its downloaded file, else the bitmap as PNG. */
	private boolean savePhoto(String strPath) {
		try {
			// The cdImg folder matches the folder name DownImage passes to LoadImageFromUrl; when
			// a file of this name exists there, its bytes are copied unchanged.
			File source = new File(Environment.getExternalStorageDirectory() + "/cdImg/" + strPhoto);
			FileOutputStream out = new FileOutputStream(strPath);
			boolean saved = true;
			if (source.isFile()) {
				FileInputStream in = new FileInputStream(source);
				// 4 KB buffer; each pass writes exactly the count bytes that read returned.
				byte[] data = new byte[1024 * 4];
				int count;
				while ((count = in.read(data)) != -1)
					out.write(data, 0, count);
				in.close();
			} else {
				// PNG is lossless, so the quality argument of 100 has no effect; a null bitmap
				// counts as a failed save.
				saved = bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.close();
			// Removes the output file when nothing valid was written, so a failed save leaves no
			// stray file.
			if (!saved)
				new File(strPath).delete();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
			// Any I/O failure becomes false, which the caller turns into the failure toast.
			return false;
		}
	}

	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets JavaUtil.from_answerimage and brings AnswerActivity forward with REORDER_TO_FRONT.
		// Returning true consumes the key, so the default back handling does not finish this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JavaUtil.from_answerimage = true;
			Intent intent = new Intent(this, AnswerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Only the working copies are recycled; the static bitmap stays alive for reuse by the
		// next instance.
		if (null != zoomOutBitmap && !zoomOutBitmap.isRecycled()) {
			zoomOutBitmap.recycle();
		}
		if (null != bitmapnew && !bitmapnew.isRecycled()) {
			bitmapnew.recycle();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Read on every start, so returning with a different question photo triggers a fresh load.
		strPhotoName = JavaUtil.que_photoname;
		if (loadDialog != null)
			loadDialog.show();
		// Loading runs off the UI thread; the result comes back through myHandler.
		Thread downImage = new Thread(new DownImage());
		downImage.start();

		// 获取手机屏幕的宽度和高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		JavaUtil.his_que_photoname = JavaUtil.que_photoname;
		Log.i("msg", "answerimageactivity:onStart");
		super.onStart();
	}

	class DownImage implements Runnable {
		@Override
		public void run() {
			Log.i("msg", strPhoto + ":strPhoto:" + strPhotoName);
			// Loads only when the requested name differs from the cached one or nothing is cached;
			// otherwise the existing bitmap is shown again.
			if ((strPhotoName != null && !strPhotoName.equals(strPhoto))
					|| bitmap == null) {
				// Names of 8 characters or fewer are not fetched. Both these and failed loads fall
				// back to AnswerActivity.drawListItem.
				if (strPhotoName != null && strPhotoName.length() > 8) {
					bitmap = UtilModule.LoadImageFromUrl(strPhotoName, "cdImg");
					if (bitmap != null)
						Log.i("msg", "drawable:" + bitmap.getHeight());
					if (bitmap == null)
						bitmap = AnswerActivity.drawListItem;
				} else {
					bitmap = AnswerActivity.drawListItem;
				}
				// Recording the name lets the next start with the same photo skip the load.
				strPhoto = strPhotoName;
			}

			// Sent in every case, including cache hits, so the loading dialog is always dismissed.
			Message msg = new Message();
			msg.what = LOADIMAGE_OK;
			myHandler.sendMessage(msg);

		}

	}
}
