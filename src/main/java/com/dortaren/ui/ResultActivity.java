/*
 * Shows the result of one user command in a WebView and lets the user fetch it again over the
 * network. On creation it reads the command from the launching intent and renders the cached
 * result held in UtilModule.strRoidResult, using a font size read from the database and colours
 * chosen by MainActivity.iThemeType. Pressing reload starts two background threads: one queries
 * the network and stores the new result, and the other animates a progress bar while the shared
 * iCurNetState is above zero. Both threads report to myHandler on the UI thread, which redraws the
 * page or hides the loading views.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

/**
 * Implements OnGestureListener only so the GestureDetector built in onCreate has a listener; every
 * callback declines the event.
 */
public class ResultActivity extends Activity implements GestureDetector.OnGestureListener{
	private ProgressBar barReload;
	private WebView wvResult;
	private ViewFlipper vfResult;
	private TextView tvTitle;
	private ImageView ivTitleBack,ivTitleReload;
	
	protected static final int UPDATEINFO_OK = 0x110;
	protected static final int NETWORK_FAILED = 0x111;
	protected static final int RELOAD_UPDATE = 0x112;
	protected static final int RELOAD_END = 0x113;
	/**
	 * Set to true only after a reload succeeds; it is static so code outside this screen can see
	 * that UtilModule.strRoidResult changed.
	 */
	public static boolean isUpdateRoidResult = false;
	/**
	 * Set to true on every exit through the back key or the title back button, just before
	 * finish().
	 */
	public static boolean isFromResultActivity = false;
	private RelativeLayout rlLoadingDialog;
	/**
	 * True while ThreadExeSearch runs; the reload button checks it so that a second tap cannot
	 * start a second pair of threads.
	 */
	private boolean isNetworking=false;
	private int iCurNetState=0;  //子线程工作状态控制符，=0终止运行，>=1为进度条当前进度
	private Animation slideRightIn, slideRightOut;  //用于显示界面切换的动画
	private String strUserCmd="";  //联网发送的指令
	private GestureDetector gestureDetector;	
	private int iFontSize=0;     //字号大小
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.result);	
		
		// The empty Bundle is replaced at once by the intent extras, so strUserCmd stays "" only
		// when there are no extras.
		Bundle bundle = new Bundle();		
		bundle = this.getIntent().getExtras();	
		if (bundle != null){
			strUserCmd=bundle.getString("usercmd");  //取出用户想联网发送的指令
		}
		
		initResultUI();		
		gestureDetector = new GestureDetector(this);
	}
	
	//创建options menu响应
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE,2,1,"设置字体大小").setIcon(R.drawable.menu_favorite);
		menu.add(Menu.NONE,3,2,"复制文本").setIcon(R.drawable.copy);
		return true;
	}
	
	//从数据库中读取字号大小
	public void readFontSize(){
		Database db = new Database(this);
		// parseInt throws NumberFormatException if the stored setting is not a whole number, and
		// the database is closed only after parsing succeeds.
		iFontSize=Integer.parseInt(db.sqlRead("cdsetting", "roidresultfontsize"));  //字号大小
		db.dbClose();
	}
	
	//消息菜单点击响应
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:{			 
			Bundle bundle = new Bundle();  //通过bundle来传递参数
			// Reads the size again so the settings screen opens with the value currently stored,
			// not one cached when this screen was created.
			readFontSize();
			bundle.putString("iFontSize", iFontSize+"");
			Intent intentHistory = new Intent();
			intentHistory.putExtras(bundle);
			intentHistory.setClass(ResultActivity.this,SettingResultTypeface.class);
			startActivity(intentHistory);
		}break;
		case 3:{
			//模拟SHIFT键（键值60）被按下，使WebView进入文本选择状态
            KeyEvent shiftPressEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_RIGHT);       
            shiftPressEvent.dispatch(wvResult); 
		}break;
		};		
		return false;
	}
	
	//初始化界面显示
	public void initResultUI(){
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
	    vfResult = (ViewFlipper) findViewById(R.id.vf_result);
		tvTitle = (TextView) findViewById(R.id.tv_result_title);		
		ivTitleBack = (ImageView) findViewById(R.id.iv_result_back);
		ivTitleReload = (ImageView) findViewById(R.id.iv_result_reload);
		barReload = (ProgressBar) findViewById(R.id.prog_result_update);
		wvResult = (WebView)findViewById(R.id.wv_result_view);  //webView控件
		wvResult.setBackgroundColor(Color.TRANSPARENT);  //使WebView背景透明
		rlLoadingDialog = (RelativeLayout) findViewById(R.id.rl_loading_dialog);  //加载提示框布局
		
		// Must run before showRetHtml so the first render already uses the stored size.
		readFontSize();
		wvResult.getSettings().setDefaultFontSize(iFontSize);
        
		// Titles longer than 11 characters are cut; a 15-character command shows its first 11
		// characters followed by "...".
		if(strUserCmd.length()>11)
			tvTitle.setText(strUserCmd.substring(0, 11)+"...");
        else
        	tvTitle.setText(strUserCmd);		
        
        ivTitleBack.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {					
					ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleBack.setBackgroundResource(R.drawable.title_back_normal);
					isFromResultActivity = true;
					finish();
				}
				return false;
			}
		});
        
        ivTitleReload.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {					
					ivTitleReload.setBackgroundResource(R.drawable.title_reload_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal);					
					//未在联网时才重新联网检索
					if (!isNetworking){  
						ivTitleReload.setVisibility(View.GONE);
						barReload.setVisibility(View.VISIBLE);
						barReload.setProgress(0);
						rlLoadingDialog.setVisibility(View.VISIBLE);  //显示加载框
						iCurNetState=1;
						new Thread(new reloadProgress()).start();
						new Thread(new ThreadExeSearch()).start();
					}
				}
				return false;
			}
		});	
        
        showRetHtml(UtilModule.strRoidResult);  //在界面中显示检索结果       
	}
	
	//在界面中显示检索结果   
	public void showRetHtml(String strRet){
		String strTemp = strRet;	
		strTemp = strTemp.replaceAll("</br>", "<br>");
		// The cut only happens when the marker is past index 0; a marker at index 0 leaves the
		// whole text, so the page would still show it.
		int iPos1 = strTemp.indexOf("[cd.nextsource]");  //截掉标记之后的内容
		if(iPos1>0)
			strTemp = strTemp.substring(0, iPos1);
		//设置背景色		
		String strBgColor,strFontColor;
		// Theme 0 gives black text on white; any other theme value gives the dark colours and
		// changes the WebView scrollbars.
		if(MainActivity.iThemeType==0){
			strBgColor="#ffffff";
			strFontColor="#000000";
		}			
		else{
			strBgColor="#25282c";
			strFontColor="#b3cbe5";
			wvResult.setScrollbarFadingEnabled(true);   
		    wvResult.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}		
		String mFont = "楷体";
	    strTemp = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-CN\" dir=\"ltr\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><style type=\"text/css\"> <!-- body{ line-height:150%; } --> </style></head><body bgcolor=\""+strBgColor+"\"><font face=\""+mFont+"\" color=\""+strFontColor+"\">"+strTemp+"</font></body><html>";
	    // The page is rebuilt from the raw text each time, so calling this again after a font or
	    // result change fully replaces what was shown.
	    wvResult.loadDataWithBaseURL("", strTemp, "text/html", "utf-8","");
	}
	
	//字号改变后重新显示检索信息
	protected void onResume(){
		// The flag is cleared before redrawing, so only the first resume after a size change
		// redraws the page.
		if(SettingResultTypeface.isChangeFontSize){
			SettingResultTypeface.isChangeFontSize = false;
			readFontSize();  //重新读取字号大小		
			wvResult.getSettings().setDefaultFontSize(iFontSize);
	        showRetHtml(UtilModule.strRoidResult);
		}
	    super.onResume();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		//非白天主题时切换界面背景
		if(MainActivity.iThemeType !=0){
			switchTheme();
		}
	}	

	//界面窗口背景主题切换
	public void switchTheme(){
		if(MainActivity.iThemeType ==0){
			tvTitle.setBackgroundResource(R.drawable.bg_main_title);
		}else{
			Log.v("test", "ResultActivity.switchTheme(),MainActivity.iThemeType: "+MainActivity.iThemeType);
			tvTitle.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
		}		
	}
	
	//按返回键时结束界面，其他按键交由默认处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by returning true; every other key goes to the default handling.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isFromResultActivity = true;
			finish();
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	//线程的start()方法自动调用run方法
	class ThreadExeSearch extends Thread{
		int iWaitCount=0;
		public void run(){
			try{
				isNetworking = true;
				DataProcess dtProcess = new DataProcess();
				// For this user id only, the city is requested first; a reply shorter than 4
				// characters gets one more try after 2 seconds, and that second reply is not kept.
				if(UtilModule.strUserId.equals("0000000000")){
					String strTemp="";
					strTemp = dtProcess.NetConnection(1, "[city=?]", UtilModule.strUserId,1);  //联网获取城市名
					if(strTemp.length()<4){  //没获取到城市，休眠2s之后再联网一次
						Thread.sleep(2000);
						dtProcess.NetConnection(1, "[city=?]", UtilModule.strUserId,1);
					}
				}
				
				//联网获取检索信息，通过消息切换到UI线程
				UtilModule.strRoidResult = dtProcess.NetConnection(2,strUserCmd,UtilModule.strUserId,1); 	
				// Any reply shorter than 4 characters counts as a failure and gets exactly one
				// retry after 2 seconds.
				if(UtilModule.strRoidResult.length()<4){  //联网获取检索信息失败，休眠2s之后再联网一次
					Thread.sleep(2000);
					UtilModule.strRoidResult = dtProcess.NetConnection(2,strUserCmd,UtilModule.strUserId,1);
				}
				Message message = new Message();
				// On a second failure the shared result is overwritten with an error text, so
				// later calls to showRetHtml show that text instead of the old result.
				if(UtilModule.strRoidResult.length()<4){
					UtilModule.strRoidResult = "联网失败，请检查您的网络设置！";
					message.what =NETWORK_FAILED;
				}else
					message.what =UPDATEINFO_OK;
				myHandler.sendMessage( message );	  //发送消息
				
				// Setting iCurNetState to 0 is what stops the reloadProgress loop, which then
				// sends RELOAD_END; the lock keeps it from landing inside that loop's increment.
				synchronized (ResultActivity.this) { iCurNetState=0; }
				isNetworking = false;
				Thread.sleep( 200 );
				}catch( InterruptedException e ){
					synchronized (ResultActivity.this) { iCurNetState=0; }
					isNetworking = false;
					e.printStackTrace();
				}
		}
	};
	
	
	
	//进度条线程
	class reloadProgress extends Thread{
		public void run(){
			// Each pass sends one RELOAD_UPDATE and waits about 300 ms, so the bar shows 1, 2, 3,
			// 4, 5, 6 and then 1 again.
			while( (iCurNetState > 0) ) {
				try{
					Thread.sleep(150);
					if(iCurNetState>=1){														
						if(iCurNetState>6){
							iCurNetState=1;
						}
						Message message = new Message();	
						message.what = RELOAD_UPDATE;	
						myHandler.sendMessage( message );	  //发送消息、切换到UI线程
						Thread.sleep( 150 );
						// Checked again because the search thread may have set the value to 0
						// during the sleep; incrementing it then would keep the loop running, so
						// the checks and writes hold the lock the search thread sets 0 under.
						synchronized (ResultActivity.this) {
							if(iCurNetState>=1)
								iCurNetState++;   //进度索引增1
							if(iCurNetState>6)
								iCurNetState=1;
						}
					}
				} catch ( Exception e) {
					iCurNetState=0;
					e.printStackTrace();
				} 
			}
			// Sent once after the loop, so the reload icon always comes back whether the search
			// succeeded or failed.
			Message messageEnd = new Message();	
			messageEnd.what = RELOAD_END;	
			myHandler.sendMessage( messageEnd );	  //发送消息、切换到UI线程
		}
	};
	
	
	// Create a handler which can run code inside the UI thread  
	Handler myHandler = new Handler(){   //handler是在UI主线程中创建的，所以不需要指定loop
	    // handle messages for UI  
        public void handleMessage(Message msg) { //定义一个Handler，用于处理联网线程与UI间通讯 		
		    switch (msg.what) { 
		       // Reads UtilModule.strRoidResult, which the search thread stored before it sent
		       // this message.
		       case UPDATEINFO_OK:{ //检索结果获取成功，刷新显示
		    	    isUpdateRoidResult = true;
		    	    showRetHtml(UtilModule.strRoidResult);
		    	    wvResult.scrollTo(0, 0);
		    	    rlLoadingDialog.setVisibility(View.GONE);
		    	    vfResult.setInAnimation(slideRightIn);
		    	    vfResult.setOutAnimation(slideRightOut);
		    	    // Flips back to the previous child with the slide animations, which is the
		    	    // change the user sees after a successful reload.
		    	    vfResult.showPrevious();  //切换Vf到前一个界面
		    	}break;
		       // Only a toast is shown and the loading view is hidden; the page is not redrawn, so
		       // the old content stays on screen.
		       case NETWORK_FAILED:{
		    	   UtilModule.initToast(ResultActivity.this,R.layout.my_toast,"连接网络失败，请检查网设置",Toast.LENGTH_SHORT);
		           rlLoadingDialog.setVisibility(View.GONE);
		        }break;		                   
		       case RELOAD_UPDATE:{
		    	   // The bar is given the raw state value, from 1 to 6, as its progress.
		    	   barReload.setProgress(iCurNetState);
		       }break;
		       case RELOAD_END:{
		    	   barReload.setVisibility(View.GONE);
		    	   ivTitleReload.setVisibility(View.VISIBLE);
		       }break;	
		       default: break;
		    }
         super.handleMessage(msg);
		 }
	};

	
	/**
	 * 以下三个方法完善手势识别GestureListener
	 */
	public boolean onDown(MotionEvent e) {		
		return false;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {		
		return false;
	}
	
	// 在这里增加手势识别
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {		
		return false;
	}
	public void onLongPress(MotionEvent e) {		
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	/**
	 * 把onTouchEvent事件由Activity分发给gestureDetector，让gestureDetector来处理触摸事件。
	 */
	public boolean onTouchEvent(MotionEvent event) {		
		// Touches that no child view consumed reach the detector, which passes them to the no-op
		// callbacks above.
		return gestureDetector.onTouchEvent(event);
	}
}
