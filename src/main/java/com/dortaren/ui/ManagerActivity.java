/*
 * Shows the signed-in account's questions that others complained about, and lets the user restore
 * a question's reply permission from a row's context menu. The first load, a reload and a restore
 * all start the same two threads. ThreadGetComplaitedQues sends a bracketed command through
 * DataProcess and posts a result code. reloadProgress cycles a progress value from 1 to 6 until
 * the shared iCurNetState drops to 0, then posts RELOAD_END. The Handler runs on the UI thread and
 * rebuilds the adapter from ParseQueAns.listComplaintedQuestion, removes a restored row, or shows
 * a toast. A new request starts only when isQueUpdating is false and iCurNetState is 0, and
 * iNetCmdType must be set before the threads start.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagerActivity extends Activity{
	
	/**
	 * Loading dialog with a transparent window background; result messages hide it and RELOAD_END
	 * dismisses it.
	 */
	private Dialog dialog;
	private TextView tvTitlebar;
	private ImageView ivTitleBack, ivTitleReload;
	private ProgressBar progReload;
	private RelativeLayout rl_manage_content;
	private ListView lvComplainted;
	private Context context;
	/**
	 * Set true by the network thread when it starts and false after it posts its result; a new
	 * request also needs iCurNetState to be 0.
	 */
	private boolean isQueUpdating = false; 	//问题列表是否在更新进程中
	/**
	 * iMenuItemIdx is the row picked for restore and is copied into the result message's arg1 when
	 * the network thread starts. iNetCmdType is reset to 0 after each request, so a later reload
	 * queries again.
	 */
	private int iMenuItemIdx = 0, iNetCmdType = 0; //iNetCmdType:0 - 查询被投诉的问题 |其它，恢复问题回复权限
	/**
	 * Serves both as the progress bar value and as the stop signal for reloadProgress; the network
	 * thread writes 0 under the activity lock.
	 */
	private int iCurNetState = 0;	//网络状态： 0:已中断、默认，1~6:加载进度
	/**
	 * Used as the "que_list_type" value and, minus one, as the index into ParseQueAns.allList: 7 -
	 * 1 = 6.
	 */
	private int iQueListType = 7;	//问题列表类型:被投诉的问题类型
	/**
	 * Filled from the chosen row in onContextItemSelected and embedded in the restore command.
	 */
	private String strQueIdx = "", strQueTime = "";
	//---------------Constants-----------------//
	private final static int NO_COMPLAINTED_QUES = 257;
	/**
	 * Result codes posted by ThreadGetComplaitedQues and dispatched in handler.
	 */
	private final static int COMPLAINTED_QUES_OK = 258;
	private final static int EXCEPTION = 259;
	private final static int NETWORK_FAILED = 260;
	//----------------------------------//
	private final static int RELOAD_UPDATE = 261;
	/**
	 * Posted by reloadProgress: one update per cycle, and one end message when its loop exits.
	 */
	private final static int RELOAD_END = 262;
	private final static int ADMIN_QUE_SUCCESS = 263;
	private final static int ADMIN_QUE_FAILED = 264;
	//------------------------------//
	ArrayList<HashMap<String,Object>> listItem;
	SimpleAdapter listItemAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState ); 
		requestWindowFeature( Window.FEATURE_NO_TITLE ); //无title
		setContentView(R.layout.ac_manager);
		// Passed to UtilModule.getPortrait and to the adapter when rows are built.
		context = getBaseContext();
		dialog = new Dialog( this, R.style.dialog_style );
		dialog.setContentView( R.layout.loading_dialog );
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);	
		((TextView)dialog.findViewById(R.id.tv_loading_msg)).setText("正在获取数据...");
		initManagerUI();
		// Must be nonzero before reloadProgress starts, because its loop runs only while the value
		// is above 0. Starting at 0 would post RELOAD_END at once. iNetCmdType still has its
		// default 0 here, so the first request is a query.
		iCurNetState = 1;
		ivTitleReload.setVisibility(View.GONE);
		progReload.setVisibility(View.VISIBLE); progReload.setProgress(0); 
		Log.v("ManagerAC.onCreate()", "onCreate()");
		new Thread( new reloadProgress() ).start();
		new Thread( new ThreadGetComplaitedQues() ).start();
		
		//添加及设置ListView 
        lvComplainted.setOnItemClickListener( new OnItemClickListener(){
        	@Override
        	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        		// Only rows backed by the complained-question list open an answer screen.
        		if ( position < ParseQueAns.listComplaintedQuestion.size() ) {
        			Intent answerIntent = new Intent();
        			Bundle bundle = new Bundle();
        			bundle.putString("que_list_type", iQueListType + "" );
        			bundle.putString("que_list_idx", position + "" );
        			
        			// The same type and index also go into JavaUtil's static fields, so they can
        			// be read there as well as from the extras.
        			JavaUtil.que_list_type = iQueListType + "";
            		JavaUtil.que_list_idx = position + "";
            		// With iQueListType 7, this reads allList.get(6) at the tapped position, from
            		// the list of type-7 questions rather than from listComplaintedQuestion.
            		bundle.putString("que_votestat", ParseQueAns.allList.get(iQueListType-1).get(position).get("votestat") );
            		bundle.putString("que_photoname", ParseQueAns.allList.get(iQueListType-1).get(position).get("photoname") );
            		JavaUtil.que_votestat = ParseQueAns.allList.get(iQueListType-1).get(position).get("votestat");
	            	JavaUtil.que_photoname = ParseQueAns.allList.get(iQueListType-1).get(position).get("photoname");
	            	answerIntent.setClass( ManagerActivity.this, AnswerActivity.class );
	            	answerIntent.putExtras(bundle);	//传递数据
	            	// Brings an existing AnswerActivity forward instead of stacking a new one.
	            	answerIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	            	startActivity( answerIntent );
	            	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        		}
        	}
        });
        //注册上下文菜单:
        lvComplainted.setOnCreateContextMenuListener( new OnCreateContextMenuListener(){
        	@Override
            public void onCreateContextMenu( ContextMenu menu, View view,
            		ContextMenu.ContextMenuInfo menuInfo ) {
        		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        		// Rows outside the complained-question list get no menu.
        		if ( info.position < ParseQueAns.listComplaintedQuestion.size() ) {
        			menu.setHeaderTitle("选择功能");
		            // Item id 1 is the value the case 1 branch in onContextItemSelected matches.
		            menu.add( 0, 1, 0, "恢复问题" );
        		}
        	}
        });
	}
	public void initManagerUI(){
		 rl_manage_content = (RelativeLayout)findViewById(R.id.rl_manage_content );
		 tvTitlebar = (TextView)findViewById( R.id.tv_manager_title );
		 ivTitleBack = (ImageView)findViewById(R.id.iv_manager_back);
	        // Swaps the back icon between pressed and normal, and closes the screen on release.
	        ivTitleBack.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {	
					if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
						ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
					} 
					else if ( event.getAction() == MotionEvent.ACTION_UP ) { //onclick事件 
						ivTitleBack.setBackgroundResource(R.drawable.title_back_normal);
						ManagerActivity.this.finish(); //结束当前界面
					}
					// Returning false leaves the touch event unconsumed.
					return false;
				}
			});
	        lvComplainted = (ListView)findViewById(R.id.lv_complainted);
	        
	        ivTitleReload = (ImageView)findViewById(R.id.iv_reload);
	        progReload = (ProgressBar)findViewById(R.id.prog_update);
	        // Swaps the reload icon on press, cancel and release; the reload starts only on
	        // release.
	        ivTitleReload.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {	
					if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
						ivTitleReload.setBackgroundResource(R.drawable.title_reload_selected);
					} 
					else if ( event.getAction() == MotionEvent.ACTION_CANCEL ) { //滑动事件
						ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal);
					} 
					else if ( event.getAction() == MotionEvent.ACTION_UP ) { //onclick事件 
						ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal);
						// A signed-out user gets a toast and no request is sent.
						if ( UtilModule.isAccountLogin == false ) {
							UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "您还没有登录或者注册", Toast.LENGTH_SHORT);
						} else if (  ( isQueUpdating == false ) && ( iCurNetState == 0 ) ) {
							dialog.show(); //显示等待对话框 	
							iCurNetState = 1; iNetCmdType = 0;
							ivTitleReload.setVisibility(View.GONE); progReload.setVisibility(View.VISIBLE); 
							progReload.setProgress(0);
							new Thread( new reloadProgress() ).start();
							new Thread( new ThreadGetComplaitedQues() ).start();
						}
					}
					return false;
				}
			});
	}
	/**
	 * Builds one map per complained question and wraps the maps in a QueAdapter. Returns null when
	 * the list is empty; handler calls this only on COMPLAINTED_QUES_OK, which the network thread
	 * sends only when the list has at least one item.
	 */
	public ListAdapter getQuestionAdapter() { //获得问题ListView的适配器
		listItem = new ArrayList<HashMap<String, Object>>();
		if ( ParseQueAns.listComplaintedQuestion.size() >= 1) {
			for ( int k=0; k<ParseQueAns.listComplaintedQuestion.size(); k++) {
				HashMap<String,Object> mapItem = new HashMap<String, Object>();
				String portrait = ParseQueAns.listComplaintedQuestion.get(k).get("portrait");
				// Gender "2" picks the female portrait and icon; any other value picks the male
				// ones.
				if ( ParseQueAns.listComplaintedQuestion.get(k).get("gender").equals("2") ) { //女性
					mapItem.put("iv_portrait", UtilModule.getPortrait( context, portrait, "2") );
					mapItem.put("iv_gender", R.drawable.icon_gender_female); //性别图标
				} else { //男性
					mapItem.put("iv_portrait", UtilModule.getPortrait( context, portrait, "1") );
					mapItem.put("iv_gender", R.drawable.icon_gender_male); //性别图标
				}
				mapItem.put( "tv_level", ParseQueAns.listComplaintedQuestion.get(k).get("level")+"级");
				mapItem.put("tv_question", ParseQueAns.listComplaintedQuestion.get(k) //ListMap 提取数据
						.get("quecontent") );
				// Keeps characters 5 to 15 and turns dashes into slashes. A value laid out as
				// "YYYY-MM-DD hh:mm:ss" becomes "MM/DD hh:mm". The text must be at least 16
				// characters long.
				mapItem.put("tv_time", ParseQueAns.listComplaintedQuestion.get(k)
						.get("quetime").substring(5, 16).replace("-", "/") );
				mapItem.put("tv_rewardpoint", " 悬赏：" + ParseQueAns.listComplaintedQuestion.get(k)
						.get("rewardpoint") );
				
				
				// An empty location shows the fixed "unknown location" text.
				if (ParseQueAns.listComplaintedQuestion.get(k).get("location").length() > 0) {
					mapItem.put("tv_location", ParseQueAns.listComplaintedQuestion.get(k).get("location") );
				} else {
					mapItem.put("tv_location", "未知位置");
				}
				// A votetype other than "0" shows the vote icon and the state followed by "votes".
				// Otherwise the icon slot holds a single space, and the state followed by
				// "replies" goes through Html.fromHtml.
				if ( !ParseQueAns.listComplaintedQuestion.get(k).get("votetype").equals( "0" ) ) {
					mapItem.put("iv_quevote", R.drawable.icon_menu_vote);
					mapItem.put("tv_questate", ParseQueAns.listComplaintedQuestion.get(k).get("questate")+"投票" );
				} else {
					mapItem.put("iv_quevote", " ");
					mapItem.put("tv_questate", Html.fromHtml(""+ParseQueAns.listComplaintedQuestion.get(k).get(
							"questate")+"回复") );
				}
				// A photoname longer than one character marks the row with the photo icon; shorter
				// values leave a single-space placeholder.
				if ( ParseQueAns.listComplaintedQuestion.get(k).get("photoname").length() > 1 ) {
					mapItem.put("iv_photoname", R.drawable.icon_photo_exist );
				} else {
					mapItem.put("iv_photoname", " ");
				}
				// Always a single space, so QueAdapter always clears the new-reply image in these
				// rows.
				mapItem.put("iv_newtip", " " );
				// A nickname longer than one character is shown; otherwise the account name is.
				// The finished map is then appended to listItem.
				String strTemp = ParseQueAns.listComplaintedQuestion.get(k)	.get("nickname");
				if ( strTemp.length() > 1 ) //显示昵称
					mapItem.put("tv_accountname", strTemp );
				else
					mapItem.put("tv_accountname", ParseQueAns.listComplaintedQuestion.get(k)	.get("accountname") );	listItem.add( mapItem );
			}
			//添加List项和Adapter的对应关系
			listItemAdapter = new QueAdapter(context, listItem,
					R.layout.item_question_rand, 
					new String[] { "iv_portrait", "tv_level", "tv_question",
						"tv_time", "tv_rewardpoint", "tv_questate", "tv_location", 
						"iv_quevote", "iv_photoname", "iv_newtip", "tv_accountname", "iv_gender" }, 
					new int[] { R.id.iv_randque_portrait, R.id.tv_randque_userlevel, R.id.tv_randque_question, 
						R.id.tv_randque_time, R.id.tv_randque_rewardpoint, R.id.tv_randque_questate,
						R.id.tv_randque_location, R.id.iv_randque_quevote,
						R.id.iv_randque_photo,	R.id.iv_randque_newtip, R.id.tv_randque_nickname }); //绑定资源的ID
			// QueAdapter overrides getView and binds every view itself from the map keys.
			return listItemAdapter;
		}
		return null;
	}
	@Override
	public boolean onContextItemSelected( MenuItem item ) { //处理选择菜单事件
		// SimpleAdapter's item id is the row position, so iMenuItemIdx indexes
		// listComplaintedQuestion directly.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        iMenuItemIdx = (int)info.id;
		switch ( item.getItemId() ) {
		case 1 : //恢复问题
			// A position past the end of the list does nothing and reports the item as unhandled.
			if ( iMenuItemIdx >= ParseQueAns.listComplaintedQuestion.size() ) {
				return false;
			}
			strQueIdx = ParseQueAns.listComplaintedQuestion.get( iMenuItemIdx ).get("queidx");
			strQueTime = ParseQueAns.listComplaintedQuestion.get( iMenuItemIdx ).get("quetime");
			Log.v( "ManagerAC.onContextItemSelected", "strQueIdx: " + strQueIdx + " | strQueTime: " + strQueTime );
			// A restore is started only when no request is running. Otherwise the user is shown a
			// toast, and the request in progress keeps the row it read when it started.
			if (  ( isQueUpdating == false ) && ( iCurNetState == 0 ) ) {
				// iNetCmdType 1 makes the network thread send the restore command built from
				// strQueIdx and strQueTime.
				dialog.show(); //显示等待对话框 	
				iCurNetState = 1; iNetCmdType = 1;
				ivTitleReload.setVisibility(View.GONE); progReload.setVisibility(View.VISIBLE); 
				progReload.setProgress(0); //设置为开始
				new Thread( new reloadProgress() ).start();
				new Thread( new ThreadGetComplaitedQues() ).start();
			} else {
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "正在联网中，请稍后^_^",
	        			Toast.LENGTH_SHORT); 	dialog.show(); 
			}
			break;
		}
		return super.onContextItemSelected( item );
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so returning to it in night mode
		// reapplies the night backgrounds.
		if ( MainActivity.iThemeType != 0 ) //夜间模式
			switchTheme();
	}
	private void switchTheme() { //切换夜间模式
		// Theme 0 picks the normal title and content backgrounds; any other value picks the night
		// ones.
		if ( MainActivity.iThemeType == 0)
    	{ //正常模式
    		tvTitlebar.setBackgroundResource(R.drawable.bg_main_title);
    		rl_manage_content.setBackgroundResource(R.drawable.bg_roid_ui);
    	}
    	else
    	{   //夜间模式
    		tvTitlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
    		rl_manage_content.setBackgroundResource(R.drawable.global_background_nightmode);
    	} 
	}
	//-------------
	//获取被投诉的问题 线程
	class ThreadGetComplaitedQues extends Thread { 
		@Override
		public void run() {
			try {
				// Marks the screen busy so reload and restore requests are refused until this run
				// ends.
				isQueUpdating = true;	iCurNetState = 1;
				Message message = new Message();
				message.arg1 = iMenuItemIdx; //恢复问题所选的行, 与下面的strQueIdx同时读取
				DataProcess dtProcess = new DataProcess();
				String strTemp = "", strNetCmd = "";
				int iRetId = 0;
				// Type 0 builds the query command. Any other type builds the restore command with
				// the chosen question index and time, and allowreply=1.
				if ( iNetCmdType == 0 ) { //查询被投诉问题
					strNetCmd = "[action=selcomplainque][accountname=" + UtilModule.strAccountName 
							+ "][accountpswd=" + UtilModule.strAccountPswd + "]";
				} else { //恢复问题回复权限
					strNetCmd = "[action=adminreplystate][accountname=" + UtilModule.strAccountName 
							+ "][accountpswd=" + UtilModule.strAccountPswd + "][queidx=" + strQueIdx + "][allowreply=1]"
							+ "[quetime=" + strQueTime + "]" ;
				}
				Log.v( "ManagerAC.ThreadGetComplaitedQues", "iNetCmdType: " + iNetCmdType );
				strTemp = dtProcess.NetConnection( 2, strNetCmd, UtilModule.strUserId, 2 );
				// A reply shorter than four characters counts as a network failure and is retried
				// once. If the second reply is still at most three characters, the result is
				// NETWORK_FAILED.
				if ( strTemp.length() < 4 ) { //网络异常，再重连一次
					strTemp = dtProcess.NetConnection( 2, strNetCmd, UtilModule.strUserId, 2 );
				}
				Log.v( "ManagerAC.ThreadGetComplaitedQues", "strTemp : " + strTemp );
				if ( strTemp.length() > 3 ) {
					if ( iNetCmdType == 0 ) { //查询被投诉的问题
						// A return of 1 means the reply was parsed; the list size then decides
						// between the empty and the OK message.
						iRetId = ParseQueAns.ParseQuestionList( strTemp, 17, false );
						if  ( iRetId == 1 ) { //查询列表成功!
							if ( ParseQueAns.listComplaintedQuestion.size() < 1 )
								message.what = NO_COMPLAINTED_QUES;
							else
								message.what = COMPLAINTED_QUES_OK;
						} else if ( ParseQueAns.ParseQuestionList( strTemp, 17, false ) == 0 )  {
							message.what = EXCEPTION; //异常
						}
						Log.d("ManagerAC.ThreadGetComplaitedQues", "ParseQueAns.listComplaintedQuestion" 
								+ ParseQueAns.listComplaintedQuestion );
					} else { //恢复问题权限
						// Success is detected only by the presence of this state element in the
						// reply text.
						if ( strTemp.indexOf( "<cd.state>0</cd.state>" ) > -1 ) { 
							message.what = ADMIN_QUE_SUCCESS; //回复权限操作返回
						} else {
							message.what = ADMIN_QUE_FAILED;
						}
					}
				} else
					message.what = NETWORK_FAILED; //网络错误
				// The result message is posted before the busy flags are cleared. The handler runs
				// later on the UI thread and takes the chosen row from the message's arg1, so a
				// restore chosen meanwhile cannot change it.
				handler.sendMessage( message );
				isQueUpdating = false;
				// reloadProgress does its check and increment while holding the same lock as this
				// reset.
				synchronized ( ManagerActivity.this ) { iCurNetState = 0; }	iNetCmdType = 0; //恢复默认
				Log.d( "ManagerAC.ThreadGetComplaitedQues", "iCurNetState: " + iCurNetState + " | message.what:" + message.what );
			} catch ( Exception e ) {	isQueUpdating = false; 
				synchronized ( ManagerActivity.this ) { iCurNetState = 0; } iNetCmdType = 0; e.printStackTrace();
			}
		}
	}
	//---------------------------------
	class reloadProgress extends Thread {
		@Override
		public void run() {
			Log.e( "ManagerAC.reloadProgress.starts", "starting,iCurNetState: " + iCurNetState );
			// Each pass takes about 300 ms over two 150 ms sleeps, with one RELOAD_UPDATE posted
			// between them.
			while ( iCurNetState > 0 ) { 
				try {
					Thread.sleep(150);
					if ( iCurNetState >= 1 ) {
						// Keeps the value in 1 to 6. The handler reads the field when it runs, so
						// the bar shows 1, 2, up to 6, and then 1 again after the increment wraps
						// 7 back to 1.
						if ( iCurNetState > 6) iCurNetState = 1;
						Message message = new Message();
						message.what = RELOAD_UPDATE;
						handler.sendMessage(message);
						Log.e("ManagerAC.reloadProgress.processing", "processing,iCurNetState: "
								+ iCurNetState );
						Thread.sleep(150);
						// The state is read again after the second sleep because the network
						// thread may have set it to 0 during that sleep. Counting up from 0 here
						// would restart the loop after the request has ended, so the check and the
						// count are made under the lock that the network thread's reset takes.
						synchronized ( ManagerActivity.this ) {
							if ( iCurNetState >= 1 ) {
								iCurNetState = iCurNetState + 1;
								if ( iCurNetState > 6) iCurNetState = 1;
							} else
								break;
						}
					} else
						break;
				} catch (Exception e) {
					// An interrupted sleep sets the state to 0, which ends the loop.
					iCurNetState = 0;	e.printStackTrace();
				}
			}
			Log.e("ManageAC.reloadProgress.end", "Ending,iCurNetState: " + iCurNetState );
			// Posted on every way out of the loop, so the progress bar is always swapped back for
			// the reload icon.
			Message messageEnd = new Message();
			messageEnd.what = RELOAD_END;
			handler.sendMessage( messageEnd );
		}
	}
	/**
	 * Created as a field while the activity is built on the main thread, so every message here
	 * runs on the UI thread and can touch views.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
			case COMPLAINTED_QUES_OK : //更新问题列表
				// Rebuilds the whole adapter from the freshly parsed list.
				lvComplainted.setAdapter( getQuestionAdapter() );
				dialog.hide();
				break;
			case NO_COMPLAINTED_QUES :
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "亲，您没有问题被投诉哦。", Toast.LENGTH_SHORT);
				dialog.hide();
				break;
			case EXCEPTION :
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "亲，数据出错了。", Toast.LENGTH_SHORT);
				dialog.hide();
				break;
			case NETWORK_FAILED :
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "亲，没有网络哦。", Toast.LENGTH_SHORT);
				dialog.hide();
				break;
			case RELOAD_UPDATE :
				Log.d("ManagerAC.handler", "RELOAD_UPDATE , iCurNetState: " + iCurNetState );
				progReload.setProgress(iCurNetState);
				break;
			// Runs after the result message, because the network thread posts its result before
			// resetting iCurNetState. It hides the progress bar, shows the reload icon and
			// dismisses the dialog.
			case RELOAD_END:
				Log.d("ManagerAC.handler", "RELOAD_END , iCurNetState: " + iCurNetState);
				progReload.setVisibility(View.GONE); ivTitleReload.setVisibility(View.VISIBLE);
				if ( dialog != null )dialog.dismiss();
				break;
			case ADMIN_QUE_SUCCESS:
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "亲，恢复问题成功", Toast.LENGTH_SHORT); 
				// arg1 is the row captured when the restore thread started. The same index is
				// removed from the global list and from listItem, so the two stay aligned; getView
				// reads gender from the global list by position.
				ParseQueAns.listComplaintedQuestion.remove( msg.arg1 ); //更新全局变量
				listItem.remove( msg.arg1 );
				listItemAdapter.notifyDataSetChanged();
				Log.d("ManagerAC.handleMessage", "listItem.size(): " + listItem.size() );
				dialog.hide();
				break;
			case ADMIN_QUE_FAILED :
				UtilModule.initToast(ManagerActivity.this, R.layout.my_toast, "亲，恢复问题请求失败", Toast.LENGTH_SHORT);
				dialog.hide();
				break;
			}
			super.handleMessage(msg);
		}
    };
	//-------------------------------------------
    class QueAdapter extends SimpleAdapter {
		/**
		 * Inflater taken from the enclosing activity and used for new row views.
		 */
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
		/**
		 * Shared by every getView call and overwritten each time.
		 */
		HashMap<String,Object> mapItem;
		public QueAdapter(Context context,
				ArrayList<HashMap<String, Object>> listItem, int resource,
				String[] from, int[] to) {
			super(context, listItem, resource, from, to);
		}
		@Override
	    public View getView( final int position, View convertView, ViewGroup parent ) {
			try {
				ViewHolder holder = null;
				// A new row view is inflated and its child views are looked up once. A recycled
				// view returns the holder from its tag.
				if ( convertView == null ){
					convertView = inflater.inflate( R.layout.item_question_rand, null );
		            holder = new ViewHolder();
		            holder.iv_randque_portrait = (ImageView)convertView.findViewById(R.id.iv_randque_portrait);
		            holder.tvUserLevel = (TextView)convertView.findViewById(R.id.tv_randque_userlevel);
		            holder.tv_randque_question = (TextView)convertView.findViewById(R.id.tv_randque_question);
		            holder.tv_randque_time = (TextView)convertView.findViewById(R.id.tv_randque_time);
		            holder.tv_randque_rewardpoint = (TextView)convertView.findViewById(R.id.tv_randque_rewardpoint);
		            holder.tv_randque_questate = (TextView)convertView.findViewById(R.id.tv_randque_questate);
		            holder.tv_randque_location = (TextView)convertView.findViewById(R.id.tv_randque_location);
		            holder.iv_randque_quevote = (ImageView)convertView.findViewById(R.id.iv_randque_quevote);
		            holder.iv_randque_photo = (ImageView)convertView.findViewById(R.id.iv_randque_photo);
		            holder.iv_randque_newtip = (ImageView)convertView.findViewById(R.id.iv_randque_newtip);
		            holder.tvNickName = (TextView)convertView.findViewById(R.id.tv_randque_nickname); 
		            convertView.setTag(holder);
				} else {
			        holder = (ViewHolder)convertView.getTag();
				}
				mapItem = listItem.get(position);
				// The stored portrait value must parse as an integer resource id.
				holder.iv_randque_portrait.setImageResource( Integer.parseInt(mapItem.get("iv_portrait").toString()) );
				holder.tvUserLevel.setText( mapItem.get("tv_level").toString() );
				holder.tv_randque_question.setText( mapItem.get("tv_question").toString() );
				holder.tv_randque_time.setText( mapItem.get("tv_time").toString() );
				holder.tv_randque_rewardpoint.setText( mapItem.get("tv_rewardpoint").toString() );
				holder.tv_randque_questate.setText( mapItem.get("tv_questate").toString() );
				holder.tv_randque_location.setText( mapItem.get("tv_location").toString() );
				// A missing value or the single-space placeholder clears the image, so a recycled
				// row does not keep another row's icon.
				if ( mapItem.get("iv_quevote") == null || mapItem.get("iv_quevote").equals(" ") ) {
					holder.iv_randque_quevote.setImageDrawable(null);
				} else {
					holder.iv_randque_quevote.setImageResource( 
							Integer.parseInt(mapItem.get("iv_quevote").toString()) ); //是否有投票选项
				}
				if ( mapItem.get("iv_photoname") == null || mapItem.get("iv_photoname").equals(" ") ) { //是否有图片
					holder.iv_randque_photo.setImageDrawable(null);
				} else {
					holder.iv_randque_photo.setImageResource( 
							Integer.parseInt(mapItem.get("iv_photoname").toString()) );
				}
				if ( mapItem.get("iv_newtip") == null || mapItem.get("iv_newtip").equals(" ") ) { //是否有新回复提示
					holder.iv_randque_newtip.setImageDrawable(null); 
				} else {
					holder.iv_randque_newtip.setVisibility(View.VISIBLE);
					holder.iv_randque_newtip.setImageResource( 
							Integer.parseInt(mapItem.get("iv_newtip").toString()) );
				}
				holder.tvNickName.setText( mapItem.get("tv_accountname").toString() ); //昵称
				holder.tvNickName.getPaint().setFakeBoldText( true );
				//昵称和问题内容的颜色
				if ( MainActivity.iThemeType == 0 ) { //普通模式
					holder.tvNickName.setTextColor( 0xff454545 );
					holder.tv_randque_question.setTextColor( 0xff454545 );
				} else {
					holder.tvNickName.setTextColor(0xff7a8d9f);
					holder.tv_randque_question.setTextColor(0xffb3cbe5);
				}
				// Level color depends on gender "1" versus any other value, read from the global
				// list at the same position as listItem.
				if ( ParseQueAns.listComplaintedQuestion.get(position).get("gender").equals("1")  ) {//男性
					holder.tvUserLevel.setTextColor( 0xff0861ad ); //级别和性别颜色
				} else {
					holder.tvUserLevel.setTextColor( 0xff7e0100 );
				}
				//-----------------------------------------------------------------
	            final int idx = position;
	            holder.iv_randque_portrait.setOnClickListener( new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Opens the other-user screen only while the position still exists in the
						// list.
						if ( idx < ParseQueAns.listComplaintedQuestion.size() ) {
							Intent userInfoIntent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("accountname", ParseQueAns.listComplaintedQuestion.get(idx).get("accountname") );
							bundle.putString("from", "ManagerActivity" );
							userInfoIntent.putExtras( bundle );
							userInfoIntent.setClass( ManagerActivity.this, AccountOtherUserActivity.class );
							startActivity( userInfoIntent );
							overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
					}
	            });
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView iv_randque_portrait;
		public TextView tvUserLevel;
		public TextView tv_randque_question;
		public TextView tv_randque_rewardpoint;
		public TextView tv_randque_time;
		public TextView tv_randque_questate;
		public TextView tv_randque_location;
		public ImageView iv_randque_quevote;
		public ImageView iv_randque_photo;
		public ImageView iv_randque_newtip;
		public TextView tvNickName;
	}
}
