/*
 * Loads one of two lists of people from a server on a worker thread, parses the tag-delimited
 * reply into string maps, and shows them in a ListView through a view-holder adapter. iNetCmdType
 * picks both the request form and the target list, and the two title buttons fetch only when their
 * list is empty. iCurNetState is shared by the UI listeners, the fetch thread and the progress
 * thread: 0 means idle, and any value of 1 or more means busy. While busy, that value also serves
 * as the progress bar step. Worker threads report back only through myHandler, which runs on the
 * UI thread and updates the views.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.AsynImageLoader;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen with two lists from the server, chosen by iNetCmdType: index 0 is listFatePeople, index 1
 * is listFatePeopleTo. The lists are static, so data fetched once outlives the activity and a
 * later launch shows it without a network call.
 */
public class FatePeopleActivity extends Activity{
	/**
	 * Message codes posted to myHandler. UPDATEINFO_OK and NETWORK_FAILED come from the fetch
	 * thread; RELOAD_UPDATE and RELOAD_END come from reloadProgress.
	 */
	protected static final int UPDATEINFO_OK = 0X110;
	protected static final int NETWORK_FAILED = 0X101;
	protected static final int RELOAD_UPDATE = 0X113;
	protected static final int RELOAD_END = 0X114;
	
	protected TextView tvUpdateTip;
	
	protected ImageView ivFatePeopleBack;
	Context context;
	private LinearLayout ll_fatepeople_title;
	private RelativeLayout rl_fate_listBack;
	private ListView lvFatePeople;
	private FatePeopleAdapter listSetAdapter;
	/**
	 * Each entry is filled by ParseFatePeopleList with the keys accountname, gender, nickname,
	 * allpoint, accountlevel, subusernum, portrait and value.
	 */
	public static ArrayList<HashMap<String,String>>  listFatePeople = new ArrayList<HashMap<String,String>>();
	public static ArrayList<HashMap<String,String>>  listFatePeopleTo = new ArrayList<HashMap<String,String>>();	//对我有缘的人
	/**
	 * Holds the same two list objects by reference, so clearing or adding through list_all changes
	 * listFatePeople and listFatePeopleTo directly.
	 */
	public static ArrayList<ArrayList<HashMap<String,String>>> list_all = new ArrayList< ArrayList<HashMap<String,String>> >();
	/**
	 * Static, so the last selected list survives into the next launch of the screen.
	 */
	private static int iNetCmdType = 0;
	/**
	 * Display rows built from list_all by UpdateFatePeopleAdapter. Values are either Strings or
	 * Integer drawable ids, and the adapter reads only this list.
	 */
	private ArrayList<HashMap<String,Object>>  listItem = new ArrayList<HashMap<String,Object>>();
	private AsynImageLoader mImageAsynLoader;
	private ProgressDialog loadDialog = null;
	private ProgressBar barReload;
	private ImageView titleReload;
	/**
	 * 0 is idle. While a fetch runs it is at least 1, and reloadProgress cycles it through 1 to 6
	 * as the bar value.
	 */
	private int iCurNetState = 0;
	
