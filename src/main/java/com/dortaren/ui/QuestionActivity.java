/*
 * Shows one of six question lists (my questions, random browse, my answers, local, hot and a
 * seasonal list) that are cached in the static lists of ParseQueAns and selected by the static
 * iQueListType. Data is loaded by background threads: ThreadUpdateQuestion builds a bracketed
 * command string from iQueNetCmdType, calls DataProcess.NetConnection, parses the reply into
 * ParseQueAns and posts a message to askHandler, which rebuilds the list adapter on the UI thread.
 * iQueNetCmdType must be set before such a thread starts, because the thread reads it when it runs
 * and askHandler reads it again to pick the list to redraw. Flags such as isQueUpdating,
 * iQueThreadState, iGetMoreProcessState and iDelQueIdx are shared between the UI thread, the fetch
 * and delete threads and two small animation threads. Tapping the title bar opens a popup that
 * switches list type, and long presses open menus to copy text, view a profile, report a question
 * or delete one of your own.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.AsynImageLoader;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.NetStatusBroadcast;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered with MainService under a fixed name when created; refresh, from ICDActivity, is
 * called by onResume itself with "THEME_CHANGE" to reapply colours and rebuild the visible list.
 */
public class QuestionActivity extends Activity implements ICDActivity {

	Context context;
	private Display display;
	/**
	 * Set true by ThreadUpdateQuestion when it starts, and earlier by the reload button and the
	 * "more" row so rapid taps see it at once; cleared when that thread finishes or fails. Every
	 * place that starts a fetch checks it first.
	 */
	public boolean isQueUpdating=false;//问题是否正在刷新

	private TextView pull_to_refresh_text;
	private TextView pull_to_refresh_updated_at;
	private ProgressDialog loadDialog=null;
	
	private ImageView ivTitleReload;
	private ProgressBar progReload,progGetMore;
	/**
	 * iQueNetCmdType is 10 plus a list type (11 to 16) and selects both the server command and the
	 * handler branch. iQueThreadState is the title spinner step from 1 to 6, and 0 tells
	 * ThreadReloadQue to stop.
	 */
	private int iQueNetCmdType=0,iQueThreadState=0;
	/**
	 * True only for the "more" request on the random list, which adds a lastqueid to the command
	 * and is passed to ParseQuestionList as its third argument.
	 */
	private boolean isGetMoreQue=false;
	/**
	 * Index, in the current list, of the question to delete or report; ThreadDelMyQue reads it and
	 * askHandler uses it to scroll back. Zero doubles as the idle value, and createDialog shows
	 * its service wording only when it is above 0.
	 */
	private int iDelQueIdx=0;

    public static final String CONTENT = "content";
    public static final String GET_MYQUE_FAILED = "GET_MYQUE_NULL";
    public static final String GET_RANDQUE_FAILED = "GET_RANDQUE_FAILED";
    /**
     * Keeps both polling loops of ThreadUpdateMyQuestion running; that thread sets it false when
     * it finishes.
     */
    public static boolean isStartUpdtMyQue=true;
    /**
     * First visible row of whichever list last stopped scrolling, kept static so onResume can
     * scroll back to it; one value is shared by all three list views.
     */
    public static int iCurListItemPos=0;
    /**
     * Current list type, default 2: 1 mine, 2 random, 3 answered, 4 local, 5 hot, 6 seasonal. For
     * the typed lists, ParseQueAns.allList is indexed by this value minus 1.
     */
    public static int iQueListType = 2;
    public static final int DEL_MYQUE_OK = 0x102;
    public static final int NETWORK_FAILED = 0x111;
    public static final int UPDATEINFO_EXCEPTION = 0x112;
    public static final int RELOAD_END = 0x114;
    public static final int ITEM_NOEXIST = 0x115;//当前菜单项为空值
    public static final int RELOAD_UPDATE = 0x116;
    public static final int UPDATEINFO_OK = 0x120;
    public static final int GETMORE_RELOAD_UPDATE = 0x121;
    public static final int GETMORE_RELOAD_END = 0x122;
    /**
     * Guards addFooterView so the "more" row is added to the random list only once, however often
     * its adapter is rebuilt.
     */
    private boolean isAddQueFootMore=false;
    /**
     * iLastRandQueNum holds the random list size taken just before a "more" request, so the
     * handler can scroll near the old end. iGetMoreProcessState drives the footer spinner the same
     * way iQueThreadState drives the title spinner.
     */
    private int iLastRandQueNum=0,iGetMoreProcessState=0;
    /**
     * Created in onCreate after initUI; both adapters call it from getView to fetch custom
     * portraits.
     */
    private AsynImageLoader mImageAsynLoader;

	public static final int MENU_LONGCLICK_COPY=1;//菜单编号：长按复制问题内容
	public static final int MENU_LONGCLICK_VIEWFILE=2;//菜单编号：长按查看他人资料
	public static final int MENU_LONGCLICK_COMPLAINT=3;//菜单编号：长按查看举报
	
	private boolean isOpenPop=false;
	private PopupWindow popupWindow;
	private ListView listPopwindow;
	/**
	 * Filled by CreateData; the popup is built only once, so the six entries are added only once.
	 */
	ArrayList<HashMap<String, String>> listitemPopwindow=new ArrayList<HashMap<String, String>>();
	private com.dortaren.view.PullToRefreshListView lvRandQuestion;
	private ListView lvMyQuestion,lvTypeQuestion;
	private com.dortaren.view.PullToRefreshListView.OnRefreshListener onRefreshListener;
	private RelativeLayout relTitlebar,rel_title_bar;
	private TextView tv_title_bar;
	private RelativeLayout rl_title_bar;
	private LinearLayout ll_que_all;
	
	Handler mHandler=new Handler();
	/**
     * 画面创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance in MainService under the name "QuestionActivity".
        MainService.addActivity("QuestionActivity",this);
        // Has to come before setContentView, because Android refuses window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.ac_question);
        // This base context is used later for resources, the local Database and both adapters.
        context=getBaseContext();

        // The network check only shows a toast; the screen still builds and any fetch simply fails
        // later with NETWORK_FAILED.
        if(!NetStatusBroadcast.checkNet(this)){
    		UtilModule.initToast(this,R.layout.my_toast,"当前网络无法连接",Toast.LENGTH_SHORT);//无法联网
        }
        initUI();
		// No row is bound before onResume sets an adapter, so creating the loader after initUI
		// still comes before any getView call.
		mImageAsynLoader = new AsynImageLoader();
    }
    
    /**
     * 画面重新加载
     */
    @Override 
    protected void onResume(){ 
    	// Order matters: the title is set, refresh rebuilds the adapter with the theme colours,
    	// ChangeQuestionList then shows the right list and starts a fetch if its cache is empty,
    	// and only then is the scroll position restored.
    	super.onResume();

		showTitleText();
		refresh("THEME_CHANGE");
			
    	ChangeQuestionList(iQueListType);
		Log.e("msg","QuestionAC,onResume,iCurListItemPos: "+iCurListItemPos);
		// Positions 0 and 1 leave the list at its top; a stored position of 8, for example, is
		// selected in whichever list view matches iQueListType.
		if(iCurListItemPos>1)
		{
			if(iQueListType==1)
			{
				lvMyQuestion.setSelection(iCurListItemPos);
			} 
			else if(iQueListType==2)
			{
				lvRandQuestion.setSelection(iCurListItemPos);
			}
			else
			{
				lvTypeQuestion.setSelection(iCurListItemPos); 
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }
    
    /**
     * Switches the visible list view for a type and either redraws it from the ParseQueAns cache
     * or, when that cache is empty, shows the progress dialog and starts ThreadUpdateQuestion.
     * Types 1 and 3 need a logged-in account; without one the list is shown but nothing is
     * fetched.
     */
    public void ChangeQuestionList(int iListType)
    {
    	Log.v("activity","ChangeQuestionList"+iQueListType+"|"+iListType); 
    	if(iListType==1)//我问的
    	{
    		iQueListType=iListType;
			lvRandQuestion.setVisibility(View.GONE);
			lvTypeQuestion.setVisibility(View.GONE);
			lvMyQuestion.setVisibility(View.VISIBLE);
			// The visibility switch above runs before this login check, so a logged-out user still
			// sees the "mine" list, just empty.
			if(!UtilModule.isAccountLogin)
			{
				UtilModule.initToast(this,R.layout.my_toast,"您还没有登录",Toast.LENGTH_SHORT);
				return;
			}
    		// A non-empty cache is redrawn with no network call; only an empty cache triggers a
    		// fetch.
    		if(ParseQueAns.listUserQuestion.size()<1)
    		{
    			createDialog();
    			// If a fetch is already running, no second thread starts, but the dialog still
    			// shows; the running thread dismisses the current loadDialog when it completes.
    			if(!isQueUpdating)
    			{
    				isGetMoreQue=false;
    				// 11 is 10 plus list type 1, which ThreadUpdateQuestion turns into the
    				// "selmyque" command.
    				iQueNetCmdType=11;
    				new Thread(new ThreadUpdateQuestion()).start();
    			}
    		} 
    		else
    		{
    			updateQuestionList(iQueListType);
    		}
    	}
    	else if(iListType==2)//随便看看
    	{
			iQueListType=iListType;
    		lvRandQuestion.setVisibility(View.VISIBLE);
			lvTypeQuestion.setVisibility(View.GONE);
			lvMyQuestion.setVisibility(View.GONE);
    		if(ParseQueAns.listRandQuestion.size()<1)
    		{
    			Log.v("msg","QuestionActivity,ChangeQuestionList");
    			createDialog();
    			if(!isQueUpdating)
    			{
    				isGetMoreQue=false;
    				iQueNetCmdType=12;
    				new Thread(new ThreadUpdateQuestion()).start();
    			}
    		} 
    		else
    		{
    			updateQuestionList(iQueListType);
    		}
    	}
    	else if(iListType==3)//我答的
    	{
			iQueListType=iListType;
			lvRandQuestion.setVisibility(View.GONE);
			lvTypeQuestion.setVisibility(View.VISIBLE);
			lvMyQuestion.setVisibility(View.GONE);
			if(!UtilModule.isAccountLogin)
			{
				UtilModule.initToast(this,R.layout.my_toast,"您还没有登录",Toast.LENGTH_SHORT);
				return;
			}
			if(ParseQueAns.listMyAnsQuestion.size()<1)
    		{
				createDialog();
    			if(!isQueUpdating)
    			{
    				isGetMoreQue=false;
    				iQueNetCmdType=13; 
    				new Thread(new ThreadUpdateQuestion()).start();
    			}
    		} 
    		else
    		{
    			updateQuestionList(iQueListType);
    		}
	    	Log.v("msg","ChangeQuestionList,iListType: "+iListType+" size: "+ParseQueAns.listMyAnsQuestion.size()+
	    			" iQueNetCmdType: "+iQueNetCmdType);
    	}
    	else//本地、热门
    	{
    		// Types 1 to 3 are handled above, so only zero or negative values reach this return,
    		// leaving the current type unchanged. Types 4 to 6 read allList at index type minus 1.
    		if(iListType<=3)return;
    		iQueListType=iListType;
    		lvRandQuestion.setVisibility(View.GONE);
    		lvTypeQuestion.setVisibility(View.VISIBLE); 
			lvMyQuestion.setVisibility(View.GONE);
			if(ParseQueAns.allList.get(iQueListType-1).size()<1)
    		{
				createDialog();
    			if(!isQueUpdating)
    			{
    				isGetMoreQue=false;
    				// For example, type 5 gives 15, which ThreadUpdateQuestion turns into
    				// "selhotque".
    				iQueNetCmdType=10+iQueListType;
    				new Thread(new ThreadUpdateQuestion()).start();
    			}
    		} 
    		else
    		{
    			updateQuestionList(iQueListType);
    		}
    	}
    	
		iQueListType=iListType;//保存当前问题列表展示的类型，我问的|随便看看|我答的
		// The screen size is stored for initPopupWindow, which sizes the popup from it; onResume
		// always passes through here before the title bar can be tapped.
		display = getWindowManager().getDefaultDisplay();//获取屏幕宽度
		UtilModule.screenWidth=display.getWidth();
		UtilModule.screenHeight=display.getHeight();
    }
    
    private void initUI()
    {

		rel_title_bar=(RelativeLayout)findViewById(R.id.rel_title_bar);
		rl_title_bar=(RelativeLayout)findViewById(R.id.rl_title_bar);
		ll_que_all=(LinearLayout)findViewById(R.id.ll_que_all);
		progReload=(ProgressBar) findViewById(R.id.bar_reload);
		ivTitleReload=(ImageView) findViewById(R.id.iv_title_reload);
		//标题栏（带按钮）
		tv_title_bar=(TextView)findViewById(R.id.tv_title_bar);
        lvMyQuestion=(ListView)findViewById(R.id.list_user_question);
        lvRandQuestion=(com.dortaren.view.PullToRefreshListView)findViewById(R.id.list_random_question);
        lvTypeQuestion=(ListView)findViewById(R.id.list_type_question);

        pull_to_refresh_text=(TextView) findViewById(R.id.pull_to_refresh_text);
	    pull_to_refresh_updated_at=(TextView) findViewById(R.id.pull_to_refresh_updated_at);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 将xml转化为view  
        // Inflated once and later added as the footer of the random list only; refresh also
        // recolours its text.
        foot = inflater.inflate(R.layout.view_foot_more, null, false);//列表底部<加载更多>项

        foot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		      RelativeLayout rlQueFootMore = ((RelativeLayout)v.findViewById(R.id.rl_foot_more));
			  if(event.getAction()==MotionEvent.ACTION_DOWN)//手指点击开始按下
		      {
		    	  rlQueFootMore.setBackgroundColor(0xC00000);
		      }
			  else if(event.getAction()==MotionEvent.ACTION_UP)//手指离开
			  {
				  rlQueFootMore.setBackgroundColor(Color.TRANSPARENT);
			  }
			  // Returning false lets the touch carry on to the list, so a tap on the footer still
			  // reaches onItemClick.
			  return false;
			}
        });

