/*
 * Downloads one file from a URL to the root of external storage on a background thread, shows
 * percentage progress in a custom notification, and then opens the file with the package
 * installer. doInBackground streams the response in 4096-byte chunks and publishes throttled
 * percentages. onProgressUpdate redraws the notification's RemoteViews and re-posts them under one
 * ID. onPostExecute removes that notification and either starts the install intent or toasts the
 * status string. That status string is the only link between the background and UI steps, so the
 * literals it is compared against must match the ones returned. The filename field is shared by
 * all stages: doInBackground replaces the constructor value with the URL's last path segment
 * before the later stages read it.
 */
package com.dortaren.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dortaren.R;
import com.dortaren.ui.AskHelpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	/**
	 * Content length reported by the server; the download only proceeds when it is positive,
	 * because it is the divisor for the percentage.
	 */
	int fileSize = 0;
	/**
	 * Running count of bytes written, reset at the start of each download.
	 */
	int downLoadFileSize = 0;
	/**
	 * Percent complete, 0 to 100; it is still 0 when the constructor seeds the progress bar, so
	 * the bar starts empty.
	 */
	int result = 0;
	private Notification Downloadnotification = new Notification();
	/**
	 * Every notify and the final cancel use this one ID, so each update replaces the same entry
	 * and onPostExecute removes it.
	 */
	private final int NOTIFICATION_ID = 1;
	String filename;
	Context context;
	/**
	 * Created on the constructing thread; onPostExecute posts the install step through it.
	 */
	private Handler handlerInstall = new Handler();
	private NotificationManager notificationManager = null;

	/**
	 * Builds the notification once with the custom layout and a progress bar of maximum 100;
	 * tapping it opens AskHelpActivity.
	 */
	public DownloadTask(Context context, String strfileName) {
		this.context = context;
		filename = strfileName;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Downloadnotification = new Notification(R.drawable.logo_uzoo, "下载进度",
				System.currentTimeMillis());
		Downloadnotification.icon = R.drawable.logo_uzoo;
		Downloadnotification.contentView = new RemoteViews(
				context.getPackageName(), R.layout.notification);
		Downloadnotification.contentView.setProgressBar(
				R.id.pbDownload_notification, 100, result, false);
		Downloadnotification.contentIntent = PendingIntent.getActivity(context,
				0, new Intent(context, AskHelpActivity.class), 0);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... param) {
		try {
			String urlStr = param[0];
			Date date_init = new Date();
			String path = Environment.getExternalStorageDirectory() + "/";
			filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
			File file = new File(path + filename);
			if (file.exists()) {
				file.delete();
			}

			URL myURL = new URL(urlStr);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is == null) {
				return "InputStream is null";
			} else {
				fileSize = conn.getContentLength();
				if (fileSize > 0) {
					FileOutputStream fos = new FileOutputStream(path + filename);
					byte[] buf = new byte[4096];
					int numread = 0;
					downLoadFileSize = 0;
					int downold = 0;
					Date date_old = date_init;
					do {
						numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						fos.write(buf, 0, numread);
						downLoadFileSize += numread;
						// The long cast keeps downLoadFileSize * 100 from overflowing int on files
						// above about 21 MB; 512000 of 2048000 bytes gives 25.
						result = (int) ((long) downLoadFileSize * 100 / fileSize);
						Date date_new = new Date();
						// Publish at most once per second and only after at least 1% more data
						if ((result == 0)
								|| (((downLoadFileSize - downold) * 100 / fileSize >= 1) && (date_new
										.getTime() - date_old.getTime()) > 1000)) {
							publishProgress(result);
							downold = downLoadFileSize;
							date_old = date_new;
						}
					} while (true);
					// The streams are closed here only when the end of the stream is reached
					// normally.
					fos.flush();
					fos.close();
					is.close();
					// onPostExecute compares against this exact literal to start installation.
					return "下载完毕";
				} else {
					is.close();
					return "无法获知文件大小";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a malformed URL or an I/O failure, becomes this toast text.
			return "下载错误！";
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		Downloadnotification.contentView.setTextViewText(
				R.id.text_notification, filename);
		Downloadnotification.contentView.setProgressBar(
				R.id.pbDownload_notification, 100, values[0], false);
		Downloadnotification.contentView.setTextViewText(
				R.id.tv_ratio_notification, values[0] + "%");
		notificationManager.notify(NOTIFICATION_ID, Downloadnotification);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(final String result) {
		notificationManager.cancel(NOTIFICATION_ID);
		if (result.equals("下载完毕") || result.equals("文件已存在")) {
			handlerInstall.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Names containing "dortaren" open "dortaren.apk", so "dortaren_v2.apk"
					// installs "dortaren.apk"; any other name such as "voice.apk" is opened as
					// downloaded.
					String packname = "dortaren.apk";

					if (filename != null && filename.indexOf("dortaren") == -1) {
						packname = filename;
					}

					// The package-archive MIME type is what routes the intent to the system
					// installer.
					intent.setDataAndType(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory() + "/" + packname)),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
					// For downloaded names containing "voice", a language-setting hint dialog is
					// also shown after the install activity is started.
					if (filename != null && filename.indexOf("voice") > -1) {

						AlertDialog dialog = new AlertDialog.Builder(context)
								.setTitle("语音识别提示")
								.setMessage(
										"如果安装后语音识别为英文,进行如下设置即可修改为中文：setting-->Language&keyboard-->select language-->中文")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create();
						dialog.show();
					}
				}
			});

		} else {
			Toast.makeText(context, result, 5).show();
		}
		super.onPostExecute(result);
	}

}
