/*
 * An "about" screen that shows the app version and lets the user check for and install a newer
 * build. Tapping the version row starts a ThreadCheckVersion worker, which fetches the update text
 * through DataProcess and posts a message code to handler. On the UI thread, handler either shows
 * a no-network toast or calls updateSoftTip, which decides from the text whether to offer an
 * update. Accepting the offer runs DownloadTask, which streams the file to external storage,
 * reports progress in a status-bar notification, and then opens the package installer.
 * strSoftUpdtInfo and isCheckSoftVersion are shared between the worker thread and the UI thread.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * 关于虫洞界面
 *
 */
public class AboutCDActivity extends Activity {
	
	private ImageView ivTitleBack;//可点击的返回键
	private TextView tvCd;//虫洞
	private RelativeLayout rlNewVersion;//软件版本
	/**
	 * Only read in onCreate as the notification bar's starting progress, where it still holds its
	 * default 0; DownloadTask declares its own result field that hides this one.
	 */
	private int result;
	/**
	 * 关于虫洞中的版本
	 */
	private TextView tvAboutVersion;
	/**
	 * Message codes sent by ThreadCheckVersion and handled by handler.
	 */
	protected static final int CHECK_SOFTUPDATE = 0x100;
	protected static final int NETWORK_FAILED = 0x101;
	/**
	 * Shared by notify in onProgressUpdate and cancel in onPostExecute, so each update replaces
	 * the same notification and the cancel removes it.
	 */
	private final int NOTIFICATION_ID = 2;// 定义一个通知的id
	private ProgressDialog loadDialog = null;//检查新版本时显示的进度提示框
	/**
	 * 判断当前是否在检查更新
	 */
	private boolean isCheckSoftVersion = false;
	/**
	 * Cleared and then filled by the worker thread; handler later reads it on the UI thread to
	 * build the update prompt.
	 */
	private String strSoftUpdtInfo = "";//软件更新信息
	/**
	 * Set by updateSoftTip; the download button's listener checks it again before starting
	 * DownloadTask.
	 */
	private boolean isUpdtSoft = false;//是否更新软件
	/**
	 * Replaced in onCreate by a fully configured instance.
	 */
	private Notification Downloadnotification = new Notification();//状态栏显示下载进度
	private NotificationManager notificationManager = null;//状态栏的通知管理器

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//去头，必须在setContentView前加
       requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_cd);
		
		ivTitleBack = (ImageView) findViewById(R.id.back_tittle);

		// Shows the pressed image on press, then restores the normal image and closes the screen
		// on release.
		ivTitleBack.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					ivTitleBack.setBackgroundResource(R.drawable.title_back_normal);
					finish();
				}
				return false;				
			}
		});	
		
		tvCd = (TextView) findViewById(R.id.tv_cd);
		TextPaint tp = tvCd.getPaint(); 
		tp.setFakeBoldText(true);//加粗显示虫洞两个字
		
		rlNewVersion = (RelativeLayout) findViewById(R.id.rl_new_version);
		// Highlights the row on press and restores it on cancel or release; only a release starts
		// an update check.
		rlNewVersion.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rlNewVersion.setBackgroundResource(R.drawable.list_below_sel);
				}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					rlNewVersion.setBackgroundResource(R.drawable.list_below_nor);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					rlNewVersion.setBackgroundResource(R.drawable.list_below_nor);
					//用户点击了检测新版本，则提示相应的检测信息
					if (!isCheckSoftVersion) {
						// Set before the worker starts so that taps during a running check are
						// ignored; the worker clears it after sending its message or on an
						// exception.
						isCheckSoftVersion = true;//置状态为正在检测
						createDialog();
						//启动检测新版本的线程
						new Thread(new ThreadCheckVersion()).start();
					}
				}
				return false;
			}
		});
		
		tvAboutVersion = (TextView) findViewById(R.id.tv_about_version);
		tvAboutVersion.setText(UtilModule.strVersion);
		
		/**
		 * 准备下载通知所需要的相关信息配置
		 */
		Downloadnotification = new Notification(R.drawable.logo_uzoo, "下载进度",
				System.currentTimeMillis());
		Downloadnotification.icon = R.drawable.logo_uzoo;
		// Progress uses a custom layout, and its bar has a maximum of 100, so every value passed
		// to it is a percentage.
		Downloadnotification.contentView = new RemoteViews(getPackageName(),R.layout.notification);
		Downloadnotification.contentView.setProgressBar(R.id.pbDownload_notification,100,result, false);
		// Tapping the download notification opens MainActivity.
		Downloadnotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	}
	
	/**
	 * 接收消息的handle
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created along with the activity, so these cases run on the UI thread,
			// where toasts and dialogs can be shown.
			switch (msg.what) {
			
			//检测软件更新，2表示由用户触发的检测
			case CHECK_SOFTUPDATE:
				// Passing 2 makes updateSoftTip also show the "already latest" toast when no
				// update is found.
				updateSoftTip(strSoftUpdtInfo,2);
				break;
			//无法连接到网络
			case NETWORK_FAILED:
				UtilModule.initToast(AboutCDActivity.this, R.layout.my_toast, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT);
				break;
			}
		}			
	};	
	
	/**
	 * 软件升级的提示信息
	 * 
	 * @param strContent			//更新信息
	 * @param iReflashTag 			//标示是否从登陆界面开始触发
	 */
	public void updateSoftTip(String strContent, int iReflashTag){
		String strTitle = "新版本可用";//提示信息的标题
		String strMsg = strContent;//需要更新信息
		int iType = iReflashTag;//1, 表示不提示升级已是最新版本 0不提示 2提示更新
		
		// An update counts as available if the text contains "更新事项", or contains both "当前版本" and
		// "最新版本"; text holding only "当前版本" counts as no update.
		if ((strMsg.indexOf("更新事项") < 0) && ((strMsg.indexOf("当前版本")< 0) || (strMsg.indexOf("最新版本") < 0))) {			
			isUpdtSoft = false;
		}else {			
			isUpdtSoft = true;//判断是否有新的版本需要升级了
		}	
		if (!isUpdtSoft) {//如果没有发现新版本就直接退出
			// Only a user-triggered check (type 2) tells the user that nothing is newer; other
			// types return silently.
			if (iType == 2) {
				UtilModule.initToast(this, R.layout.my_toast, "已是最新版本，无须升级", Toast.LENGTH_SHORT);				
			}
			return;
		}else if (isUpdtSoft) {
			// For type 1 the prompt appears only when UtilModule.iSoftUpdtTipNum % 3 is 2 (for
			// example 2, 5, 8); a count of 3 returns without a dialog.
			if ((iType == 1)&&(UtilModule.iSoftUpdtTipNum%3) != 2) {
				return;
			}
		}
		//提示是否更新软件
		android.content.DialogInterface.OnClickListener listenerOK = 
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					if (isUpdtSoft) {
						DownloadTask dTask = new DownloadTask();
						// The download URL comes from UtilModule.strSoftUpdateUrl, not from the
						// update text.
						dTask.execute(UtilModule.strSoftUpdateUrl);//开启下载新版本的线程
					}
				}		
		 };
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton("下载安装",listenerOK)
		.setNegativeButton("取消", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dlg.show();
	}
	
	/**
	 * 显示检查新版本的进度提示框
	 */
	public void createDialog(){
		// An existing dialog that is still showing is reused; otherwise a new one is created. Only
		// the branch that replaces a hidden dialog marks it indeterminate.
		if (loadDialog != null) {
			if (!loadDialog.isShowing()) {
				loadDialog = new ProgressDialog(this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("检查新版中，请稍后...");
				loadDialog.setCancelable(true);
				loadDialog.show();
			}			
		}else {
			loadDialog = new ProgressDialog(this);
			loadDialog.setMessage("检查新版中，请稍后...");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}				
	}
	
	
	/**
	 * 检查软件新版本的线程
	 */
	class ThreadCheckVersion extends Thread{

		@Override
		public void run() {
			try {
				
				/**
				 * 检查软件版本
				 */
				strSoftUpdtInfo = "";//初始化软件升级的信息
				DataProcess dtProcess = new DataProcess();
				strSoftUpdtInfo = dtProcess.NetConnection(2, "[version=?]", UtilModule.strUserId, 1);
				// A reply shorter than 4 characters is treated as a failed request and retried
				// once after 2 seconds.
				if (strSoftUpdtInfo.length() < 4) {
					Thread.sleep(2000);
					strSoftUpdtInfo = dtProcess.NetConnection(2, "[version=?]", UtilModule.strUserId, 1);
				}		
				Log.v("activity", "strSoftUpdtInfo:"+strSoftUpdtInfo);
				//检查版本后，关闭当前的进度提示框
				if (loadDialog != null) {
					loadDialog.dismiss();
				}	
				//用于显示一个包含检测有关信息的对话框
				Message message = new Message();
				// If the reply is still shorter than 4 characters after the retry, the handler
				// shows the no-network toast instead of the prompt.
				if (strSoftUpdtInfo.length() < 4) {//没有联网或者访问不了版本信息
					message.what = NETWORK_FAILED;
				}else {//获取最新的版本信息
					message.what = CHECK_SOFTUPDATE;
				}
				handler.sendMessage(message);
				isCheckSoftVersion = false;//置状态为未检测状态						
				
	        } catch (Exception e) {
	            // Resetting the flag lets the user start another check; no message is sent on this
	            // path.
	            isCheckSoftVersion = false;
	            e.printStackTrace();
	            Thread.currentThread().interrupt();
	        }
		}
		
	}

	
	/**
	 * 实现软件升级的异步任务类
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		String filename;  //存储更新软件的名字
		int fileSize = 0;//下载文件的大小
		int downLoadFileSize = 0;//已经下载的文件大小
		/**
		 * Percentage of the file written so far, in the range 0 to 100.
		 */
		int result = 0;//下载程度的百分比
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String url = params[0];//事先获取软件路径
		          //上次更新进度的时间
		      	Date date = new Date();
		      	// The file is saved at the root of external storage under the URL's last path
		      	// segment, so ".../app/dortaren.apk" becomes "dortaren.apk"; any older copy is
		      	// deleted first.
		      	String path = Environment.getExternalStorageDirectory() + "/";
		      	//获取文件的名字
		          filename = url.substring(url.lastIndexOf("/") + 1);		      	
		          File file = new File(path + filename);
		          if(file.exists()) {
		              //删除文件
		        	  file.delete();
		          }
		          //把网络资源封装成一个URL对象
		          URL myURL = new URL(url);
		          //返回一个URLConnection对象，它表示到URL所引用的远程对象的连接
		          URLConnection conn = myURL.openConnection();
		          //建立连接
		          conn.connect();
		          //返回从此打开的连接读取的输入流
		          InputStream is = conn.getInputStream();
		          if(is == null) {
		              // Every returned string ends up in onPostExecute, where anything other than
		              // the success text is shown as a toast.
		              return "InputStream is null";
		          }
		          //返回此连接的内容长度
		          fileSize = conn.getContentLength();	
		          //根据响应获取文件大小
		          if(fileSize <= 0) {
		              // An unknown (-1) or zero content length stops the task before the output
		              // file is created, which also keeps the percentage from dividing by zero.
		              is.close();
		              return "无法获知文件大小";
		          }
		          //创建一个向文件写入数据的输出流
		          FileOutputStream fos = new FileOutputStream(path + filename);	
		          byte[] buf = new byte[4096];//4K
		          int downold = 0;
		          downLoadFileSize = 0;
		          int numread = 0;
		          //把数据存入底层存取文件中
		          while (true) {
		              numread = is.read(buf);
		              if (numread == -1) {
		                  break;
		              }	              
		              //写入
		              fos.write(buf, 0, numread);
		              downLoadFileSize += numread;			          
		              //更新进度条
		              result = (int) ((long) downLoadFileSize * 100 / fileSize);
		              Date now = new Date();
		              //更新进度条主要依赖与publishProgress(result)
		              //进度为0时，或新增进度不少于1%且距上次更新超过1秒时才更新，限制UI的更新频率
		              if ((result == 0) || (((long) (downLoadFileSize - downold) * 100 / fileSize >= 1) && (now.getTime() - date.getTime() > 1000))) {
		            	  // For a 2,048,000-byte file, 1% is 20,480 bytes, so after the first
		            	  // percent a new update needs at least that many new bytes plus more than
		            	  // a second since the last update.
		            	  publishProgress(result);
		            	  // The byte count and time of this update become the baseline for the
		            	  // next throttle check.
		            	  downold = downLoadFileSize;
		            	  date = now;
		              }
		              
		          }	              
		          //关闭文件输出流
		          fos.flush();
		          fos.close();
		          //关闭网络输入流
		          is.close();
		          return "下载完毕";
		          
			} catch (Exception e) {
				e.printStackTrace();
				// Any I/O or URL failure becomes this message, which is later shown as a toast.
				return "下载错误！";
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			String text = "虫洞客户端下载进度";
			// The label depends only on whether the downloaded file name contains "voice".
			if (filename.indexOf("voice")>-1) {
				text = "谷歌语音包下载进度";
			}
			Downloadnotification.contentView.setTextViewText(R.id.text_notification, text);
			Downloadnotification.contentView.setProgressBar(R.id.pbDownload_notification, 100, progress[0], false);
			Downloadnotification.contentView.setTextViewText(R.id.tv_ratio_notification, progress[0]+"%");
			notificationManager.notify(NOTIFICATION_ID, Downloadnotification);
			super.onProgressUpdate(progress);
		}

		//安装程序
		protected void onPostExecute(String result) {	   
			notificationManager.cancel(NOTIFICATION_ID);
			if (result.equals("下载完毕") || result.equals("文件已存在")) {
				// The installer launch is posted through handlerInstall and runs after this
				// callback returns.
				handlerInstall.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);		
						// The installer opens "dortaren.apk" unless the downloaded name lacks
						// "dortaren", in which case it opens the downloaded name. A download named
						// "dortaren_2.apk" therefore opens "dortaren.apk".
						String packname = "dortaren.apk";
						if (filename!=null && filename.indexOf("dortaren")==-1) {
							packname = filename;
						}
						intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + packname)),"application/vnd.android.package-archive");
						startActivity(intent);
						// After a voice package is downloaded, the installer is launched and a
						// hint about switching recognition to Chinese is shown as well.
						if (filename!=null && filename.indexOf("voice")>-1) {//文件名里面包含语音判断，提示做设置
							AlertDialog dialog = new AlertDialog.Builder(AboutCDActivity.this)
							.setTitle("语音识别提示")
							.setMessage("如果安装后语音识别为英文,进行如下设置即可修改为中文："+"setting-->Language&keyboard-->select language-->中文")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									  new DialogInterface.OnClickListener(){
							        		  public void onClick(DialogInterface dialog,int which) 
								        	  {
							        			  dialog.dismiss();
								        	  }}).create();
							dialog.show();
						}
					}
				});
				
			}else {
				// Failure texts from doInBackground are shown directly, with 5 passed to
				// UtilModule.initToast as the duration.
				UtilModule.initToast(AboutCDActivity.this, R.layout.my_toast, result, 5);
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Used only to post the installer launch from onPostExecute.
	 */
	Handler handlerInstall = new Handler();
}