	private Button btn_fatepeople;
	private Button btn_fatepeopleto;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_fate);
		
		listSetAdapter = new FatePeopleAdapter();
		lvFatePeople = (ListView)this.findViewById(R.id.lv_list_fatepeople);
		lvFatePeople.setAdapter(listSetAdapter);
		mImageAsynLoader = new AsynImageLoader();
		
		initFatePeopleUI();
		
		// On first use list_all is empty, so both lists are registered at index 0 and 1. Later
		// launches find size 2 and keep the same references.
		if(list_all.size() != 2)
		{
			
			list_all.clear();
			list_all.add(listFatePeople);
			list_all.add(listFatePeopleTo);
		}
		// The first fetch sets the busy flag before the thread starts, so reload and the tab
		// buttons refuse input until the fetch thread resets it.
		if(listFatePeople.size() < 1)
		{
			createDialog();
			iCurNetState = 1;	//加载期间不可刷新或切换
			new Thread(new ThreadUpdateFatePeopleList()).start();	//从服务器加载有缘人列表
		}
		else
		{
			tvUpdateTip.setVisibility(View.GONE);
			lvFatePeople.setVisibility(View.VISIBLE);
		}
		// Called in both branches. With an empty list it just clears listItem, and the rows appear
		// once UPDATEINFO_OK rebuilds them.
		UpdateFatePeopleAdapter(iNetCmdType);
	}
	
	//initial UI controllers
	private void initFatePeopleUI()
	{
		//初始化“返回”按钮
		ivFatePeopleBack = (ImageView)findViewById(R.id.iv_fatepeople_back);
		// DOWN shows the pressed background; UP restores it, closes the screen and plays the
		// slide-out animation.
		ivFatePeopleBack.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ivFatePeopleBack.setBackgroundResource(R.drawable.title_back_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					ivFatePeopleBack.setBackgroundResource(R.drawable.title_back_normal);
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);  //slide right out animation
				}
				return false;
			}
		});
		
		tvUpdateTip = (TextView)this.findViewById(R.id.tv_fatepeople_tip);
		//初始化"标题栏"
		ll_fatepeople_title = (LinearLayout)this.findViewById(R.id.ll_fatepeople_title);
		rl_fate_listBack =(RelativeLayout)this.findViewById(R.id.rl_fate_listBack);
		barReload = (ProgressBar)findViewById(R.id.prog_fatepeople_update);
		titleReload = (ImageView)findViewById(R.id.iv_fatepeople_reload);
		titleReload.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					// While a fetch is running, the press only shows a toast. Otherwise the flag
					// is set to 1 before either thread starts, because reloadProgress exits at
					// once if it sees 0.
					if(iCurNetState > 0)
					{
						UtilModule.initToast(FatePeopleActivity.this, R.layout.my_toast, "正在联网请稍候！", Toast.LENGTH_SHORT);
					}
					else
					{
						titleReload.setVisibility(View.GONE);
						barReload.setVisibility(View.VISIBLE);
						barReload.setProgress(0);
						iCurNetState = 1;
						new Thread(new reloadProgress()).start();	//开始progressbar刷新
						new Thread(new ThreadUpdateFatePeopleList()).start();
					}
				}
				return false;
			}
		});
		
		//initial list view controllers
		lvFatePeople.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent userInfoIntent = new Intent();
				Bundle bundle = new Bundle();
				// Position indexes list_all directly, which matches the row because listItem is
				// built from that list in the same order.
				bundle.putString("accountname",list_all.get(iNetCmdType).get(position).get("accountname"));
				userInfoIntent.putExtras(bundle);
				userInfoIntent.setClass(FatePeopleActivity.this,AccountOtherUserActivity.class);
				startActivity(userInfoIntent);
			}
		});

		//initial the title controllers
		btn_fatepeople = (Button)findViewById(R.id.btn_fatepeople);
		btn_fatepeople.setBackgroundResource(R.drawable.title_button_group_left_selected);
		btn_fatepeople.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Presses on this button change the reload icon's background, not the button's
					// own.
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					if(iCurNetState > 0)
					{
						UtilModule.initToast(FatePeopleActivity.this, R.layout.my_toast, "正在联网请稍候！", Toast.LENGTH_SHORT);
						return false;
					}
					else
					{
						// Cached data switches the view with no network call. Otherwise
						// iNetCmdType is set before the thread starts, because the thread reads it
						// to choose the request and the list to fill.
						if(listFatePeople.size() > 0)
						{
							//有数据了
							iNetCmdType = 0;
							tvUpdateTip.setVisibility(View.GONE);
							lvFatePeople.setVisibility(View.VISIBLE);
							UpdateFatePeopleAdapter(iNetCmdType);
						}
						else
						{
							titleReload.setVisibility(View.GONE);
							barReload.setVisibility(View.VISIBLE);
							barReload.setProgress(0);
							iCurNetState = 1;
							iNetCmdType = 0;
							new Thread(new reloadProgress()).start();	//开始progressbar刷新
							new Thread(new ThreadUpdateFatePeopleList()).start();
						}
					}
				}
				// Reached on DOWN and on UP when idle; the busy branch returns early, so the tab
				// highlight stays where it was.
				btn_fatepeople.setBackgroundResource(R.drawable.title_button_group_left_selected);
				btn_fatepeopleto.setBackgroundResource(R.drawable.title_button_group_right_normal);
				return false;
			}
		});
		btn_fatepeopleto = (Button)findViewById(R.id.btn_fatepeopleto);
		btn_fatepeopleto.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					if(iCurNetState > 0)
					{
						UtilModule.initToast(FatePeopleActivity.this, R.layout.my_toast, "正在联网请稍候！", Toast.LENGTH_SHORT);
						return false;
					}
					else
					{
						// Same flow as the left button, for list index 1.
						if(listFatePeopleTo.size() > 0)
						{
							//有数据了
							iNetCmdType = 1;
							tvUpdateTip.setVisibility(View.GONE);
							lvFatePeople.setVisibility(View.VISIBLE);
							UpdateFatePeopleAdapter(iNetCmdType);
						}
						else
						{
							titleReload.setVisibility(View.GONE);
							barReload.setVisibility(View.VISIBLE);
							barReload.setProgress(0);
							iCurNetState = 1;
							iNetCmdType = 1;
							new Thread(new reloadProgress()).start();	//开始progressbar刷新
							new Thread(new ThreadUpdateFatePeopleList()).start();
						}
					}
				}
				btn_fatepeople.setBackgroundResource(R.drawable.title_button_group_left_normal);
				btn_fatepeopleto.setBackgroundResource(R.drawable.title_button_group_right_selected);
				return false;
			}
		});
	}

	/**
	 * Created as a field on the UI thread, so handleMessage runs there and can touch views that
	 * the worker threads must not.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case UPDATEINFO_OK:
				{
					// A reply that parsed to no complete record shows a toast and leaves the tip
					// text visible.
					if(list_all.get(iNetCmdType).size() < 1)
					{
						Log.d("msg","FatePeopleActivity,myHandler,list列表："+list_all.get(iNetCmdType)+ " iNetCmdType: "+iNetCmdType);
						UtilModule.initToast(FatePeopleActivity.this, R.layout.my_toast, "获取有缘人列表为空，请重试！", Toast.LENGTH_SHORT);
					}
					else
					{
						tvUpdateTip.setVisibility(View.GONE);
						lvFatePeople.setVisibility(View.VISIBLE);
						UpdateFatePeopleAdapter(iNetCmdType);
					}
					break;
				}
				case NETWORK_FAILED:	//网络连接失败
				{
					UtilModule.initToast(FatePeopleActivity.this, R.layout.my_toast, "连接网络失败，请确保网络连接正常！",Toast.LENGTH_SHORT);
					break;
				}
				case RELOAD_UPDATE:
				{
					// Reads the current step (1 to 6 while loading) at the moment the message is
					// handled, not when it was posted.
					barReload.setProgress(iCurNetState);
					break;
				}
				case RELOAD_END:
				{
					// Swaps the spinner back to the reload icon once the progress thread has
					// stopped.
					barReload.setVisibility(View.GONE);
					titleReload.setVisibility(View.VISIBLE);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 解析响应消息中的有缘人列表数据
	 * @param strSource 响应数据
	 */
	void GetFatePeopleListInfo(String strSource)
	{
		int iPos1 = 0,iPos2 = 0;
		String strUnit = "";
		// Nothing is parsed unless the state-0 marker appears somewhere in the reply.
		iPos1 = strSource.indexOf("<cd.state>0</cd.state>");
		if(iPos1 < 0)
			return;
		
		iPos2 = 0;
		while(true)
		{
			// Each search starts at the previous closing tag, so every block is visited once. For
			// "<account>A</account><account>B</account>", the first unit is "<account>A", iPos2
			// becomes 10, and the next search finds the second block at 20. A block with no
			// closing tag ends the loop.
			iPos1 = strSource.indexOf("<account>",iPos2);
			if(iPos1 < 0)
				break;
			iPos2 = strSource.indexOf("</account>",iPos1);
			if(iPos2 < 0)
				break;
			strUnit = strSource.substring(iPos1,iPos2);
			ParseFatePeopleList(strUnit);		//调用解析原始信息的函数
		}
		
	}
	/**
	 * 解析有缘人的原始数据信息（主要为用户基本信息）
	 * @param strUnit 未解析的原始数据信息
	 */
	public void ParseFatePeopleList(String strUnit)
	{
		// Every field defaults to "" and iCount counts how many of the eight tags were found with
		// a closing tag.
		String strAccountName = "";
		String strGender = "";
		String strNickname = "";
		String strAllPoint = "";
		String strAccountLevel = "";
		String strSubUserNum = "";
		String portrait = "";
		String strValue = "";
		
		int iCount = 0;
		int iPos3 = -1;
		int iPos4 = -1;

		// Each tag is looked up from the start of the unit, and iPos3 is moved past the opening
		// tag so the substring is only the inner text. An empty element such as
		// "<nickname></nickname>" still counts and yields "".
		iPos3 = strUnit.indexOf("<accountname>");
		if(iPos3 >= 0)
		{
			iPos3 += "<accountname>".length();
			iPos4 = strUnit.indexOf("</accountname>", iPos3);
			if(iPos4 > 0)
			{
				strAccountName = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		iPos3 = strUnit.indexOf("<gender>");
		if(iPos3 >= 0)
		{
			iPos3 += "<gender>".length();
			iPos4 = strUnit.indexOf("</gender>", iPos3);
			if(iPos4 > 0)
			{
				strGender = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		iPos3 = strUnit.indexOf("<nickname>");
		if(iPos3 >= 0)
		{
			iPos3 += "<nickname>".length();
			iPos4 = strUnit.indexOf("</nickname>", iPos3);
			if(iPos4 > 0)
			{
				strNickname = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		iPos3 = strUnit.indexOf("<allpoint>");
		if(iPos3 >= 0)
		{
			iPos3 += "<allpoint>".length();
			iPos4 = strUnit.indexOf("</allpoint>", iPos3);
			if(iPos4 > 0)
			{
				strAllPoint = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		iPos3 = strUnit.indexOf("<accountlevel>");
		if(iPos3 >= 0)
		{
			iPos3 += "<accountlevel>".length();
			iPos4 = strUnit.indexOf("</accountlevel>", iPos3);
			if(iPos4 > 0)
			{
				strAccountLevel = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}

		iPos3 = strUnit.indexOf("<portrait>");
		if(iPos3 >= 0)
		{
			iPos3 += "<portrait>".length();
			iPos4 = strUnit.indexOf("</portrait>", iPos3);
			if(iPos4 > 0)
			{
				portrait = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		iPos3 = strUnit.indexOf("<subusernum>");
		if(iPos3 >= 0)
		{
			iPos3 += "<subusernum>".length();
			iPos4 = strUnit.indexOf("</subusernum>", iPos3);
			if(iPos4 > 0)
			{
				strSubUserNum = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		
		iPos3 = strUnit.indexOf("<relatevalue>");
		if(iPos3 >= 0)
		{
			iPos3 += "<relatevalue>".length();
			iPos4 = strUnit.indexOf("</relatevalue>", iPos3);
			if(iPos4 > 0)
			{
				strValue = strUnit.substring(iPos3,iPos4);
				iCount += 1;
			}
		}
		
		// Records missing any tag are dropped. For example, an account without relatevalue reaches
		// iCount 7 and is not added.
		if(iCount == 8)
		{
			HashMap<String,String> mapItem = new HashMap<String,String>();
			mapItem.put("accountname", strAccountName);
			mapItem.put("gender", strGender);
			mapItem.put("nickname", strNickname);
			mapItem.put("allpoint", strAllPoint);
			mapItem.put("accountlevel", strAccountLevel);
			mapItem.put("subusernum", strSubUserNum);
			mapItem.put("portrait", portrait);
			mapItem.put("value", strValue);
			// Runs on the fetch thread and appends to whichever list iNetCmdType selects at that
			// moment. relatevalue is stored under the key value.
			list_all.get(iNetCmdType).add(mapItem);
		}
	}
	
	/**
	 * 更新有缘人界面显示
	 */
	public void UpdateFatePeopleAdapter(int iListType)
	{
		// Rebuilt from scratch each time, so switching lists replaces all rows.
		listItem.clear();
		for(int k=0;k<list_all.get(iListType).size();k++)
		{
			HashMap<String,Object> mapItem = new HashMap<String,Object>();
			
			String portrait = list_all.get(iListType).get(k).get("portrait");
			String strGender = list_all.get(iListType).get(k).get("gender");
			
			// An empty portrait becomes an Integer drawable id chosen by gender: "1" gives
			// portrait_sys_1 and any other value gives portrait_sys_2. The raw gender string is
			// kept as iv_gender for getView.
			if(portrait.length() < 1)	//表示没有头像则用默认头像图
			{
				if(strGender.equals("1"))
				{
					mapItem.put("portrait", R.drawable.portrait_sys_1);
				}
				else
				{
					mapItem.put("portrait", R.drawable.portrait_sys_2);
				}
			}
			else
			{
				mapItem.put("portrait", portrait);		//设置显示头像
			}
			mapItem.put("iv_gender",strGender);
			// Any gender other than "1" gets the female icon.
			if(strGender.equals("1"))
			{
				mapItem.put("gender", R.drawable.icon_gender_male);	//设置性别：男
			}
			else
			{
				mapItem.put("gender", R.drawable.icon_gender_female);	//设置性别：女
			}
			// A missing or empty nickname falls back to the account name.
			if(list_all.get(iListType).get(k).get("nickname") != null && !list_all.get(iListType).get(k).get("nickname").equals(""))
				mapItem.put("accountname", list_all.get(iListType).get(k).get("nickname"));//设置显示昵称
			else	//没有设置昵称的用户则取用户名显示
				mapItem.put("accountname", list_all.get(iListType).get(k).get("accountname"));
			
			// Labels are prefixed here, so the adapter only sets the text.
			mapItem.put("allpoint", "积分："+list_all.get(iListType).get(k).get("allpoint"));		//设置积分
			mapItem.put("accountlevel", "等级："+list_all.get(iListType).get(k).get("accountlevel"));		//设置等级
			mapItem.put("value", "缘分值："+list_all.get(iListType).get(k).get("value"));	//设置缘分值
			listItem.add(mapItem);
			Log.i("msg", "UpdateFatePeopleAdapter:mapItem:"+mapItem);
		}
		// Makes the ListView ask getCount and getView again for the new listItem.
		listSetAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() { 
		super.onStart();
		// Day mode keeps the layout's own backgrounds; only night mode is applied here.
		if(MainActivity.iThemeType == 0) //判断当前为白天模式还是黑夜模式
		{
		}
		else
		{
			switchTheme();
		}
	}
	
	private void switchTheme()
	{
		if(MainActivity.iThemeType == 0)
		{
			ll_fatepeople_title.setBackgroundColor(Color.WHITE);	//标题栏背景
			rl_fate_listBack.setBackgroundResource(R.drawable.bg_main_title);
			lvFatePeople.setDivider(this.getResources().getDrawable(R.drawable.list_divider));
		}
		else		//黑夜模式
		{
			// Night mode also sets the tip's background, which the day branch leaves untouched.
			ll_fatepeople_title.setBackgroundResource(R.drawable.global_background_nightmode);
			rl_fate_listBack.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			lvFatePeople.setDivider(this.getResources().getDrawable(R.drawable.divide_line));
			tvUpdateTip.setBackgroundResource(R.drawable.global_background_nightmode);
		}
	}
	
	public void createDialog()
	{
		// A new dialog is created only when there is none or the current one is hidden, so
		// repeated calls while it shows do not stack dialogs. Cancelling it does not stop the
		// fetch.
		if(loadDialog != null)
		{	
			if(!loadDialog.isShowing())
			{
				loadDialog = new ProgressDialog(FatePeopleActivity.this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				loadDialog.show();
			}
		}
		else
		{
			loadDialog = new ProgressDialog(FatePeopleActivity.this);
			loadDialog.setIndeterminate(true);
			loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}
	}
	//有缘人列表适配器
		class FatePeopleAdapter extends BaseAdapter
		{
			/**
			 * Fetched once in the constructor and reused for every row.
			 */
			LayoutInflater inflater;		//初始化界面映射器
			
			public FatePeopleAdapter()
			{
				inflater = (LayoutInflater)FatePeopleActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			@Override
			public int getCount() {
				return listItem.size();
			}
			@Override
			public HashMap<String, Object> getItem(int position) {
				return listItem.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Shared by all getView calls and overwritten for each row.
			 */
			HashMap<String,Object> mapItem;
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try
				{
					FatePeopleViewHolder holder;
					Bitmap cachedImage = null;
					// New rows inflate the layout and cache their child views in the tag; recycled
					// rows reuse them from the tag.
					if(convertView == null)
					{
						convertView = inflater.inflate(R.layout.item_subuser, null);		//到此处开始加载子用户列表显示项
						holder = new FatePeopleViewHolder();
						holder.subuser_portrait = (ImageView)convertView.findViewById(R.id.iv_subuser_portrait);		//头像
						holder.subuser_nickname = (TextView)convertView.findViewById(R.id.tv_subuser_nickname);		//用户昵称
						holder.subuser_gender = (ImageView)convertView.findViewById(R.id.iv_subuser_gender);	//性别
						holder.subuser_allpoint =(TextView)convertView.findViewById(R.id.tv_subuser_allpoint);		//积分
						holder.subuser_accountlevel =(TextView)convertView.findViewById(R.id.tv_subuser_accountlevel);	//等级
						holder.subuser_subusernum = (TextView)convertView.findViewById(R.id.tv_subuser_subusernum);	//缘分值
						convertView.setTag(holder);
					}
					else
					{
						holder = (FatePeopleViewHolder) convertView.getTag();
					}
					mapItem = listItem.get(position);
					//做显示处理
					String portrait = mapItem.get("portrait").toString(); 	//头像资源号或头像名
					// Text shorter than 5 characters gets the gender default through getPortrait
					// with a null name. An R.drawable id as text is longer than this, so it
					// reaches the isInteger branch.
					if(portrait.length() < 5)		//length < 5,不可能是头像名，则用默认头像
					{
						int id = -1;
						id = UtilModule.getPortrait(context, null,mapItem.get("iv_gender").toString());
						holder.subuser_portrait.setImageResource(id);
					}
					else if(UtilModule.isInteger(portrait))		//头像序号
					{
						holder.subuser_portrait.setImageResource(Integer.parseInt(portrait));
					}
					else if(portrait.indexOf("portrait") > -1)		//本地头像名
					{
						int id = -1;
						id = UtilModule.getPortrait(context, portrait,mapItem.get("iv_gender").toString());
						holder.subuser_portrait.setImageResource(id);
					}
					else		//显示自定义头像
					{
						Log.i("msg", "自定义头像:"+portrait);
						ImageView imageView = null;
						imageView = holder.subuser_portrait;
						// The key combines portrait and position, so the callback can find this
						// exact view. A recycled row that now carries another key does not receive
						// the old bitmap.
						imageView.setTag(portrait+"_"+position);
						if(mapItem.get("iv_gender").toString().equals("1"))	//male
						{
							imageView.setImageResource(R.drawable.portrait_sys_1);
						}
						else
						{
							imageView.setImageResource(R.drawable.portrait_sys_2);
						}
						// The gender default shows until the loader answers. A cached bitmap
						// returned here is set at once; otherwise the callback sets it later.
						cachedImage = mImageAsynLoader.loadDrawable(portrait+"_"+position, new AsynImageLoader.ImageCallback(){
							@Override
							public void imageLoaded(Bitmap imageDrawable,
									String imageName) {
								ImageView imageViewByTag = (ImageView) lvFatePeople.findViewWithTag(imageName);
								Log.i("msg", "imageName:"+imageName+":"+imageDrawable);
								if(imageViewByTag != null)
								{
									imageViewByTag.setImageBitmap(imageDrawable);
								}
							}
						});
						Log.i("msg", "cachedImage:"+cachedImage);
						if(cachedImage != null)
						{
							imageView.setImageBitmap(cachedImage);
						}
					}
					holder.subuser_nickname.setText(mapItem.get("accountname").toString());	//设置显示昵称
					
					// The gender value is an Integer drawable id, turned to text and parsed back
					// to an int.
					holder.subuser_gender.setImageResource(Integer.parseInt(mapItem.get("gender").toString()));	//设置性别
					holder.subuser_allpoint.setText(mapItem.get("allpoint").toString());	//设置积分
					holder.subuser_accountlevel.setText(mapItem.get("accountlevel").toString());	//设置等级
					holder.subuser_subusernum.setText(mapItem.get("value").toString());	//设置缘分值
					
					// Both branches set a colour because recycled views keep their previous
					// background; only the first row is tinted.
					if(position == 0)
					{
						convertView.setBackgroundColor(0x6099CC99);
					}
					else
					{
						convertView.setBackgroundColor(0x00000000);
					}
					
				}
				catch(Exception e) { 
					// Any failure while filling a row is logged, and the view is returned as it
					// stands.
					e.printStackTrace();
				}
				return convertView;
			}
		}
		//缓存类，提高效率
		static class FatePeopleViewHolder
		{
			ImageView subuser_portrait;		//头像
			TextView subuser_nickname;	//昵称
			ImageView subuser_gender;		//性别
			TextView subuser_allpoint;			//积分
			TextView subuser_accountlevel;		//等级
			TextView subuser_subusernum;		//缘分值
		}
		/**
		 * 从服务器端获取有缘人列表
		 */
		class ThreadUpdateFatePeopleList extends Thread
		{
			@Override
			public void run() {
				try
				{
					DataProcess dtProcess = new DataProcess();
					String strTemp = "";
					// Credentials are put into the bracketed command. List 1 sends the account as
					// accountnameto instead of accountname.
					String strNetCmd = "[action=getfatepeople][accountname="+UtilModule.strAccountName+"][accountpswd="+UtilModule.strAccountPswd+"]";	//命令定为string格式，不使用byte数组
					if(iNetCmdType == 1)
					{
						strNetCmd = "[action=getfatepeople][accountnameto="+UtilModule.strAccountName+"][accountpswd="+UtilModule.strAccountPswd+"]";
					}
					
					Log.e("msg", "ThreadUpdateFatePeopleList iNetCmdType: "+iNetCmdType);
					// A reply shorter than 4 characters counts as a failure and is requested once
					// more.
					strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId,2);		//失败时再试一次
					if(strTemp.length() < 4)
						strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId,2);
					Log.e("msg", "ThreadUpdateFatePeopleList"+strTemp);
					// The dialog is closed whatever the outcome, before parsing starts.
					if(loadDialog != null)
						loadDialog.dismiss();
					Message message = new Message();
					if(strTemp.length() > 3)
					{
						// Only the selected list is cleared and refilled. The ListView keeps
						// showing the old listItem until the handler rebuilds it.
						list_all.get(iNetCmdType).clear();
						GetFatePeopleListInfo(strTemp);
						message.what = UPDATEINFO_OK;
					}
					else
					{
						message.what = NETWORK_FAILED;
					}
					myHandler.sendMessage(message);
					// Reset after posting the message, on both the success and the exception path,
					// so the busy flag never stays set. The reset takes the lock reloadProgress steps
					// the value under, so a step cannot undo it.
					synchronized(FatePeopleActivity.this)
					{
						iCurNetState = 0;
					}
				}
				catch(Exception e)
				{
					synchronized(FatePeopleActivity.this)
					{
						iCurNetState = 0;
					}
					e.printStackTrace();
				}
			}
		}
		
		class reloadProgress extends Thread
		{
			@Override
			public void run() {
				// Runs while a fetch is busy. Each pass sleeps 150 ms, posts RELOAD_UPDATE, sleeps
				// again, then advances the step, so the bar moves about every 300 ms. For example,
				// 6 becomes 7 and wraps back to 1.
				while(iCurNetState > 0)
				{
					try
					{
						Thread.sleep(150);
						if(iCurNetState >= 1)
						{
							if(iCurNetState > 6)
								iCurNetState = 1;
							Message message = new Message();
							message.what = RELOAD_UPDATE;
							myHandler.sendMessage(message);
							Thread.sleep(150);
							// Checked again after the sleep, because the update thread may have
							// reset the value to 0. Counting up from 0 would mark the screen busy
							// forever, so the check and the step are done under one lock.
							synchronized(FatePeopleActivity.this)
							{
								if(iCurNetState >= 1)
								{
									iCurNetState++;
									if(iCurNetState > 6)
										iCurNetState = 1;
								}
								else
									break;
							}
						}
						else
							break;
					}
					catch(Exception e)
					{
						// Any exception, such as an interrupted sleep, sets the flag to 0, which
						// ends the loop.
						iCurNetState = 0;
						e.printStackTrace();
					}
				}
				// Posted once after the loop ends, whichever way it ended.
				Message messageEnd = new Message();
				messageEnd.what = RELOAD_END;
				myHandler.sendMessage(messageEnd);
			}
		}
	}
