/*
 * Shows one other user's help questions in a list. onCreate reads the account name, portrait,
 * gender and nickname from the launch extras, opens a wait dialog and starts ThreadGetOtherHelp.
 * That thread asks the server for the account's questions, has ParseQueAns fill its shared static
 * question list, and posts GET_HELP_OK or NETWORK_FAILED to handler. On the main thread the
 * handler turns each parsed question into a row map through updateQuestionAdapter, and
 * OtherUserAdapter binds those maps to recycled rows, loading custom portraits through
 * AsynImageLoader. The reload icon repeats the fetch unless isGetHelping shows one is still
 * running, and backgrounds follow MainActivity.iThemeType.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.util.AsynImageLoader;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class GetOtherHelpActivity extends Activity {

	private Context context;
	
	private RelativeLayout rl_getOtherHelp;
	private TextView tvTitleBar;
	private ImageView ivTitleBack;
	private ImageView ivTitleReload;
	private ProgressBar barReload;
	
	/**
	 * Replaced by createDialog only when absent or no longer showing; dismissed by the fetch
	 * thread and again by the handler once results arrive.
	 */
	private ProgressDialog loadDialog = null;
	// 尚未完成获取才能启动新的任务
	private boolean isGetHelping = false;
	
	private ListView lvOtherUsrQues;
	OtherUserAdapter listItemAdapter;
	/**
	 * Row maps read by OtherUserAdapter and rebuilt only by updateQuestionAdapter; each value is a
	 * display string, an Integer drawable id, or " " meaning no icon.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private AsynImageLoader mImageAsynLoader;
	
	/**
	 * Filled from the launch extras; all four stay "" when the activity starts without extras.
	 */
	String strOtherAccountName = "";
	String strOtherAccountPortrait = "";
	String strOtherAccountGender = "";
	String strOtherAccountNickname = "";
	
	/**
	 * The what codes the fetch thread posts to handler.
	 */
	protected static final int GET_HELP_OK = 0X110;
	protected static final int NETWORK_FAILED = 0X111;

	/**
	 * 当Activity第一次被装入内存的时候被触发
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_get_other_help);
		
		context = getBaseContext();
		
		// The dialog goes up before the fetch thread starts, so it covers the first request.
		createDialog();
		
		getBundleValues(); 
		
		// Adapter and loader must exist before initUI, which attaches the adapter to the ListView.
		listItemAdapter = new OtherUserAdapter();
		
		mImageAsynLoader = new AsynImageLoader();

		initUI();
		
		// Started only after initUI, because the handler this thread posts to touches the views
		// initUI looks up.
		new Thread(new ThreadGetOtherHelp()).start();		
	}
	
	/**
     * 获取传递过来的Bundle值
     */
    public void getBundleValues() {
    	//首先取得启动界面的Intent对象  
        Bundle bundleValue = getIntent().getExtras();
        // Without extras the request is later sent with an empty account name.
        if (bundleValue != null) {
        	strOtherAccountName = bundleValue.getString("accountname");
        	strOtherAccountPortrait = bundleValue.getString("portrait");
        	strOtherAccountGender = bundleValue.getString("gender");
        	strOtherAccountNickname = bundleValue.getString("nickname"); 
        }       
    }
	
	public void initUI() {
		tvTitleBar = (TextView) findViewById(R.id.tv_titlebar);
		ivTitleBack = (ImageView)findViewById(R.id.iv_titleback);		
		ivTitleReload = (ImageView)findViewById(R.id.iv_reload);
		barReload = (ProgressBar)findViewById(R.id.prog_update);
		lvOtherUsrQues = (ListView)findViewById(R.id.lv_help);
		rl_getOtherHelp = (RelativeLayout)findViewById(R.id.rl_getOtherHelp);
		
		lvOtherUsrQues.setAdapter(listItemAdapter); // 设置ListView的数据适配器	
		
		// Only a nickname of exactly one space falls back to the account name; any other value,
		// empty included, becomes the title.
		if(" ".equals(strOtherAccountNickname)){
			tvTitleBar.setText(strOtherAccountName);
		}else{
			tvTitleBar.setText(strOtherAccountNickname);
		}
				
		//返回主界面
		ivTitleBack.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);  
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                	ivTitleBack.setBackgroundResource(R.drawable.title_back_normal); 
                	GetOtherHelpActivity.this.finish();
                }
				return false;
			}
		});
		
		//更新好友问答
		ivTitleReload.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					ivTitleReload.setBackgroundResource(R.drawable.title_reload_selected);  
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                	ivTitleReload.setBackgroundResource(R.drawable.title_reload_normal);
                	// 防止连续快速的点击刷新
                	if(!isGetHelping){
						// Swaps the reload icon for a spinner; the handler swaps them back on both
						// success and failure.
						ivTitleReload.setVisibility(View.GONE);
						barReload.setVisibility(View.VISIBLE);
                	
	                	createDialog();
	                	
						new Thread(new ThreadGetOtherHelp()).start();
                	}
                }
				return false;
			}
		});
		
	}
	
	/**
	 * 更新自己的Adapter
	 */
	public void updateQuestionAdapter(){	
		//将原先的数据清空
		listItem.clear();
		//获取新的数据
		for(int k=0; k<ParseQueAns.listOtherUserQuestion.size(); k++) {			
		  	// 创建一个Map对象
		  	HashMap<String, Object> mapItem = new HashMap<String, Object>();
		  	// 如果该问题设置了禁答，图片为禁答图片
		  	if(ParseQueAns.listOtherUserQuestion.get(k).get("allowreply").equals("0")){
		  	  	// allowreply "0" picks the disabled icon and "-2" the alert icon; anything else
		  	  	// keeps the user's portrait string, which getView resolves later.
		  	  	mapItem.put("iv_portrait", R.drawable.icon_disable_big);
		  	}else if(ParseQueAns.listOtherUserQuestion.get(k).get("allowreply").equals("-2")){
		  		mapItem.put("iv_portrait", R.drawable.icon_alert);
		  	}else {
				mapItem.put("iv_portrait", strOtherAccountPortrait);	
			}		
		  	// This writes the gender into the shared parsed question map itself, not only into the
		  	// row map.
		  	ParseQueAns.listOtherUserQuestion.get(k).put("portrait", strOtherAccountGender);		  
			mapItem.put("tv_question", ParseQueAns.listOtherUserQuestion.get(k).get("quecontent"));
			// quetime needs at least 16 characters: "yyyy-MM-dd HH:mm:ss" becomes "yyyy/MM/dd
			// HH:mm:ss", substring(5, 16) keeps "MM/dd HH:mm", and the space turns into a line
			// break so date and time sit on two lines.
			mapItem.put("tv_time", ParseQueAns.listOtherUserQuestion.get(k).get("quetime").replace("-", "/").substring(5, 16).replace(" ", "\n"));
			mapItem.put("tv_rewardpoint", " \u60ac\u8d4f\uff1a" + ParseQueAns.listOtherUserQuestion.get(k).get("rewardpoint"));
			// 问题位置
			if(ParseQueAns.listOtherUserQuestion.get(k).get("location").length() > 0) {
		  	    // An empty location shows a fixed placeholder text instead.
		  	    mapItem.put("tv_location", ParseQueAns.listOtherUserQuestion.get(k).get("location"));
			}else {
				mapItem.put("tv_location", "\u672a\u77e5\u4f4d\u7f6e");
			}
			// 问题状态
			if(!ParseQueAns.listOtherUserQuestion.get(k).get("votetype").equals("0")) {
				// Any votetype other than "0" marks a vote question with the vote icon and the
				// vote suffix; "0" gets no icon and the reply suffix.
				mapItem.put("iv_quevote", R.drawable.icon_menu_vote);
				mapItem.put("tv_questate", ParseQueAns.listOtherUserQuestion.get(k).get("questate") + "投票");
			}else {
				mapItem.put("iv_quevote", " ");
				mapItem.put("tv_questate", ParseQueAns.listOtherUserQuestion.get(k).get("questate") + "回复");
			}
			// 是否有图片
			if(ParseQueAns.listOtherUserQuestion.get(k).get("photoname").length() > 1) {
				// Only a photoname longer than one character counts as an attached photo, so a
				// one-character value shows no photo icon.
				mapItem.put("iv_photoname", R.drawable.icon_photo_exist);
			}else {
				mapItem.put("iv_photoname", " ");
			}
			// 是否有新回复
			if(ParseQueAns.QueExistNewReply(ParseQueAns.listOtherUserQuestion.get(k).get("queidx"))) {
				// Whether a new reply exists is looked up by the question's queidx.
				mapItem.put("iv_newtip", R.drawable.icon_new_que);
			}else {
				mapItem.put("iv_newtip", " ");
			}
			listItem.add(mapItem);
		}
		 
		// Runs from the handler, so the list refresh happens on the main thread after the rows are
		// rebuilt.
		listItemAdapter.notifyDataSetChanged();
	}
	
	/**
     * Activity转为前台进程被调用 
     */
	@Override
    protected void onStart(){
    	super.onStart();

    	// Theme 0 keeps the backgrounds the layout was inflated with.
    	if (MainActivity.iThemeType != 0){
    		switchTheme();
    	}    	
    }
    
    /**
     * Activity运行状态，切换日夜间模式
     */
    public void switchTheme(){
    	if (MainActivity.iThemeType==0){
			tvTitleBar.setBackgroundResource(R.drawable.bg_main_title);
			rl_getOtherHelp.setBackgroundResource(R.drawable.bg_roid_ui);
		} else {
			tvTitleBar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			rl_getOtherHelp.setBackgroundResource(R.drawable.global_background_nightmode);
		}
    }
    
    /**
     * 创建等待Dialog
     */
    public void createDialog() {
    	// A reload while the dialog is still showing keeps the current one instead of stacking a
    	// second dialog.
    	if(loadDialog != null) {
			if(!loadDialog.isShowing()) {
				loadDialog = new ProgressDialog(GetOtherHelpActivity.this);
				loadDialog.setIndeterminate(true); 
				loadDialog.setMessage("刷新数据中，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				
				loadDialog.show();
			}
		}else{
			loadDialog = new ProgressDialog(GetOtherHelpActivity.this);
			loadDialog.setIndeterminate(true); 
			loadDialog.setMessage("刷新数据中，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			
			loadDialog.show();
		}
    }
	
	/**
     *自定义Adapter 
     */
    class OtherUserAdapter extends BaseAdapter {
    	    	
    	/**
    	 * Fetched once when the adapter is built and reused for every inflated row.
    	 */
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	public int getCount() {
    		return listItem.size();
    	}
    	
    	public HashMap<String, Object> getItem(int i) {
    		return listItem.get(i);
    	}
    	
    	public long getItemId(int i) {
    		return i;
    	}
    	
    	/**
    	 * Holds the row last bound; shared by every getView call.
    	 */
    	HashMap<String,Object> mapItem;
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		try{
    			MyViewHolder myViewHolder;
    			// New rows are inflated and their views cached in a MyViewHolder tag; recycled
    			// rows reuse the cached views.
    			if (convertView == null) {
	    			convertView = inflater.inflate(R.layout.item_question_my, null);
	    			
	    			myViewHolder = new MyViewHolder();
	    			myViewHolder.iv_myque_portrait = (ImageView) convertView.findViewById(R.id.iv_myque_portrait);
	    			myViewHolder.tv_myque_time = (TextView) convertView.findViewById(R.id.tv_myque_time);
	    			myViewHolder.tv_myque_question = (TextView) convertView.findViewById(R.id.tv_myque_question);
	    			myViewHolder.iv_myque_quevote = (ImageView) convertView.findViewById(R.id.iv_myque_quevote);
	    			myViewHolder.iv_myque_photo = (ImageView) convertView.findViewById(R.id.iv_myque_photo);
	    			myViewHolder.tv_myque_location = (TextView) convertView.findViewById(R.id.tv_myque_location);
	    			myViewHolder.tv_myque_rewardpoint = (TextView) convertView.findViewById(R.id.tv_myque_rewardpoint);
	    			myViewHolder.tv_myque_questate = (TextView) convertView.findViewById(R.id.tv_myque_questate);
	    			myViewHolder.iv_myque_newtip = (ImageView) convertView.findViewById(R.id.iv_myque_newtip);
	    			
	    			convertView.setTag(myViewHolder); 
    			} else {
    				myViewHolder = (MyViewHolder)convertView.getTag();
    			}
    			mapItem = listItem.get(position);
    			
    			// 设置头像
				String portrait = mapItem.get("iv_portrait").toString();
				// Resolution order: an empty or very short value shows the gender's default
				// portrait, digits are a drawable id set by updateQuestionAdapter, a value
				// containing "portrait" names a built-in portrait, and anything else is loaded as
				// a custom image.
				if (portrait.length()<5){
					int iSysPicId = UtilModule.getPortrait(context,null,strOtherAccountGender);
					myViewHolder.iv_myque_portrait.setImageResource(iSysPicId);
				}else if(UtilModule.isInteger(portrait)) {
					myViewHolder.iv_myque_portrait.setImageResource(Integer.parseInt(portrait));
				}else if (portrait.indexOf("portrait")>-1){
					int iSysPicId = UtilModule.getPortrait(context,portrait,strOtherAccountGender);
					myViewHolder.iv_myque_portrait.setImageResource(iSysPicId);					
				}else {
					//通过AsynImageLoader来提取并设置自定义头像
					Log.i("msg","自定义头像:" + portrait);
					ImageView imageView = myViewHolder.iv_myque_portrait;
					
					//为对应的ImageView控件设置相应的Tag,唯一确定，配上position避免重复
					imageView.setTag(portrait + "_" + position);
					
					// Gender "1" gets one built-in placeholder, every other value the other, until
					// the custom image arrives.
					if (strOtherAccountGender.equals("1")){
						// 先显示系统头像，自定义头像获取到后再替换
						imageView.setImageResource(R.drawable.portrait_sys_1);
					}else {
						imageView.setImageResource(R.drawable.portrait_sys_2);
					}
					
					/**
					 * 获取自定义头像,回调函数中通过Tag找到对应的ImageView
					 */
					Bitmap cacheImage = mImageAsynLoader.loadDrawable(portrait + "_" + position, new AsynImageLoader.ImageCallback() {
						
						public void imageLoaded(Bitmap imageDrawable, String imageName) {
							//通过ListView的findViewWithTag找到对应的ImageView
							ImageView imageViewByTag = (ImageView)lvOtherUsrQues.findViewWithTag(imageName);
							Log.i("msg","imageName:" + imageName + ":" + imageDrawable);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageDrawable);
							} 
						}
					}) ;
					
					Log.i("msg", "cachedImage:" + cacheImage);
					
					// A bitmap already cached is shown at once, without waiting for the callback.
					if (cacheImage != null) {
						imageView.setImageBitmap(cacheImage);
					} 					
				}
				
				myViewHolder.tv_myque_time.setText(mapItem.get("tv_time").toString());
				myViewHolder.tv_myque_question.setText(mapItem.get("tv_question").toString());
				myViewHolder.tv_myque_questate.setText(mapItem.get("tv_questate").toString());
				myViewHolder.tv_myque_location.setText(mapItem.get("tv_location").toString());
				// " " means no icon, so the view is cleared; otherwise the stored Integer id is
				// parsed back and shown.
				if(!mapItem.get("iv_quevote").equals(" ")){
					myViewHolder.iv_myque_quevote.setImageResource(Integer.parseInt(mapItem.get("iv_quevote").toString()));
				}else {
					myViewHolder.iv_myque_quevote.setImageDrawable(null);
				}
				if(!mapItem.get("iv_photoname").equals(" ")){
					myViewHolder.iv_myque_photo.setImageResource(Integer.parseInt(mapItem.get("iv_photoname").toString()));
				}else {
					myViewHolder.iv_myque_photo.setImageDrawable(null);
				}
				if(!mapItem.get("iv_newtip").equals(" ")){
					myViewHolder.iv_myque_newtip.setImageResource(Integer.parseInt(mapItem.get("iv_newtip").toString()));
				}else {
					myViewHolder.iv_myque_newtip.setImageDrawable(null);
				}
				
				// Question text colour follows the theme: one ARGB value for day (0), another for
				// night.
				if (MainActivity.iThemeType==0){
					myViewHolder.tv_myque_question.setTextColor(0xFF454545);
				} else {
					myViewHolder.tv_myque_question.setTextColor(0xFFB3CBE5);
				}
    		}catch (Exception e) {
    			// A failure while binding is only printed, and the row may be returned partly
    			// filled.
    			e.printStackTrace();
			}     		 
			return convertView;
    	}
    }

    /**
     * 提高Adapter的效率
     */
    static class MyViewHolder{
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
     * 更新好友问答成功后，进入主线程后更新UI显示
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//成功获取解析后的个人问题
			case GET_HELP_OK:
				// With no questions, only a toast is shown, the reload button comes back and the
				// method returns early (the fetch thread has already dismissed the dialog).
				if(ParseQueAns.listOtherUserQuestion.size() < 1){
					UtilModule.initToast(GetOtherHelpActivity.this, R.layout.my_toast, "该用户没有发布过求助", Toast.LENGTH_SHORT);
					ivTitleReload.setVisibility(View.VISIBLE);
					barReload.setVisibility(View.GONE);
					return;
				}
				//更新列表
				updateQuestionAdapter();
				
				ivTitleReload.setVisibility(View.VISIBLE);
				barReload.setVisibility(View.GONE);
				
				// The dialog is dismissed here as well, after the list has been updated.
				loadDialog.dismiss();
				break;
				
		    //联网失败
			case NETWORK_FAILED:
				UtilModule.initToast(GetOtherHelpActivity.this, R.layout.my_toast, "联网失败，请确保网络连接正常！", Toast.LENGTH_SHORT);
				ivTitleReload.setVisibility(View.VISIBLE);
				barReload.setVisibility(View.GONE);
				loadDialog.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}; 
	
    /**
     * 从服务器获取某用户问题数据的线程
     */
    class ThreadGetOtherHelp extends Thread {
    	public void run() {
    		try {
    			// Set before the network call, so reload touches are ignored while this runs.
    			isGetHelping = true;
    			
				DataProcess dtProcess = new DataProcess();
				// Command text in the bracketed form the server reply parser expects, carrying the
				// target account name.
				String strNetCmd = "[action=selmyque][accountname=" + strOtherAccountName + "]";
				String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId,2);
				// 如果返回值有误，则再取一次
				if(strTemp.length() < 4){
					// Only one retry; a second short reply falls through to NETWORK_FAILED.
					strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId,2);
				}
				Log.v("test", "GetOtherHelp.strTemp : " +strTemp);
				
				//关闭等待对话框
				if(loadDialog != null){
					loadDialog.dismiss();
				}
				
				//发送结果信息
				Message message = new Message();
				// A reply long enough but without state 0 (refused) is told as a failed fetch.
				if (strTemp.length()>3) {					
					if (strTemp.indexOf("<cd.state>0</cd.state>")>-1){
						// The shared question list is filled before the message is sent, so the
						// handler reads the new data.
						ParseQueAns.ParseQuestionList(strTemp,16,false);
						message.what = GET_HELP_OK;
					} else {
						message.what = NETWORK_FAILED;
					}
				} else {
					message.what = NETWORK_FAILED;
				}
				
				
				handler.sendMessage(message);
				
				// Cleared on both the normal and the exception path, so a failed fetch does not
				// block later reloads.
				isGetHelping = false;
    		} catch (Exception e) {
    			isGetHelping = false;
    			handler.sendEmptyMessage(NETWORK_FAILED);
			}			
    	}
    }
}