        // Pull-to-refresh reloads whatever list type is current. iQueThreadState is set to 1
        // before the spinner thread starts so that its loop runs, and iQueNetCmdType is set before
        // the fetch thread starts because that thread reads it.
        onRefreshListener = new com.dortaren.view.PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
    			isGetMoreQue=false;
    			if(!isQueUpdating)
    			{
    				iQueThreadState=1;
    				new Thread(new ThreadReloadQue()).start();
    				iQueNetCmdType=iQueListType+10;
    				new Thread(new ThreadUpdateQuestion()).start();
    			}
            }
        };
        lvRandQuestion.setOnRefreshListener(onRefreshListener);

    	relTitlebar=(RelativeLayout) findViewById(R.id.rel_title_bar);
        //设置标题栏点击选择列表类型操作
        relTitlebar.setOnTouchListener(new View.OnTouchListener(){
      		@Override
      		public boolean onTouch(View v, MotionEvent event) {
      			int action = event.getAction();
          		if(action == MotionEvent.ACTION_DOWN){
          			tv_title_bar.setBackgroundResource(0); 
      				if(MainActivity.iThemeType==0)
    					relTitlebar.setBackgroundResource(R.drawable.grouplist_title_bg_sel);
                    else
                    	relTitlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
          		}else if(action == MotionEvent.ACTION_CANCEL){ 
          			if(MainActivity.iThemeType==0)
      					relTitlebar.setBackgroundResource(R.drawable.bg_main_title); 
                    else
                    	relTitlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2); 
          		} else if (action == MotionEvent.ACTION_UP) {  
          			if(MainActivity.iThemeType==0)
      					relTitlebar.setBackgroundResource(R.drawable.bg_main_title); 
                    else
                    	relTitlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2); 
      				changePopState(v);     	
                }
        		return false;
      		}
        });

        //标题栏刷新按钮
        ivTitleReload.setOnTouchListener(new View.OnTouchListener(){
      		@Override
      		public boolean onTouch(View v, MotionEvent event) {
              if(event.getAction()==MotionEvent.ACTION_DOWN)//手指点击开始按下
                  ivTitleReload.setBackgroundResource(R.drawable.title_reload_selected); 
              else if(event.getAction()==MotionEvent.ACTION_UP)
              {
            	  ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal); 
        			isGetMoreQue=false;
        			if(!isQueUpdating)
        			{
        				isQueUpdating=true;//置位于此，连续快速点击不会启动第二个刷新线程
        				iQueThreadState=1;
        				new Thread(new ThreadReloadQue()).start();
        				// For example, with the local list showing (type 4) the command becomes
        				// 14, which sends the stored city.
        				iQueNetCmdType=iQueListType+10;
        				new Thread(new ThreadUpdateQuestion()).start();
                		Log.v("msg","ivTitleReload,iQueThreadState: "+iQueThreadState+"iQueNetCmdType: "+iQueNetCmdType);
        			}
              }
              return false;
      		}			
        });
            
        // Each of the three scroll listeners writes the first visible row into the shared static
        // iCurListItemPos only when scrolling comes to rest, so onResume can restore it.
        lvRandQuestion.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override  
            public void onScroll(AbsListView view,  
                    int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
            }  
			
			@Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                switch (scrollState) {  
           	 	case SCROLL_STATE_IDLE:
           	 		iCurListItemPos=lvRandQuestion.getFirstVisiblePosition();//当前listView滚动所在行
        			Log.v("msg","lvRandQuestion.setOnScrollListener,iCurListItemPos: "+iCurListItemPos);
           	 		break;
                case SCROLL_STATE_TOUCH_SCROLL:  
                    break;  
                case SCROLL_STATE_FLING://惯性后滑行
                    break;  
                default:  
                    break;  
                }  
            }  
        }); 
        
        lvMyQuestion.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override  
            public void onScroll(AbsListView view,  
                    int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
            }  
			
			@Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                switch (scrollState) {  
           	 	case SCROLL_STATE_IDLE:
           	 		iCurListItemPos=lvMyQuestion.getFirstVisiblePosition();//当前listView滚动所在行
           	 		break;
                case SCROLL_STATE_TOUCH_SCROLL:  
                    break;  
                case SCROLL_STATE_FLING://惯性后滑行
                    break;  
                default:  
                    break;  
                }  
            }  
        });
        
        lvTypeQuestion.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override  
            public void onScroll(AbsListView view,  
                    int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
            }  
			
			@Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                switch (scrollState) {  
           	 	case SCROLL_STATE_IDLE:
           	 		iCurListItemPos=lvTypeQuestion.getFirstVisiblePosition();//当前listView滚动所在行
           	 		break;
                case SCROLL_STATE_TOUCH_SCROLL:  
                    break;  
                case SCROLL_STATE_FLING://惯性后滑行
                    break;  
                default:  
                    break;  
                }  
            }  
        });
    }
    /**
     * The footer view, set in initUI and used by updateQuestionList and refresh.
     */
    View foot;
    /**
     * 加载最新的问题列表
     * @param iQueType  1,我问的；2,随便看看；3,我答的；4,本地；5,热门
     */
    @SuppressWarnings("deprecation")
	public void updateQuestionList(int iQueType)
    {
		Log.v("msg","QuestionActivity,updateQuestionList,iQueType: "+iQueType);
    	if(iQueType==1)//我问的
    	{
    		if(ParseQueAns.listUserQuestion.size()<1)
    		{
    			// Clearing the adapter keeps rows of a just-deleted last question from staying on
    			// screen.
    			lvMyQuestion.setAdapter(null);//删除最后一条求助后不再显示旧行
    			UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"您还没有发布过任何求助！",Toast.LENGTH_SHORT);
    			return;
    		}
    		lvMyQuestion.setAdapter(getQuestionAdapter(1,lvMyQuestion));//更新我的问题列表
			//监听我的问题列表选中事件
    		lvMyQuestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			 @Override
    			 public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) { 
    				 // Every item tap first requires a login and otherwise opens the login screen.
    				 if(!UtilModule.isAccountLogin)   
    				{
    					UtilModule.OpenLoginUI(QuestionActivity.this);
 	                    return;
    				}
    				 
    				// lvMyQuestion is a plain ListView with no header, so the position is used
    				// directly as the index into listUserQuestion.
    				if(position<ParseQueAns.listUserQuestion.size())
    				{ 
    	                Intent answerIntent=new Intent(); 
    	                Bundle bundle = new Bundle();
    	                // The list type, index, vote state and photo name are placed both in the
    	                // bundle and in JavaUtil's static fields before AnswerActivity starts.
    	                bundle.putString("que_list_type",iQueListType+"");
    	                bundle.putString("que_list_idx", position+"");  
    	                bundle.putString("que_votestat", ParseQueAns.listUserQuestion.get(position).get("votestat"));
    	                bundle.putString("que_photoname", ParseQueAns.listUserQuestion.get(position).get("photoname"));
    	                JavaUtil.que_list_type=iQueListType+"";//数据类型：1 我的精灵2 随便看看3 我回复数4 本地数据5 热门数据
    	                JavaUtil.que_list_idx=position+"";//数据下标
    	                JavaUtil.que_votestat=ParseQueAns.listUserQuestion.get(position).get("votestat");
    	                JavaUtil.que_photoname=ParseQueAns.listUserQuestion.get(position).get("photoname"); 
    	                answerIntent.setClass(QuestionActivity.this,AnswerActivity.class);//跳到回答篇
    	                answerIntent.putExtras(bundle);
    	                // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running AnswerActivity forward
    	                // instead of starting a new copy.
    	                answerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	                QuestionActivity.this.startActivity(answerIntent); 
    				}
    			 }
    		});
    		//长按监听我的问题列表项：复制内容、删除求助
    		lvMyQuestion.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
    			@Override
    			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    				if(!UtilModule.isAccountLogin)
    				{
    					UtilModule.OpenLoginUI(QuestionActivity.this);
    					return;
    				}
    				AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
    				// The pressed row index is captured in a final local so the menu item
    				// listeners below can use it after this method returns.
    				final int iItemIdx=info.position;
    				menu.setHeaderTitle("选择功能");
    				menu.add(0, MENU_LONGCLICK_COPY,0,"复制内容").setOnMenuItemClickListener(new OnMenuItemClickListener(){
    					@Override
    					public boolean onMenuItemClick(MenuItem item) {
    						// The index is checked against the current list's size before the
    						// question text is read and copied to the clipboard.
    						if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size())
    						{
    							String strContent=ParseQueAns.listUserQuestion.get(iItemIdx).get("quecontent"); 
    							ClipboardManager clip =(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    							clip.setText(strContent);// 复制
    							if (clip.hasText())
    							{
    								UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"成功复制到剪贴板",Toast.LENGTH_SHORT);
    							}
    						}
    						return false;
    					}
    				});

    				// This second item deletes your own question; it stores the index for
    				// ThreadDelMyQue and then asks for confirmation.
    				menu.add(0, MENU_LONGCLICK_VIEWFILE, 1, "删除求助").setOnMenuItemClickListener(new OnMenuItemClickListener(){
    					@Override
    					public boolean onMenuItemClick(MenuItem item) {
    						if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size()) 
    						{
    							iDelQueIdx=iItemIdx;
    							DelMyQue();
    						}
    						return false;
    					}});
    			}
    		});
    	}
		else if(iQueType==2)//随便看看
		{
			// The footer is added before setAdapter is called, which older Android versions
			// require for footers.
			if(!isAddQueFootMore)
			{
				isAddQueFootMore=true;
				progGetMore=(ProgressBar) foot.findViewById(R.id.prog_que_more);
				lvRandQuestion.addFooterView(foot);//加载最底部<加载更多>项
			}
			lvRandQuestion.setAdapter(getQuestionAdapter(iQueType,lvRandQuestion));//更新随便看看列表
			//监听随便看看列表选中
			lvRandQuestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
    				 if(!UtilModule.isAccountLogin)
         			{
         				UtilModule.OpenLoginUI(QuestionActivity.this);
    	                    return;
         			}
    					
					// PullToRefreshListView reports rows shifted by one, which is why the data
					// below is read at position minus 1. With 20 questions, rows 1 to 20 map to
					// indices 0 to 19, and the footer at 21 is greater than 20 and starts "more".
					if(iQueListType==2 && position>ParseQueAns.listRandQuestion.size()) //点击到了更多选项
					{
						//点击后更多选项
	        			if(!isQueUpdating)
	        			{
	        				// Set here rather than left to the thread, so a second tap before the
	        				// thread starts cannot start another request.
	        				isQueUpdating=true;
	        				progGetMore.setVisibility(View.VISIBLE);
        					// The footer spinner state is set to 1 before its thread starts;
        					// ThreadUpdateQuestion later sets it to 0 to stop it.
        					iGetMoreProcessState=1;
        					new Thread(new ThreadGetMoreProcess()).start();
        					isGetMoreQue=true;
	        				iQueNetCmdType=12;
	        				new Thread(new ThreadUpdateQuestion()).start(); 
	        			}
					}
					else
					{
						Intent answerIntent=new Intent(); 
						Bundle bundle = new Bundle();
						bundle.putString("que_list_type",iQueListType+"");//数据类型,我的精灵: 1，随便看看：2,我回复数: 3，本地数据: 4,热门数据: 5
						// Position minus 1 undoes the header offset, so the row tapped at position
						// 1 is question index 0.
						bundle.putString("que_list_idx", (position-1)+"");//数据下标
						bundle.putString("que_votestat", ParseQueAns.listRandQuestion.get(position-1).get("votestat"));
						bundle.putString("que_photoname", ParseQueAns.listRandQuestion.get(position-1).get("photoname"));
						JavaUtil.que_list_type=iQueListType+"";//数据类型：1 我的精灵2 随便看看3 我回复数4 本地数据5 热门数据
						JavaUtil.que_list_idx=(position-1)+"";//数据下标
						JavaUtil.que_votestat=ParseQueAns.listRandQuestion.get(position-1).get("votestat");
						JavaUtil.que_photoname=ParseQueAns.listRandQuestion.get(position-1).get("photoname"); 
						Log.i("msg","iQueListType:"+iQueListType+":"+(position-1)+":"+ParseQueAns.listRandQuestion.get(position-1).get("votestat")+":"+ParseQueAns.listRandQuestion.get(position-1).get("photoname"));

						answerIntent.setClass(QuestionActivity.this,AnswerActivity.class);//跳到回答篇
						answerIntent.putExtras(bundle);
						answerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						QuestionActivity.this.startActivity(answerIntent);
						QuestionActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);//页面过渡效果
					}
    			 }
    		});

			//长按监听列表项
            lvRandQuestion.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

              	@Override
              	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
              		
                  	// The random list's long-press menu returns early on the footer row and uses
                  	// the same header offset as item taps.
                  	AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
                  	if(!UtilModule.isAccountLogin)
                  	{
                  		UtilModule.OpenLoginUI(QuestionActivity.this);
                  		return;
                  	}
                  	if(info.position>ParseQueAns.allList.get(iQueListType-1).size())
                  		return;//点到了更多选项
                    // Converts the adapter position to a list index by removing the header row.
                    int iItemIdx=info.position-1;
            		menu.setHeaderTitle("选择功能");
            		menu.add(0, MENU_LONGCLICK_COPY,0,"复制内容").setOnMenuItemClickListener(new OnMenuItemClickListener(){
            			@Override
            			public boolean onMenuItemClick(MenuItem item) {
                        	if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size())
                        	{
                        		String strContent=ParseQueAns.allList.get(iQueListType-1).get(iItemIdx).get("quecontent"); 
                        		ClipboardManager clip =(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        		clip.setText(strContent);// 复制
                        		if (clip.hasText())
                        		{
                        			UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"成功复制到剪贴板",Toast.LENGTH_SHORT);
                        		}
                        	}
            				return false;
            			}
            		});
            		
            		// Opens the profile screen of the question's author using the accountname
            		// field of the row.
            		menu.add(0, MENU_LONGCLICK_VIEWFILE, 0, "查看资料").setOnMenuItemClickListener(new OnMenuItemClickListener(){
                    	@Override
                    	public boolean onMenuItemClick(MenuItem item) {
                        	if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size()) 
                        	{
     							Intent userInfoIntent=new Intent();		
     							
     							Bundle bundle = new Bundle();
       	                    	bundle.putString("accountname",ParseQueAns.allList.get(iQueListType-1).get(iItemIdx).get("accountname"));
       	                    	userInfoIntent.putExtras(bundle);       	                    
     							userInfoIntent.setClass(QuestionActivity.this,AccountOtherUserActivity.class);
     							
     							QuestionActivity.this.startActivity(userInfoIntent);
								QuestionActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);		                    		
                        	}
     						return false;
                    	}});
            		
					// Reporting requires complainnum of at least 1 and refuses the user's own
					// question; it then stores the index and asks for confirmation through DelQue.
					menu.add(0, MENU_LONGCLICK_COMPLAINT, 0, "举报问题").setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (iItemIdx <= ParseQueAns.allList.get(iQueListType - 1).size()) {
								if (UtilModule.complainnum < 1) {
									UtilModule.initToast(QuestionActivity.this, R.layout.my_toast, "您的权限不够，需要5级以上，或者恶意举报次数过多", Toast.LENGTH_SHORT);
									return false;
								}
								iDelQueIdx = iItemIdx;
								// The author's accountname is compared with the logged-in account,
								// so users are sent to their own list to delete instead.
								if (UtilModule.strAccountName.equals(ParseQueAns.allList.get(iQueListType - 1).get(iItemIdx).get("accountname"))) {
									UtilModule.initToast(QuestionActivity.this, R.layout.my_toast, "不能举报自己，请到我的问题列表里面删除！", Toast.LENGTH_SHORT);
									return false;
								}
								DelQue();
							}
							return false;
						}
					});
              		}});     
		}
    	else//其它 3+
    	{  
    		// Types 3 to 6 share lvTypeQuestion and one item layout; the list view has no header,
    		// so positions are used as indices directly.
    		lvTypeQuestion.setAdapter(getQuestionAdapter(iQueType,lvTypeQuestion));
    		lvTypeQuestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			 @Override
    			 public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
    				 if(!UtilModule.isAccountLogin)
    				{
    					UtilModule.OpenLoginUI(QuestionActivity.this);
    	                return;
    				}
    				Log.v("test","MainActivity.lvTypeQuestion.setOnItemClickListener,iQueListType: "
    						+iQueListType+" position: "+position+" size: "+ParseQueAns.allList.get(iQueListType-1).size());
    				// Taps open AnswerActivity with the same bundle fields and JavaUtil values as
    				// the other lists.
    				if(position<=ParseQueAns.allList.get(iQueListType-1).size())
    				{ 
    					Intent answerIntent=new Intent(); 
    					Bundle bundle = new Bundle();
    					bundle.putString("que_list_type",iQueListType+"");
    					bundle.putString("que_list_idx", (position)+"");  
    					JavaUtil.que_list_type=iQueListType+"";
    					JavaUtil.que_list_idx=(position)+"";
    					bundle.putString("que_votestat", ParseQueAns.allList.get(iQueListType-1).get(position).get("votestat"));
    					bundle.putString("que_photoname", ParseQueAns.allList.get(iQueListType-1).get(position).get("photoname"));
    					JavaUtil.que_votestat=ParseQueAns.allList.get(iQueListType-1).get(position).get("votestat");
    					JavaUtil.que_photoname=ParseQueAns.allList.get(iQueListType-1).get(position).get("photoname"); 
    					answerIntent.setClass(QuestionActivity.this,AnswerActivity.class);//跳到回答篇
    					answerIntent.putExtras(bundle);
    					answerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    					QuestionActivity.this.startActivity(answerIntent);
			        	QuestionActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
    				}      	
    			 }
    		});
            // The long-press menu here offers copy, view profile and report, using the same checks
            // as the random list but without the header offset.
            lvTypeQuestion.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            	@Override
            	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                  	if(!UtilModule.isAccountLogin)
                  	{
                  		UtilModule.OpenLoginUI(QuestionActivity.this);
                  		return;
                  	}
                  	AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
                    final int iItemIdx=info.position;
            		menu.setHeaderTitle("选择功能");
            		menu.add(0, MENU_LONGCLICK_COPY,0,"复制内容").setOnMenuItemClickListener(new OnMenuItemClickListener(){
            			@Override
            			public boolean onMenuItemClick(MenuItem item) {
                        	if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size())
                        	{
                        		String strContent=ParseQueAns.allList.get(iQueListType-1).get(iItemIdx).get("quecontent"); 
                        		ClipboardManager clip =(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        		clip.setText(strContent);// 复制
                        		if (clip.hasText())
                        		{
                        			UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"成功复制到剪贴板",Toast.LENGTH_SHORT);
                        		}
                        	}
            				return false;
            			}
            		});
            		
            		menu.add(0, MENU_LONGCLICK_VIEWFILE, 0, "查看资料").setOnMenuItemClickListener(new OnMenuItemClickListener(){
                    	@Override
                    	public boolean onMenuItemClick(MenuItem item) {
                        	if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size()) 
                        	{
     							Intent userInfoIntent=new Intent();		
     							
     							Bundle bundle = new Bundle();
       	                    	bundle.putString("accountname",ParseQueAns.allList.get(iQueListType-1).get(iItemIdx).get("accountname"));
       	                    	userInfoIntent.putExtras(bundle);       	                    
     							userInfoIntent.setClass(QuestionActivity.this,AccountOtherUserActivity.class);
     							
     							QuestionActivity.this.startActivity(userInfoIntent);
								QuestionActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);		                    		
                        	}
     						return false;
                    	}});
            		
          			menu.add(0, MENU_LONGCLICK_COMPLAINT, 0, "举报问题").setOnMenuItemClickListener(new OnMenuItemClickListener(){
    					@Override
    					public boolean onMenuItemClick(MenuItem item) {
                        	if(iItemIdx<=ParseQueAns.allList.get(iQueListType-1).size()) 
                        	{
                        		// The same complainnum and own-question checks as on the random
                        		// list, with a different level in the refusal text.
                        		if(UtilModule.complainnum<1)
                        		{
                        			UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"您的权限不够，需要10级以上，或者恶意举报次数过多",Toast.LENGTH_SHORT);
        							return false;
                        		}
                        		iDelQueIdx=iItemIdx;
                        		if(UtilModule.strAccountName.equals(ParseQueAns.allList.get(iQueListType-1).get(iItemIdx).get("accountname")))
                        		{
                        			UtilModule.initToast(QuestionActivity.this, R.layout.my_toast, "不能举报自己，请到我的问题列表里面删除！", Toast.LENGTH_SHORT);
							return false;
                        		}
                        		DelQue();
                        	}
    						return false;
    					}});
              	}
            });
    	}
    }
    
	ArrayList<HashMap<String, Object>> listItem;
    /**
     * 获取问题列表
     * @param iMenuType  1,我问的；2,随便看看；3,我答的；4,本地；5,热门
     * @return Adapter
     */	
	public ListAdapter getQuestionAdapter(int iMenuType,ListView listview)
	{
		// Types other than 1 replace the shared listItem field, which MyQueAdapter.getView reads;
		// rebuilding any of those types therefore changes the rows that existing MyQueAdapter
		// instances show.
		if(iMenuType!=1)
		{
			listItem = new ArrayList<HashMap<String, Object>>();
		}
		Log.i("msg","getQuestionAdapter:"+iMenuType);
		SimpleAdapter adapter = null;
		if(iMenuType==1)//我的精灵
		{
			ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
			if(ParseQueAns.listUserQuestion.size()<1)
				return null;
			for(int k=0;k<ParseQueAns.listUserQuestion.size();k++)  
			{
			    HashMap<String, Object> mapItem = new HashMap<String, Object>();
			    // allowreply "0" shows the disabled icon and "-2" the alert icon, the same value
			    // ThreadDelMyQue sends when reporting; any other value shows the user's own
			    // portrait resource.
			    if(ParseQueAns.listUserQuestion.get(k).get("allowreply").equals("0"))//求助禁止回复
			    {
					mapItem.put("iv_portrait", R.drawable.icon_disable_big);
			    } 
			    else if(ParseQueAns.listUserQuestion.get(k).get("allowreply").equals("-2"))
			    {
					mapItem.put("iv_portrait", R.drawable.icon_alert);
			    }
			    else
			    {
					mapItem.put("iv_portrait", UtilModule.headPortraitId);
					Log.i("msg","iMenuType:"+k+":"+String.valueOf(ParseQueAns.listUserQuestion.get(k)));
			    }
			    
			    mapItem.put("gender", UtilModule.strUserGender); //性别
			    // Also writes a portrait value back into the shared question map under "portrait",
			    // so later readers of listUserQuestion see it.
			    ParseQueAns.listUserQuestion.get(k).put("portrait",UtilModule.getPortrait(context,UtilModule.headPortraitId,UtilModule.strUserGender)+"");//要显示的加入数据
			    mapItem.put("tv_question", ParseQueAns.listUserQuestion.get(k).get("quecontent"));
			    // For a time shaped "YYYY-MM-DD hh:mm:ss", the dashes become slashes and
			    // substring(5,16) keeps "MM/DD hh:mm"; the space then becomes a line break, so
			    // date and time stack. Shorter strings would throw here.
			    String strDateTime=ParseQueAns.listUserQuestion.get(k).get("quetime").replace("-", "/");
			    mapItem.put("tv_time", strDateTime.substring(5,16).replace(" ", "\n"));
			    mapItem.put("tv_rewardpoint", " 悬赏："+ParseQueAns.listUserQuestion.get(k).get("rewardpoint"));
			    if(ParseQueAns.listUserQuestion.get(k).get("location").length()>0)
			    	mapItem.put("tv_location", ParseQueAns.listUserQuestion.get(k).get("location"));
			    else
			    	mapItem.put("tv_location", "未知位置");
			    // Any votetype other than "0" marks a vote question: vote icon plus "投票",
			    // otherwise "回复" is appended to the state.
			    if(!ParseQueAns.listUserQuestion.get(k).get("votetype").equals("0"))//0，普通问答；其它,投票问题
			    {
				    mapItem.put("iv_quevote", R.drawable.icon_menu_vote);
				    mapItem.put("tv_questate", ParseQueAns.listUserQuestion.get(k).get("questate")+"投票"); //状态 
			    }
			    else
			    {
			    	// A single space means "no image"; both adapters compare against " " before
			    	// parsing the value as a drawable id.
			    	mapItem.put("iv_quevote", " ");
				    mapItem.put("tv_questate", ParseQueAns.listUserQuestion.get(k).get("questate")+"回复"); //状态 
			    }
			    // A photoname longer than one character counts as having a photo.
			    if(ParseQueAns.listUserQuestion.get(k).get("photoname").length()>1)
			    {
				    mapItem.put("iv_photoname", R.drawable.icon_photo_exist);
			    }
			    else
			    {
			    	mapItem.put("iv_photoname", " ");
			    }
			    // Shows the new-reply marker when ParseQueAns reports a newer reply for this
			    // question's queidx.
			    if(ParseQueAns.QueExistNewReply(ParseQueAns.listUserQuestion.get(k).get("queidx")))
			    {
					mapItem.put("iv_newtip", R.drawable.icon_new_que);
			    } 
			    else
			    {
			    	mapItem.put("iv_newtip", " ");
			    }
			     
			    mlistItem.add(mapItem);
			}
              
		    adapter=new MyAdapter(context,mlistItem,R.layout.item_question_my,  
		                 new String[] {"iv_portrait","tv_question", "tv_time","tv_rewardpoint","tv_questate","tv_location","iv_quevote","iv_photoname","iv_newtip"},  
		                 new int[] {R.id.iv_myque_portrait,R.id.tv_myque_question,R.id.tv_myque_time,R.id.tv_myque_rewardpoint,R.id.tv_myque_questate,
		        		 R.id.tv_myque_location,R.id.iv_myque_quevote,R.id.iv_myque_photo,R.id.iv_myque_newtip},listview);
		    
		}
		else if(iMenuType==2)  
		{
			if(ParseQueAns.listRandQuestion.size()<1)
				return null; 
			for(int k=0;k<ParseQueAns.listRandQuestion.size();k++)  
			{
				HashMap<String, Object> mapItem = new HashMap<String, Object>();
				// The portrait string is stored unchanged; the adapter decides whether it is a
				// resource id, a built-in portrait name or a custom image.
				String portrait=ParseQueAns.listRandQuestion.get(k).get("portrait");
				// Gender "2" shows the female icon; any other value, including missing text, shows
				// the male icon.
				if(ParseQueAns.listRandQuestion.get(k).get("gender").equals("2"))
				{
					mapItem.put("iv_portrait", portrait);
					mapItem.put("iv_gender", R.drawable.icon_gender_female);
				} 
				else
				{
					mapItem.put("iv_portrait", portrait);
					mapItem.put("iv_gender", R.drawable.icon_gender_male);
				}
				mapItem.put("gender", ParseQueAns.listRandQuestion.get(k).get("gender")); //性别
				mapItem.put("tv_level", ParseQueAns.listRandQuestion.get(k).get("level")+"级");  //等级
				mapItem.put("tv_question", ParseQueAns.listRandQuestion.get(k).get("quecontent"));
				// Same time trimming as for type 1, but the space is kept, so month/day and time
				// stay on one line.
				mapItem.put("tv_time", ParseQueAns.listRandQuestion.get(k).get("quetime").substring(5,16).replace("-", "/"));
				mapItem.put("tv_rewardpoint", " 悬赏："+ParseQueAns.listRandQuestion.get(k).get("rewardpoint"));
				if(ParseQueAns.listRandQuestion.get(k).get("location").length()>0)
					mapItem.put("tv_location", ParseQueAns.listRandQuestion.get(k).get("location")); 
				else
					mapItem.put("tv_location", "未知位置"); 
				if(!ParseQueAns.listRandQuestion.get(k).get("votetype").equals("0"))//0，普通问答；其它,投票问题
				{
					mapItem.put("iv_quevote", R.drawable.icon_menu_vote);
					mapItem.put("tv_questate", ParseQueAns.listRandQuestion.get(k).get("questate")+"投票"); //状态
				}
				else
				{
					mapItem.put("iv_quevote", " ");
					// The state text is run through Html.fromHtml before being stored, unlike the
					// vote case above.
					mapItem.put("tv_questate", Html.fromHtml(ParseQueAns.listRandQuestion.get(k).get("questate")+"回复")); //状态
				} 
				
			    if(ParseQueAns.listRandQuestion.get(k).get("photoname").length()>1)
			    {
				    mapItem.put("iv_photoname", R.drawable.icon_photo_exist);
			    }
			    else
			    {
			    	mapItem.put("iv_photoname", " ");
			    }
				mapItem.put("iv_newtip", " ");
				// The nickname is shown when longer than one character; otherwise the account name
				// is used.
				String strTemp=ParseQueAns.listRandQuestion.get(k).get("nickname");
				if(strTemp.length()>1)
					mapItem.put("tv_accountname", strTemp);
				else
					mapItem.put("tv_accountname",ParseQueAns.listRandQuestion.get(k).get("accountname"));
				listItem.add(mapItem);   
			}

			adapter = new MyQueAdapter(context,listItem,R.layout.item_question_rand,
	                new String[] {"iv_portrait","tv_level","tv_question","tv_time","tv_rewardpoint","tv_questate","tv_location","iv_quevote","iv_photoname","iv_newtip","tv_accountname","iv_gender"},
	                new int[]{R.id.iv_randque_portrait,R.id.tv_randque_userlevel,R.id.tv_randque_question,R.id.tv_randque_time,R.id.tv_randque_rewardpoint,R.id.tv_randque_questate,R.id.tv_randque_location,R.id.iv_randque_quevote,R.id.iv_randque_photo,R.id.iv_randque_newtip,R.id.tv_randque_nickname},listview);

		}
		else
		{
			// Only types 3 to 6 fill rows; any other type leaves listItem empty, giving an adapter
			// with no rows.
			if(iMenuType<7 && iMenuType>2)//iMenuType是3,4,5,6
			{
				if(ParseQueAns.allList.get(iMenuType-1).size()<1)
					return null; 
				for(int k=0;k<ParseQueAns.allList.get(iMenuType-1).size();k++)  
				{
					HashMap<String, Object> mapItem = new HashMap<String, Object>();
					String portrait=ParseQueAns.allList.get(iMenuType-1).get(k).get("portrait");
					if(ParseQueAns.allList.get(iMenuType-1).get(k).get("gender").equals("2"))
					{
						mapItem.put("iv_portrait", portrait);
						mapItem.put("iv_gender", R.drawable.icon_gender_female);
					} 
					else
					{
						mapItem.put("iv_portrait", portrait);
						mapItem.put("iv_gender", R.drawable.icon_gender_male);
					}
					mapItem.put("gender", ParseQueAns.allList.get(iMenuType-1).get(k).get("gender")); //性别
					mapItem.put("tv_level", ParseQueAns.allList.get(iMenuType-1).get(k).get("level")+"级");  //等级
					mapItem.put("tv_question", ParseQueAns.allList.get(iMenuType-1).get(k).get("quecontent"));
					mapItem.put("tv_time", ParseQueAns.allList.get(iMenuType-1).get(k).get("quetime").substring(5,16).replace("-", "/"));
					mapItem.put("tv_rewardpoint", " 悬赏："+ParseQueAns.allList.get(iMenuType-1).get(k).get("rewardpoint"));
	   				if(ParseQueAns.allList.get(iMenuType-1).get(k).get("location").length()>0)
						mapItem.put("tv_location", ParseQueAns.allList.get(iMenuType-1).get(k).get("location")); 
					else 
						mapItem.put("tv_location", "未知位置"); 
					if(!ParseQueAns.allList.get(iMenuType-1).get(k).get("votetype").equals("0"))//0，普通问答；其它,投票问题
					{
						mapItem.put("iv_quevote", R.drawable.icon_menu_vote);
						mapItem.put("tv_questate", ParseQueAns.allList.get(iMenuType-1).get(k).get("questate")+"投票"); //状态
					}
					else
					{
						mapItem.put("iv_quevote", " ");
						mapItem.put("tv_questate", Html.fromHtml(ParseQueAns.allList.get(iMenuType-1).get(k).get("questate")+"回复")); //状态
					} 
					
				    if(ParseQueAns.allList.get(iMenuType-1).get(k).get("photoname").length()>1)
				    {
					    mapItem.put("iv_photoname", R.drawable.icon_photo_exist);
				    }
				    else
				    {
				    	mapItem.put("iv_photoname", " ");
				    }
					mapItem.put("iv_newtip", " ");
					String strTemp=ParseQueAns.allList.get(iMenuType-1).get(k).get("nickname");
					if(strTemp.length()>1)
						mapItem.put("tv_accountname", strTemp);
					else
						mapItem.put("tv_accountname",ParseQueAns.allList.get(iMenuType-1).get(k).get("accountname")); 
					 
					listItem.add(mapItem); 
				} 
			}
			adapter = new MyQueAdapter(context,listItem,R.layout.item_question_rand,
	                new String[] {"iv_portrait","tv_level","tv_question","tv_time","tv_rewardpoint","tv_questate","tv_location","iv_quevote","iv_photoname","iv_newtip","tv_accountname","iv_gender"},
	                new int[]{R.id.iv_randque_portrait,R.id.tv_randque_userlevel,R.id.tv_randque_question,R.id.tv_randque_time,R.id.tv_randque_rewardpoint,R.id.tv_randque_questate,R.id.tv_randque_location,R.id.iv_randque_quevote,R.id.iv_randque_photo,R.id.iv_randque_newtip,R.id.tv_randque_nickname},listview);
		}
		
		return adapter;
	}
	
	/**
	 * 点击确定删除我的求助
	 * 需要提示框
	 */
	public void DelMyQue()
	{
		new AlertDialog.Builder(this).setTitle("删除我的求助").setIcon(R.drawable.icon_alert).setMessage("删除求助后，将不可恢复，是否继续删除？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(loadDialog==null || !loadDialog.isShowing())
				{
					createDialog();
					new Thread(new ThreadDelMyQue()).start();
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				iDelQueIdx=0;
			}
		}).show();
	}
	
	/**
	 * Confirmation for reporting, using the same worker thread; ThreadDelMyQue picks "complain"
	 * rather than delete because the current list type is not 1.
	 */
	public void DelQue()
	{
		new AlertDialog.Builder(this).setTitle("确定要举报").setIcon(R.drawable.icon_alert).setMessage("举报后该问题将下线，如果举报错误，你将被扣分，超过3次，将失去举报资格").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(loadDialog==null || !loadDialog.isShowing())
				{
					createDialog();
					new Thread(new ThreadDelMyQue()).start();
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				iDelQueIdx=0;
			}
		}).show();
	}
	
	/*============================================================================*/
	/**
     * 弹出窗口代码
     */
	public ArrayList<HashMap<String, String>> CreateData()
	{
		String[] strTitleName=new String[]{"随便看看","我问的","我答的","本地","热门","春节"};
		for(int k=0;k<strTitleName.length;k++)  
		{
		    HashMap<String, String> mapItem = new HashMap<String, String>();
		    mapItem.put("content", strTitleName[k]);
		    listitemPopwindow.add(mapItem);
		}

		return listitemPopwindow;
	}
	
	/**
	 * isOpenPop is also set false by the popup's dismiss listener, so a popup closed by other
	 * means still opens on the next tap.
	 */
	public void changePopState(View view){ 
		isOpenPop=!isOpenPop;
		if(isOpenPop){
			initPopupWindow(view);
		}else{
			if(popupWindow!=null)	{
				popupWindow.dismiss();
			}
		}
	}
	/**
	 * 初始化菜单选项栏
	 * @param parent 需要弹出菜单项的父view
	 */
	private void initPopupWindow(View parent) {
		if(popupWindow==null)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View view=inflater.inflate(R.layout.popwindow, null);
			// Width is two thirds of the screen and height half; for a 720 by 1280 screen that
			// gives 480 by 640.
			int x=UtilModule.screenWidth*2/3;
			int y=UtilModule.screenHeight/2;
			popupWindow = new PopupWindow(view,x,y);
			listPopwindow = (ListView) view.findViewById(R.id.lv_pop);
			SimpleAdapter adapter = new SimpleAdapter(this, CreateData(), R.layout.popupwindow_listview_item, new String[] { "content" }, new int[] { R.id.tv_content });
			listPopwindow.setAdapter(adapter);
			listPopwindow.setItemsCanFocus(false);
			listPopwindow.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listPopwindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long arg3) {
					// A choice redraws the title and switches lists through ChangeQuestionList,
					// which may start a fetch.
					if(position==0)
						iQueListType=2;
					else if(position==1)
						iQueListType=1;
					else
						iQueListType=position+1;
					showTitleText();
					ChangeQuestionList(iQueListType);
				      
					if (popupWindow != null) {
							popupWindow.dismiss();
					}
				}
			});
		}
		
		// A transparent background drawable is set before showing; setFocusable(true) gives the
		// popup key and touch focus while it is open.
		popupWindow.setBackgroundDrawable(new ColorDrawable(00)); 
	    popupWindow.setFocusable(true);
	    popupWindow.setOutsideTouchable(false); 
	    // 动画效果
	    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		
		// 标题栏添加上下箭头
		Drawable dwUP = context.getResources().getDrawable(R.drawable.grouplist_title_arrow_up);
		dwUP.setBounds(0, 0, dwUP.getIntrinsicWidth(), dwUP.getIntrinsicHeight());
		final Drawable dwDown = context.getResources().getDrawable(R.drawable.grouplist_title_arrow_down);
		// The down arrow gets the up arrow's bounds so the title text does not shift when the
		// arrow flips.
		dwDown.setBounds(0, 0, dwUP.getIntrinsicWidth(), dwUP.getIntrinsicHeight());
		tv_title_bar.setCompoundDrawables(null, null, dwUP, null);
        
		 // 窗口关闭时恢复状态
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
            @Override
            public void onDismiss() { 
            	isOpenPop=false;
                //设置箭头向下
        		tv_title_bar.setCompoundDrawables(null, null, dwDown, null);
            }
        });
        popupWindow.update();
        // Shown as a drop-down under the title bar, moved up by 10 pixels.
        popupWindow.showAsDropDown(relTitlebar,0,-10);
	}
	
	/*============================================================================================*/
	
	class MyAdapter extends SimpleAdapter{	
		ListView listview;
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    HashMap<String, Object> mapItem;
	    ArrayList<HashMap<String, Object>> mlistItem;
	    public MyAdapter(Context context,
	          ArrayList<HashMap<String, Object>> listItem,int resource, String[] from,
				int[] to,ListView listview) {
	        super(context,listItem,resource, from,to);
	        this.listview=listview;
	        mlistItem=listItem;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          try
          {
        	MyViewHolder myViewHolder;
        	// A new row is inflated and its views cached in a holder only when no recycled view is
        	// given; recycled rows reuse the holder stored in their tag.
        	if (convertView == null)
        	{
            	convertView=inflater.inflate(R.layout.item_question_my, null);
            	myViewHolder=new MyViewHolder(); 
            	myViewHolder.iv_myque_portrait=(ImageView) convertView.findViewById(R.id.iv_myque_portrait);
            	myViewHolder.tv_myque_time=(TextView) convertView.findViewById(R.id.tv_myque_time);
            	myViewHolder.tv_myque_question=(TextView) convertView.findViewById(R.id.tv_myque_question);
            	myViewHolder.iv_myque_quevote=(ImageView) convertView.findViewById(R.id.iv_myque_quevote);
            	myViewHolder.iv_myque_photo=(ImageView) convertView.findViewById(R.id.iv_myque_photo);
            	myViewHolder.tv_myque_location=(TextView) convertView.findViewById(R.id.tv_myque_location);
            	myViewHolder.tv_myque_rewardpoint=(TextView) convertView.findViewById(R.id.tv_myque_rewardpoint);
            	myViewHolder.tv_myque_questate=(TextView) convertView.findViewById(R.id.tv_myque_questate); 
            	myViewHolder.iv_myque_newtip=(ImageView) convertView.findViewById(R.id.iv_myque_newtip);
            	
            	convertView.setTag(myViewHolder);
        	}
        	else
        	{
        		myViewHolder=(MyViewHolder) convertView.getTag();
        	}
            
            
            mapItem = mlistItem.get(position);
            int imgSrcId=-1;
            // Portrait rules: under 5 characters uses the default for the gender, an integer
            // string is a drawable id, text containing "portrait" is a built-in portrait resolved
            // by getPortrait, and anything else is a custom image loaded asynchronously.
            String portrait=mapItem.get("iv_portrait").toString();
            Log.i("msg","MyAdapter:111:"+position+":"+mapItem.get("iv_portrait").toString()+":"+mapItem.get("gender").toString());
            if(portrait.length()<5)
            {
            	imgSrcId=UtilModule.getPortrait(context,null, mapItem.get("gender").toString());
            	myViewHolder.iv_myque_portrait.setImageResource(imgSrcId); 
            }
            else if(UtilModule.isInteger(portrait)==true)
            {
            	imgSrcId=Integer.parseInt(portrait);
            	myViewHolder.iv_myque_portrait.setImageResource(imgSrcId); 
            }
            else if(portrait.indexOf("portrait")>-1)
            {
            	imgSrcId=UtilModule.getPortrait(context,portrait, mapItem.get("gender").toString());
            	myViewHolder.iv_myque_portrait.setImageResource(imgSrcId);
            }
            else //自定义头像
            {
            	Log.i("msg","自定义头像:"+portrait);
                String imageName = portrait;
                ImageView imageView = myViewHolder.iv_myque_portrait;
                // The tag is the image name plus "_" plus position; the callback finds the view by
                // this tag, so a row recycled for another position no longer matches and the late
                // bitmap is skipped.
                imageView.setTag(imageName+"_"+position);
                
            	//设置默认头像进入异步加载下载图像
            	if(mapItem.get("gender").toString().equals("1"))
            		imageView.setImageResource(R.drawable.portrait_sys_1);
            	else
            		imageView.setImageResource(R.drawable.portrait_sys_2);
                
                Bitmap cachedImage = mImageAsynLoader.loadDrawable( 
                		imageName+"_"+position, new AsynImageLoader.ImageCallback() {
                	@Override
                	public void imageLoaded(Bitmap imageDrawable, String imageName) {
              			ImageView imageViewByTag = (ImageView) listview
          						.findViewWithTag(imageName);
                 		Log.i("msg","imageName:"+imageName+":"+imageDrawable);
                 		if (imageViewByTag != null) { 
                    		imageViewByTag.setImageBitmap(imageDrawable); 
                		}
                	}
                });
            	Log.i("msg","cachedImage:"+cachedImage); 
                // A non-null return is applied at once; otherwise the placeholder stays until the
                // callback sets the bitmap.
                if (cachedImage != null) {
                    imageView.setImageBitmap(cachedImage);
                }
            }

            myViewHolder.tv_myque_time.setText(mapItem.get("tv_time").toString());
            myViewHolder.tv_myque_question.setText(mapItem.get("tv_question").toString());
            myViewHolder.tv_myque_questate.setText(mapItem.get("tv_questate").toString());
            myViewHolder.tv_myque_location.setText(mapItem.get("tv_location").toString());
            
            Log.i("msg","iv_quevote:"+mapItem.get("iv_quevote"));
            // Icon cells hold either " " or a drawable id; " " clears the image so a recycled row
            // does not keep an old icon.
            if(!mapItem.get("iv_quevote").equals(" "))
            {
            	myViewHolder.iv_myque_quevote.setImageResource(Integer.parseInt(mapItem.get("iv_quevote").toString()));
            }
            else
            	myViewHolder.iv_myque_quevote.setImageDrawable(null); 
            if(!mapItem.get("iv_photoname").equals(" "))
            {
            	myViewHolder.iv_myque_photo.setImageResource(Integer.parseInt(mapItem.get("iv_photoname").toString()));
            }
            else
            	myViewHolder.iv_myque_photo.setImageDrawable(null);
            if(!mapItem.get("iv_newtip").equals(" "))
            {
            	myViewHolder.iv_myque_newtip.setImageResource(Integer.parseInt(mapItem.get("iv_newtip").toString()));
            }
            else
            	myViewHolder.iv_myque_newtip.setImageDrawable(null);
            
      		Log.i("msg","iv_quevote:"+mapItem.get("iv_newtip"));
            
            // Theme 0 uses dark question text, every other theme a light blue.
            if(MainActivity.iThemeType==0)
            {  
        		myViewHolder.tv_myque_question.setTextColor(0xff454545);  
          	} 
          	else 
          	{
          		myViewHolder.tv_myque_question.setTextColor(0xffb3cbe5);  
          	}
          	
          	Log.i("msg","iThemeType:"+MainActivity.iThemeType);
          }
          catch(Exception e)
          {
          	// Any binding error is printed and the row is still returned, possibly only partly
          	// filled.
          	e.printStackTrace();
          }
            
            return convertView;
        }
	}	
		
	/**
	 * 随便看看等问题列表
	 */
	class MyQueAdapter extends SimpleAdapter{	
		ListView listview;
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    HashMap<String, Object> mapItem;
	    public MyQueAdapter(Context context, ArrayList<HashMap<String, Object>> listItem,int resource, String[] from,int[] to,ListView listview) {
	        super(context,listItem,resource, from,to); 
	        this.listview=listview;
	        
	    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) { 
		  try
		  {
			ViewHolder viewHolder;//声明ViewHolder
			if (convertView == null)//第一次打开时创建convertView
			{
				convertView=inflater.inflate(R.layout.item_question_rand, null);
				
				viewHolder=new ViewHolder();
		    	viewHolder.iv_randque_portrait=(ImageView) convertView.findViewById(R.id.iv_randque_portrait);
		    	viewHolder.tvUserLevel=(TextView) convertView.findViewById(R.id.tv_randque_userlevel);
		    	viewHolder.tv_randque_question=(TextView) convertView.findViewById(R.id.tv_randque_question);
		    	viewHolder.tv_randque_time=(TextView) convertView.findViewById(R.id.tv_randque_time);
		    	viewHolder.tv_randque_rewardpoint=(TextView) convertView.findViewById(R.id.tv_randque_rewardpoint);
		    	viewHolder.tv_randque_questate=(TextView) convertView.findViewById(R.id.tv_randque_questate);
		    	viewHolder.tv_randque_location=(TextView) convertView.findViewById(R.id.tv_randque_location);
		    	viewHolder.iv_randque_quevote=(ImageView) convertView.findViewById(R.id.iv_randque_quevote);
		    	viewHolder.iv_randque_photo=(ImageView) convertView.findViewById(R.id.iv_randque_photo);
		    	viewHolder.iv_randque_newtip=(ImageView) convertView.findViewById(R.id.iv_randque_newtip);
		    	viewHolder.tvNickName=(TextView) convertView.findViewById(R.id.tv_randque_nickname);
		    	
		    	convertView.setTag(viewHolder);
			}else
			{
				viewHolder=(ViewHolder) convertView.getTag();
			}
					
			// position is an adapter index with no header offset, so it matches the index in
			// listItem directly.
			mapItem = listItem.get(position); 
      		Log.i("msg","mainposition:"+position+":"+mapItem);  
    		int imgSrcId=-1;
            String portrait=mapItem.get("iv_portrait").toString();
            if(portrait.length()<5)
            {
            	imgSrcId=UtilModule.getPortrait(context,null, mapItem.get("gender").toString());
            	viewHolder.iv_randque_portrait.setImageResource(imgSrcId); 
            }
            else if(UtilModule.isInteger(portrait)==true)
            {
            	imgSrcId=Integer.parseInt(mapItem.get("iv_portrait").toString());
            	viewHolder.iv_randque_portrait.setImageResource(imgSrcId); 
            }
            else if(portrait.indexOf("portrait")>-1)
            {
            	Log.i("msg","MyQueAdapter:portrait:"+portrait);
            	imgSrcId=UtilModule.getPortrait(context,portrait, mapItem.get("gender").toString());
            	viewHolder.iv_randque_portrait.setImageResource(imgSrcId);
            }
            else //自定义头像
            {
                String imageName = portrait;
                ImageView imageView = viewHolder.iv_randque_portrait;
                imageView.setTag(imageName+"_"+position);
                
            	//设置默认头像进入异步加载下载图像
            	if(mapItem.get("gender").toString().equals("1"))
            		imageView.setImageResource(R.drawable.portrait_sys_1);
            	else
            		imageView.setImageResource(R.drawable.portrait_sys_2);
                
                Bitmap cachedImage = mImageAsynLoader.loadDrawable( 
                		imageName+"_"+position, new AsynImageLoader.ImageCallback() {
                	@Override
                	public void imageLoaded(Bitmap imageDrawable, String imageName) {
              			ImageView imageViewByTag = (ImageView) listview
          						.findViewWithTag(imageName);
                 		if (imageViewByTag != null) { 
                    		imageViewByTag.setImageBitmap(imageDrawable); 
                		}
                	}
                });
                if (cachedImage != null) {
                    imageView.setImageBitmap(cachedImage);
                }
            }
				
            viewHolder.tvUserLevel.setText(mapItem.get("tv_level").toString());
            viewHolder.tv_randque_question.setText(mapItem.get("tv_question").toString());
            viewHolder.tv_randque_time.setText(mapItem.get("tv_time").toString());
            viewHolder.tv_randque_rewardpoint.setText(mapItem.get("tv_rewardpoint").toString());
            viewHolder.tv_randque_questate.setText(mapItem.get("tv_questate").toString());
            viewHolder.tv_randque_location.setText(mapItem.get("tv_location").toString());
            // The icon cells are null-checked before use, then " " clears the image and any other
            // value is parsed as a drawable id.
            if(mapItem.get("iv_quevote")!=null && !mapItem.get("iv_quevote").equals(" "))
            {
            	viewHolder.iv_randque_quevote.setImageResource(Integer.parseInt(mapItem.get("iv_quevote").toString()));
            }
            else
            	viewHolder.iv_randque_quevote.setImageDrawable(null); 
            if(mapItem.get("iv_photoname")!=null && !mapItem.get("iv_photoname").equals(" "))
            {
            	viewHolder.iv_randque_photo.setImageResource(Integer.parseInt(mapItem.get("iv_photoname").toString()));
            }
            else
            	viewHolder.iv_randque_photo.setImageDrawable(null);
            if(mapItem.get("iv_newtip")!=null && !mapItem.get("iv_newtip").equals(" "))
            { 
            	// The new-tip view is made visible only when a marker exists; the rows built in
            	// getQuestionAdapter always store " " here.
            	viewHolder.iv_randque_newtip.setVisibility(View.VISIBLE);
            	viewHolder.iv_randque_newtip.setImageResource(Integer.parseInt(mapItem.get("iv_newtip").toString()));
            }
            else
            	viewHolder.iv_randque_newtip.setImageDrawable(null);
            
            viewHolder.tvNickName.setText(mapItem.get("tv_accountname").toString());
            // Fake bold is set on the paint object each bind, so recycled rows keep it too.
            viewHolder.tvNickName.getPaint().setFakeBoldText(true);//粗体
            
            if(MainActivity.iThemeType==0)
            {
            	viewHolder.tvNickName.setTextColor(0xff454545);  
            	viewHolder.tv_randque_question.setTextColor(0xff454545);  
          	} 
          	else 
          	{
            	viewHolder.tvNickName.setTextColor(0xff7a8d9f);  
          		viewHolder.tv_randque_question.setTextColor(0xffb3cbe5);  
          	}


            // A final copy of the position is needed by the portrait click listener below.
            final int idx=position;
            viewHolder.iv_randque_portrait.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {

	            	// Tapping the portrait opens the author's profile from allList at the current
	            	// type; adapter positions need no header correction.
	            	if(idx<=ParseQueAns.allList.get(iQueListType-1).size()) 
	            	{
						Intent userInfoIntent=new Intent();		
						
						Bundle bundle = new Bundle();
    	            	bundle.putString("accountname",ParseQueAns.allList.get(iQueListType-1).get(idx).get("accountname"));
    	            	userInfoIntent.putExtras(bundle);       	                    
						userInfoIntent.setClass(QuestionActivity.this,AccountOtherUserActivity.class);
						
						QuestionActivity.this.startActivity(userInfoIntent);	
						QuestionActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	            	}
				}
			});
			// For list types other than 1, the level text is blue when the row's gender is "1" and
			// dark red otherwise.
			if((iQueListType-1)!=0)
			{
				if(ParseQueAns.allList.get(iQueListType-1).get(position).get("gender").equals("1"))
		          	viewHolder.tvUserLevel.setTextColor(0xff0861ad);
				else
		          	viewHolder.tvUserLevel.setTextColor(0xff7e0100);
			}
		  }
		  catch(Exception e)
		  {
		  	e.printStackTrace();
		  }
            
			return convertView;
		}
       
	}
	
	
	//静态类界面元素,优化listView
    static  class ViewHolder{
		ImageView iv_randque_portrait;
		TextView tvUserLevel;
		TextView tvNickName;
    	TextView tv_randque_question;
    	TextView tv_randque_time;
    	TextView tv_randque_rewardpoint;
    	TextView tv_randque_questate;
    	TextView tv_randque_location;
    	ImageView iv_randque_quevote;
    	ImageView iv_randque_photo;
    	ImageView iv_randque_newtip;
        }
	/**
	 * 我的问题列表项界面元素
	 */
    static  class MyViewHolder{
    	ImageView iv_myque_portrait;
    	TextView tv_myque_time;
    	TextView tv_myque_question;
    	ImageView iv_myque_quevote;
    	ImageView iv_myque_photo;
    	TextView tv_myque_location;
    	TextView tv_myque_rewardpoint;
    	TextView tv_myque_questate;
    	ImageView iv_myque_newtip;
    }	
	/**
	 * 删除我的问题或举报问题
	 */
	class ThreadDelMyQue extends Thread{
		@Override
		public void run(){
			try{
				Log.e("test","ThreadDelMyQue:"+iDelQueIdx);
				// The question id and time are read from the cached row before the request,
				// because the row may be removed afterwards.
				String strQueIdx=ParseQueAns.allList.get(iQueListType-1).get(iDelQueIdx).get("queidx");
				String strQueTime=ParseQueAns.allList.get(iQueListType-1).get(iDelQueIdx).get("quetime");
				String strNetCmd;
				if(iQueListType==1)
				{
					strNetCmd = "[action=replystate]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]"+
							"[queidx="+strQueIdx+"]"+"[allowreply=-1]"+"[quetime="+strQueTime+"]";//-1,问题删除状态
				}
				else
				{
					strNetCmd = "[action=complain]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]"+
							"[queidx="+strQueIdx+"]"+"[allowreply=-2]"+"[quetime="+strQueTime+"]";
				}
				
				//连接网络获取数据
				DataProcess dtProcess=new DataProcess();
				// A reply shorter than 4 characters is treated as a network failure and retried
				// once.
				String strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				if(strTemp.length()<4)
					strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				
				if(loadDialog!=null)
					loadDialog.dismiss();
					
				if(strTemp.length()>3)
				{
					Log.e("test","QuestionActivity.ThreadDelMyQue,strTemp: "+strTemp);
					Log.e("test","QuestionActivity.ThreadDelMyQue,iQueListType:"+(iQueListType-1)+" |问题内容："+(ParseQueAns.allList.get(iQueListType-1).get(iDelQueIdx).get("quecontent")));
					if(strTemp.equals("<cd.state>0</cd.state>"))
					{
						// The row is removed before the message is sent, so the handler redraws
						// the list without it.
						ParseQueAns.allList.get(iQueListType-1).remove(iDelQueIdx);
					}
					Message msg=new Message();
					msg.what=strTemp.equals("<cd.state>0</cd.state>")?DEL_MYQUE_OK:UPDATEINFO_EXCEPTION;//服务器拒绝时不提示成功
					askHandler.sendMessage(msg);					
				}
				else
				{
					Message msg=new Message();
					msg.what=NETWORK_FAILED;
					askHandler.sendMessage(msg);
				}

				// The pause lets askHandler's DEL_MYQUE_OK case, which reads iDelQueIdx to scroll,
				// usually run before the index is reset to 0.
				Thread.sleep(500);
				iDelQueIdx=0;
			}
			catch(Exception e)
			{
				if(loadDialog!=null)
					loadDialog.dismiss();
				iDelQueIdx=0;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 动态显示刷新数据过程中的状态信息
	 */
	class ThreadReloadQue extends Thread{
		@Override
		public void run(){
			while(iQueThreadState>0)
			{
				try {
					Thread.sleep(150);
					
					if(iQueThreadState>=1)
					{
						if(iQueThreadState>6)
							iQueThreadState=1;
						Message msg=new Message();
						msg.what=RELOAD_UPDATE;
						askHandler.sendMessage(msg);
					}
					else
						break;
					
					Thread.sleep(150);
					
					// Checking and incrementing under the activity lock stops this thread from
					// overwriting a 0 written by the fetch thread between the check and the
					// increment.
					synchronized(QuestionActivity.this)//检查与递增一步完成，不覆盖联网线程的清零
					{
						if(iQueThreadState>=1)
						{
							iQueThreadState++;
							if(iQueThreadState>6)
								iQueThreadState=1;
						}
						else
							break;
					}
				} catch (Exception e) {
					// Any error zeroes the state so the loop ends and RELOAD_END is still posted.
					iQueThreadState=0;
					e.printStackTrace();
				}
			}
			 
			Message msg=new Message();
			msg.what=RELOAD_END;
			askHandler.sendMessage(msg);
		}
	}
	/**
	 * Same stepping loop for the "more" footer spinner; only the final GETMORE_RELOAD_END message
	 * is handled, which hides the footer progress bar.
	 */
	class ThreadGetMoreProcess extends Thread{
		@Override
		public void run(){
			
			while(iGetMoreProcessState>0)
			{
				try {
					Thread.sleep(150);
					
					if(iGetMoreProcessState>=1)
					{
						if(iGetMoreProcessState>6)
							iGetMoreProcessState=1;
						Message msg=new Message();
						msg.what=GETMORE_RELOAD_UPDATE;
						askHandler.sendMessage(msg);
					}
					else
						break;
					
					Thread.sleep(150);
					
					synchronized(QuestionActivity.this)//检查与递增一步完成，不覆盖联网线程的清零
					{
						if(iGetMoreProcessState>=1)
						{
							iGetMoreProcessState++;
							if(iGetMoreProcessState>6)
								iGetMoreProcessState=1;
						}
						else
							break;
					}
				} catch (Exception e) {
					iGetMoreProcessState=0;
					e.printStackTrace();
				}
			}
			 
			Message msg=new Message();
			msg.what=GETMORE_RELOAD_END;
			askHandler.sendMessage(msg);
		}
	}
	
    /**
     * Polls the server every 3 seconds for the user's own questions until the list is non-empty or
     * the reply contains state 3, then does the same for answered questions. Both loops also end
     * once isStartUpdtMyQue is false, and the thread sets it false on exit.
     */
    class ThreadUpdateMyQuestion extends Thread{
		@Override
		public void run(){
			while(true && isStartUpdtMyQue)
			{
				try{
					//连接网络获取数据
					DataProcess dtProcess=new DataProcess();
					String strNetCmd = "[action=selmyque]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
					String strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
					if(strTemp.length()<4)
						strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
					
					Log.v("questionAC.ThreadUpdateMyQuestion","strTemp: "+(strTemp));
						
					if(strTemp.length()>3)
					{
						ParseQueAns.ParseQuestionList(strTemp, 1,false);
					}
					
					// State 3 in the reply ends polling even when the list is still empty.
					if(ParseQueAns.listUserQuestion.size()>0 || strTemp.indexOf("<cd.state>3</cd.state>")>=0)
						break;
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			while(true && isStartUpdtMyQue)
			{
				try{
					//连接网络获取数据
					DataProcess dtProcess=new DataProcess();
					String strNetCmd = "[action=selmyansque]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
					String strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
					if(strTemp.length()<4)
						strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
					
					Log.v("ThreadUpdateMyAnsQuestion","strTemp: "+(strTemp));
						
					if(strTemp.length()>3)
					{  
						ParseQueAns.ParseQuestionList(strTemp, 3,false);
					}
					
					if(ParseQueAns.listMyAnsQuestion.size()>0 || strTemp.indexOf("<cd.state>3</cd.state>")>=0)
						break;
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			} 
			 
			isStartUpdtMyQue=false;
		}
    } 
    /**
     * 联网刷新问题列表
     */
    class ThreadUpdateQuestion extends Thread{
		@Override
		public void run(){
			try{
				isQueUpdating=true;
				//连接网络获取数据
				DataProcess dtProcess=new DataProcess();
				String strNetCmd="";
				if(iQueNetCmdType==11)
				{
					strNetCmd = "[action=selmyque]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
				}
				else if(iQueNetCmdType==12)
				{
					strNetCmd = "[action=selrandque]";
					// For "more", the last cached question id is sent as lastqueid and the current
					// size is saved; for example, with 20 rows the id of row 19 is sent and
					// iLastRandQueNum becomes 20.
					if(isGetMoreQue)
					{
						int iRandQueNum=ParseQueAns.listRandQuestion.size();
						if(iRandQueNum>0)
						{
							String strLastQueId=ParseQueAns.listRandQuestion.get(iRandQueNum-1).get("queidx");
							strNetCmd=strNetCmd+"[lastqueid="+strLastQueId+"]"; 
							iLastRandQueNum=ParseQueAns.listRandQuestion.size();
						}
					}
				}
				else if(iQueNetCmdType==13)
				{
					strNetCmd = "[action=selmyansque]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
				}
				else if(iQueNetCmdType==14)
				{
					// The local list uses the city stored in the local database and falls back to
					// a fixed city name when it is empty or missing.
					Database db=new Database(context);
					String strCity=db.sqlRead("cduserinfo", "city");//用户登录成功后，个人信息
					db.dbClose();
			        if(strCity==null || strCity.length()==0)
			        	strCity="北京";
					strNetCmd = "[action=sellocalque]"+"[location="+strCity+"]";//选择本地数据
				}
				else if(iQueNetCmdType==15)
				{
					strNetCmd = "[action=selhotque]";//选择所有热门数据
				}
				else if(iQueNetCmdType==16)
				{
					strNetCmd = "[action=selchunjieque]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
				}
				
				// As with delete, a reply under 4 characters is retried once before being treated
				// as a network failure.
				String strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				if(strTemp.length()<4)
					strTemp=dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				
				Log.v("test","ThreadUpdateQuestion.strTemp : "+strTemp);
				Log.v("ThreadUpdateQuestion",strTemp);
				if(loadDialog!=null)//问题刷新窗口关闭
					loadDialog.dismiss();
					
				Message msg=new Message();
				if(strTemp.length()>3)
				{
					// The reply is parsed only when it holds state 0; any other reply text leaves
					// the cache untouched and reports an exception.
					if(iQueNetCmdType>10 && iQueNetCmdType<17 && strTemp.indexOf("<cd.state>0</cd.state>")>-1)
					{
						// The list type is the command minus 10, and isGetMoreQue tells the parser
						// to keep the existing random rows.
						ParseQueAns.ParseQuestionList(strTemp, iQueNetCmdType-10,isGetMoreQue);
						Log.v("test","ThreadUpdateQuestion.iQueNetCmdType - 10: "+(iQueNetCmdType-10));
						Log.v("test","iQueNetCmdType: "+iQueNetCmdType+" | ParseQueAns.allList.get(iQueListType-1).size():"+ParseQueAns.allList.get(iQueListType-1).size());
						// The emptiness check uses iQueListType, the list currently shown, not the
						// type that was fetched.
						if(ParseQueAns.allList.get(iQueListType-1).size()<1)
							msg.what=ITEM_NOEXIST;
						else
						{
							//更多操作
							if(iQueNetCmdType>11)
								synchronized(QuestionActivity.this){ iGetMoreProcessState=0; }//更多停止标志
							Log.v("msg","QuestionActivity,ThreadUpdateQuestion(),iQueNetCmdType: "+iQueNetCmdType);
							msg.what=UPDATEINFO_OK;
						}
					}
					else
						msg.what=UPDATEINFO_EXCEPTION;//服务器返回非0状态
				}	
				else
				{
					msg.what=NETWORK_FAILED;
				}

				askHandler.sendMessage(msg);
				// The flags are cleared after the message is sent; the handler runs later on the
				// UI thread, so new fetches may start as soon as the flags drop.
				isQueUpdating=false; 
				// Zeroing under the activity lock pairs with the animation threads' locked
				// increments so both spinners stop.
				synchronized(QuestionActivity.this){
					iQueThreadState=0;
					iGetMoreProcessState=0;//更多停止标志，失败时也停止
				}
			}
			catch(Exception e)
			{ 
				isQueUpdating=false; 
				synchronized(QuestionActivity.this){
					iQueThreadState=0;
					iGetMoreProcessState=0;
				}
				// Any exception, including from parsing, ends the fetch with UPDATEINFO_EXCEPTION
				// after the flags are reset.
				askHandler.sendEmptyMessage(UPDATEINFO_EXCEPTION);
				e.printStackTrace(); 
			}
		}
    }
	
	/**
	 * Created on the UI thread, so every message from the worker threads is handled there, where
	 * views may be changed.
	 */
	Handler askHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int iTempPos;
            switch (msg.what) {
                case NETWORK_FAILED:
                	UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"联网失败：请确保网络连接正常！",Toast.LENGTH_SHORT);
    				lvRandQuestion.onRefreshComplete(); //结束下拉刷新状态
                	break;
                case ITEM_NOEXIST:
                	// The message text depends on the command: random or hot gets a retry hint,
                	// answered and local redraw the now-empty list, and any other command reports
                	// no posted questions.
                	if(iQueNetCmdType==12||iQueNetCmdType==15)
                	{
                    	UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"获取数据异常，请刷新数据！",Toast.LENGTH_SHORT);
                	}
					else if(iQueNetCmdType==13)
                	{
                		UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"您暂未回复过任何求助！",Toast.LENGTH_SHORT);
                		updateQuestionList(iQueListType);
                	}
					else if(iQueNetCmdType==14)
					{
						UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"该城市暂未发布过任何求助！",Toast.LENGTH_SHORT);
                		updateQuestionList(iQueListType);
					}
                	else
                	{
                		UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"您还没有发布过任何求助！",Toast.LENGTH_SHORT);
                	}
                	break;
                case UPDATEINFO_EXCEPTION:
                	UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,"数据更新存在异常，请将该问题反馈给我们，谢谢！",Toast.LENGTH_SHORT);
    				lvRandQuestion.onRefreshComplete(); //结束下拉刷新状态
                	break;
                case UPDATEINFO_OK:
                	Log.v("msg", "QuestionActivity,Handler,updateinfo_ok,iQueNetCmdType: "+iQueNetCmdType);
					if (iQueNetCmdType > 10 && iQueNetCmdType < 17)
					{
						// For command 11 the type is forced to 1 before redrawing; an empty list
						// returns before super.handleMessage.
						if (iQueNetCmdType == 11) {
							if (ParseQueAns.listUserQuestion.size() < 1) {
								UtilModule.initToast(QuestionActivity.this, R.layout.my_toast, "您还没有发布过任何求助！", Toast.LENGTH_SHORT);
								return;
							} else {
								iQueListType = 1;
								updateQuestionList(iQueListType);
							}
						} else if (iQueNetCmdType == 12) {
							iQueListType = 2;
							updateQuestionList(iQueListType);
							Log.v("msg", "askHanlder.iQueNetCmdType=12,iQueListType: " + iQueListType);
							lvRandQuestion.onRefreshComplete();
							if (isGetMoreQue) {
								// Scrolls near the old end after appending: with 20 rows before
								// "more", selection 18 lands at the last old rows, given the
								// header offset.
								lvRandQuestion.setSelection(iLastRandQueNum - 2);
								progGetMore.setVisibility(View.GONE);
							}
						} else if (iQueNetCmdType < 17) {
							// Commands 13 to 16 map back to list types 3 to 6.
							iQueListType = iQueNetCmdType - 10;
							updateQuestionList(iQueListType);
						}
					}
                	break;
                case RELOAD_UPDATE:
        			ivTitleReload.setVisibility(View.GONE);
                    progReload.setVisibility(View.VISIBLE); 
                    // The spinner step 1 to 6 is passed as the progress value.
                    progReload.setProgress(iQueThreadState);
              	break;
                case RELOAD_END:
                	progReload.setVisibility(View.GONE);
                    ivTitleReload.setVisibility(View.VISIBLE);
                    break; 
                case GETMORE_RELOAD_END:
                	progGetMore.setVisibility(View.GONE);
                	break;
                case DEL_MYQUE_OK:  
                	// Scrolls back near the removed row: deleting index 10 gives 9, and only
                	// positions above 4 trigger a scroll.
                	iTempPos=iDelQueIdx-1;
                	//重新加载列表并滚动到刚才查看的位置
                	updateQuestionList(iQueListType);
                	String strTip="恭喜您，举报成功！如果举报被管理员认可你将获得奖励分数 ^_^";
                	if(iQueListType==1)
                	{
                		if(iTempPos>4)
                			lvMyQuestion.setSelection(iTempPos);
                		// The default message announces a successful report; for list type 1 it is
                		// replaced with the delete message.
                		strTip="恭喜您，删除求助成功！ ^_^";
                	}
                	else if(iQueListType==2)
                	{
                		if(iTempPos>4)
                			lvRandQuestion.setSelection(iTempPos);
                	}
                	else
                	{
                		if(iTempPos>4)
                			lvTypeQuestion.setSelection(iTempPos);
                	}
                	
                	UtilModule.initToast(QuestionActivity.this,R.layout.my_toast,strTip,Toast.LENGTH_SHORT);
                	break;
            }// end switch
            super.handleMessage(msg);
        }
    };
   
    
	/**
	 * 提示框
	 * 需要progressdialog
	 */
	@SuppressWarnings("deprecation")
	public void createDialog()
	{
		if(loadDialog!=null)
		{
			if(!loadDialog.isShowing())
			{
				loadDialog=new ProgressDialog(this);  
				loadDialog.setIndeterminate(true);
				if(iDelQueIdx>0)
					loadDialog.setMessage("正在请求服务，请稍候！ ^_^");
				else
					loadDialog.setMessage("正在刷新数据，请您稍候！ ^_^");
				loadDialog.setCancelable(true); 
				loadDialog.show();
			}
		} 
		else 
		{
			loadDialog=new ProgressDialog(this);  
			loadDialog.setIndeterminate(true);
			if(iDelQueIdx>0)
				loadDialog.setMessage("正在请求服务器，请稍候！ ^_^");
			else
				loadDialog.setMessage("正在刷新数据，请您稍候！ ^_^");
			loadDialog.setCancelable(true); 
			loadDialog.show();
		}
	}

	/**
	 * Part of ICDActivity; nothing needs to happen here, since onCreate and initUI do the setup.
	 */
	@Override
	public void init() {
		
	}

	/**
	 * Only "THEME_CHANGE" is handled: it swaps backgrounds, dividers and text colours for theme 0
	 * or the alternate theme, then rebuilds the current list. An empty param array throws at
	 * param[0].
	 */
	@Override
	public void refresh(Object... param) {
		Log.i("msg","QuestionActivity:"+param[0]);
		if (param[0].equals("THEME_CHANGE")) {
			if(MainActivity.iThemeType==0)
	        {
				tv_title_bar.setBackgroundResource(R.drawable.bg_main_title);
				rl_title_bar.setBackgroundResource(R.drawable.bg_main_title);
				rel_title_bar.setBackgroundResource(R.drawable.bg_main_title);
				Drawable divider=getResources().getDrawable(R.drawable.list_divider);
				lvMyQuestion.setDivider(divider);
				lvMyQuestion.setBackgroundResource(R.drawable.bg_roid_ui);
				lvTypeQuestion.setDivider(divider);
				lvTypeQuestion.setBackgroundResource(R.drawable.bg_roid_ui);
				lvRandQuestion.setDivider(divider);
				lvRandQuestion.setBackgroundResource(R.drawable.bg_roid_ui);
				ll_que_all.setBackgroundResource(R.drawable.bg_roid_ui);
				// The pull-to-refresh header texts are recoloured only while the random list is
				// current.
				if(iQueListType==2)
				{
					pull_to_refresh_updated_at.setTextColor(0xff404040);
		   			pull_to_refresh_text.setTextColor(0xff404040);
				}
				TextView tv_more_foot=(TextView) foot.findViewById(R.id.tv_more_foot);
				tv_more_foot.setTextColor(0xff404040);
				// Rebuilding the adapter makes rows pick up the new text colours, which the
				// adapters choose from MainActivity.iThemeType.
				updateQuestionList(iQueListType);
	        }
	        else
	        {
				tv_title_bar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				rl_title_bar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				rel_title_bar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				Drawable dividerAlt = getResources().getDrawable(R.drawable.divide_line);
				lvMyQuestion.setDivider(dividerAlt);
				lvMyQuestion.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				lvTypeQuestion.setDivider(dividerAlt);
				lvTypeQuestion.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				lvRandQuestion.setDivider(dividerAlt);
				lvRandQuestion.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				ll_que_all.setBackgroundResource(R.drawable.global_background_nightmode);
				if(iQueListType==2)
				{
					pull_to_refresh_updated_at.setTextColor(0xffb3cbe5);
		   			pull_to_refresh_text.setTextColor(0xffb3cbe5);
				}
				TextView tv_more_foot=(TextView) foot.findViewById(R.id.tv_more_foot);
				tv_more_foot.setTextColor(0xffb3cbe5);
				updateQuestionList(iQueListType);
	        }
		}
	}

	/**
	 * Sets the title for list types 1 to 6; any other value leaves the previous title.
	 */
	private void showTitleText(){//显示标题文字
		if(iQueListType==1){
			tv_title_bar.setText("我问的");
		}else if(iQueListType==2){
			tv_title_bar.setText("随便看看");
		}else if(iQueListType==3){
			tv_title_bar.setText("我答的");
		}else if(iQueListType==4){
			tv_title_bar.setText("本  地");
		}else if(iQueListType==5){
			tv_title_bar.setText("热  门");
		}else if(iQueListType==6){
			tv_title_bar.setText("春  节");
		}
	}
}
