/*
 * Shows three leaderboards (points, level and sub-users) and caches each in a static list, so a
 * list fetched once is reused by later instances of this screen. The type to show comes from the
 * iType extra or from one of three title buttons. It is shown from its cached list, or fetched by
 * ThreadUpdateRankList when that list is empty or the reload icon is tapped. The worker parses the
 * reply through GetRankingListInfo and ParseRankingList, then posts to myHandler, which rebuilds
 * the adapter on the UI thread. iNetCmdType selects the list at index iNetCmdType - 1, and
 * iCurNetState is shared with the worker threads; any value above zero blocks switching and
 * reloading.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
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
import com.dortaren.util.AsynImageLoader;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingActivity extends Activity {

	private RelativeLayout rl_rank_all = null;
	private RelativeLayout rl_title_btn = null;

	// 各类型排行榜数据
	private static ArrayList<HashMap<String,String>> listRankPoints_temp = new ArrayList<HashMap<String,String>>();
	private static ArrayList<HashMap<String,String>> listRanksGrade_temp = new ArrayList<HashMap<String,String>>();
	private static ArrayList<HashMap<String,String>> listRanksSubusers_temp = new ArrayList<HashMap<String,String>>();
	/**
	 * Holds the three static lists in the order points, level, sub-users, so a list's index is
	 * iNetCmdType - 1. Being static, the lists and their contents outlive each activity instance.
	 */
	private static ArrayList<ArrayList<HashMap<String,String>>> listType = new ArrayList<ArrayList<HashMap<String,String>>>();
	/**
	 * Last theme value seen in onStart; it is static like the lists.
	 */
	private static int iTempThemeType = 0;
	
	private int iNetCmdType = 1; // 当前查看的排行榜类型，1-积分榜，2-等级榜，3-子用户榜
	private int iCurNetState = 0; // 用于更新的线程运行控制，0-结束更新，1-开始联网
	
	private Button btn_pointRankList = null;
	private Button btn_rankGradeList = null;
	private Button btn_subUsersList = null;

	private ListView lvRanking;
	private ProgressDialog loadDialog = null;

	private AsynImageLoader mImageAsynLoader;
	private ProgressBar barReload;
	private ImageView titleReload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for the UtilModule.getPortrait calls in MyRankAdapter.
		context = getBaseContext();
		mImageAsynLoader = new AsynImageLoader();
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_account_rank);

		// 初始化各类型榜数据
		if (listType.size() != 3) {
			// listType is filled only once per process. A later onCreate finds three entries
			// already present and skips this, so every instance shares the same list objects.
			listType.add(listRankPoints_temp);
			listType.add(listRanksGrade_temp);
			listType.add(listRanksSubusers_temp);
		}
		
		// initUI also reads the iType extra into iNetCmdType, so it must run before the cache
		// check below chooses a list.
		initUI();
		
		// An empty list for the selected type triggers a fetch behind a modal loading dialog
		// rather than the reload bar. A filled list is shown at once without any network call.
		if (listType.get(iNetCmdType-1).size() < 1) {
			// 联网获取排行榜数据，然后再显示出来
			createDialog();
			iCurNetState = 1; // 加载期间不可切换排行榜
			new Thread(new ThreadUpdateRankList()).start();
		} else { 
			// 显示当前组件内的 排行榜数据
			lvRanking.setAdapter(GetRankingAdapter(iNetCmdType-1));
		}
	}

	private void initUI() {

		lvRanking = (ListView) findViewById(R.id.lv_RankingList);
		btn_pointRankList = (Button) findViewById(R.id.btn_pointRankList);
		btn_rankGradeList = (Button) findViewById(R.id.btn_rankGrade);
		btn_subUsersList = (Button) findViewById(R.id.btn_subUsersList);
		
		rl_title_btn = (RelativeLayout) findViewById(R.id.ll_title_btn);
		rl_rank_all = (RelativeLayout) findViewById(R.id.rl_all_rank);
		
		barReload = (ProgressBar)findViewById(R.id.prog_ranklist_update);             
		titleReload = (ImageView)findViewById(R.id.iv_ranklist_reload);     
		// The reload icon swaps its pressed image on down and up, and only the up event starts a
		// reload. Returning false leaves the event to the view's normal handling.
		titleReload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {                       	
					titleReload.setBackgroundResource(R.drawable.title_reload_selected);   
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					titleReload.setBackgroundResource(R.drawable.title_reload_normal);
					// While a fetch runs, iCurNetState is at least 1 (the progress thread cycles
					// it from 1 to 6), so any value above 0 means busy.
					if(iCurNetState > 0) {
						UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
								"正在联网请稍候！", Toast.LENGTH_SHORT);
						return false;
					}
					//第一次点击刷新或者刷新完成，可以重新刷数据。
					listType.get(iNetCmdType-1).clear();
					titleReload.setVisibility(View.GONE);
					barReload.setVisibility(View.VISIBLE);
					barReload.setProgress(0); 
					iCurNetState = 1; // 启动联网更新排行榜
					// Two threads start here. reloadProgress animates the bar by stepping
					// iCurNetState, and ThreadUpdateRankList fetches the list and sets the state
					// to 0, which ends both.
					new Thread(new reloadProgress()).start();
					new Thread(new ThreadUpdateRankList()).start();
				}
				return false;
			}		 
		});  
		
		// 积分排行榜按钮，点击响应事件
		btn_pointRankList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN only moves the highlight to this segment, or shows a toast while
				// busy; the list itself switches on ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (iCurNetState > 0) {
						UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
								"正在联网请稍候！", Toast.LENGTH_SHORT);
					} else {
						btn_pointRankList
								.setBackgroundResource(R.drawable.title_button_group_left_selected);
						btn_rankGradeList
								.setBackgroundResource(R.drawable.title_button_group_middle_normal);
						btn_subUsersList
								.setBackgroundResource(R.drawable.title_button_group_right_normal);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A cached list is shown directly; a fetch starts only when this type is still
					// empty. Neither happens while another fetch is running, since that fetch fills
					// the list of the current type.
					if(listRankPoints_temp.isEmpty()){
						if (iCurNetState == 0) {
							iCurNetState = 1;
							iNetCmdType = 1;
							new Thread(new ThreadUpdateRankList()).start();
						}
					} else if (iCurNetState == 0) {
						iNetCmdType = 1;
						lvRanking.setAdapter(GetRankingAdapter(iNetCmdType-1));
					}
				}
				return false;
			}
		});

		// 等级榜按钮，点击响应事件
		btn_rankGradeList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Highlight only, as for the points button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (iCurNetState > 0) {
						UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
								"正在联网请稍候！", Toast.LENGTH_SHORT);
					} else {
						btn_rankGradeList
								.setBackgroundResource(R.drawable.title_button_group_middle_selected);
						btn_pointRankList
								.setBackgroundResource(R.drawable.title_button_group_left_normal);
						btn_subUsersList
								.setBackgroundResource(R.drawable.title_button_group_right_normal);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// Same flow as the points button, for list index 1.
					if(listRanksGrade_temp.isEmpty()){

						if (iCurNetState == 0) {
							iCurNetState = 1;
							iNetCmdType = 2;
							// 启动联网更新排行榜
							new Thread(new ThreadUpdateRankList()).start();
						}
					} else if (iCurNetState == 0) {
						// 显示当前组件内的 排行榜数据
						iNetCmdType = 2;
						lvRanking.setAdapter(GetRankingAdapter(iNetCmdType-1));
					}
				}
				return false;
			}
		});
		
		// 子用户榜按钮，点击响应事件
		btn_subUsersList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Highlight only, as for the points button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (iCurNetState > 0) {
						UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
								"正在联网请稍候！", Toast.LENGTH_SHORT);
					} else {
						btn_subUsersList
								.setBackgroundResource(R.drawable.title_button_group_right_selected);
						btn_pointRankList
								.setBackgroundResource(R.drawable.title_button_group_left_normal);
						btn_rankGradeList
								.setBackgroundResource(R.drawable.title_button_group_middle_normal);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// Same flow as the points button, for list index 2.
					if(listRanksSubusers_temp.isEmpty()){

						if (iCurNetState == 0) {
							iCurNetState = 1;
							iNetCmdType = 3;
							// 启动联网更新排行榜
							new Thread(new ThreadUpdateRankList()).start();
						}
					} else if (iCurNetState == 0) {
						// 显示当前组件内的 排行榜数据
						iNetCmdType = 3;
						lvRanking.setAdapter(GetRankingAdapter(iNetCmdType-1));
					}
				}
				return false;
			}
		});

		// When extras exist, iType must hold a decimal string such as "2", which replaces the
		// default of 1. A bundle without iType gives parseInt a null, and parseInt throws.
		Bundle mBundle = new Bundle();
		mBundle = this.getIntent().getExtras();
		if (mBundle != null) {
			String sType = mBundle.getString("iType");
			iNetCmdType = Integer.parseInt(sType);
		}

		btn_pointRankList = (Button) findViewById(R.id.btn_pointRankList);
		btn_rankGradeList = (Button) findViewById(R.id.btn_rankGrade);
		btn_subUsersList = (Button) findViewById(R.id.btn_subUsersList);
		// Highlights the segment for the starting type; a value outside 1 to 3 highlights none.
		switch (iNetCmdType) {
		case 1:
			btn_pointRankList
					.setBackgroundResource(R.drawable.title_button_group_left_selected);
			break;
		case 2:
			btn_rankGradeList
					.setBackgroundResource(R.drawable.title_button_group_middle_selected);
			break;
		case 3:
			Log.v("msg", "In ininUI mothed,iNetCmdType : " + iNetCmdType);
			btn_subUsersList
					.setBackgroundResource(R.drawable.title_button_group_right_selected);
			break;
		default:break;
		}
		
		lvRanking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 通过给Intent传递不同的项目序号，来区分是哪个项目被点击了
				if (position < listType.get(iNetCmdType - 1).size()) {
					Intent intent = new Intent();
					Bundle mbundle = new Bundle();
					mbundle.putString("accountname", listType.get(iNetCmdType - 1).get(position).get("accountname"));
					intent.putExtras(mbundle);
					intent.setClass(RankingActivity.this, AccountOtherUserActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		});

	}

	// 获取排行榜信息数据，解析保存于数组中，然后显示到界面上
	void GetRankingListInfo(String strSource, int iListType) {

		// 联网获取数据成功
		if (strSource.indexOf("<cd.state>0</cd.state>") >= 0) {
			// Only replies containing a zero state tag are parsed. Each pass takes the text from
			// an opening account tag up to its closing tag, then searches on from that closing
			// tag. For "<account>A</account><account>B</account>" it passes "<account>A" and then
			// "<account>B". An opening tag with no closing tag ends the scan.
			int iPos1 = 0;
			while (true) {

				iPos1 = strSource.indexOf("<account>", iPos1);
				if (iPos1 < 0)
					break;
				int iPos2 = strSource.indexOf("</account>", iPos1);
				if (iPos2 < 0)
					break;

				ParseRankingList(strSource.substring(
						iPos1, iPos2));
				iPos1 = iPos2;
			}
		}
	}

	// 解析排行榜回应数据单元
	public void ParseRankingList(String strUnit) {

		// Each of the seven tags is matched at its first occurrence in the unit. A found pair
		// counts even when empty, so "<nickname></nickname>" yields "" and still counts.
		String strAccountName = "";
		String strGender = "";
		String strNickname = "";
		String strAllPoint = "";
		String strAccountLevel = "";
		String strSubUserNum = "";
		String portrait = "";

		int iCount = 0;

		int iPos3, iPos4;
		iPos3 = strUnit.indexOf("<accountname>");
		if (iPos3 >= 0) {
			iPos3 += "<accountname>".length();
			iPos4 = strUnit.indexOf("</accountname>", iPos3);
			if (iPos4 > 0) {
				strAccountName = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<gender>");
		if (iPos3 >= 0) {
			iPos3 += "<gender>".length();
			iPos4 = strUnit.indexOf("</gender>", iPos3);
			if (iPos4 > 0) {
				strGender = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<nickname>");
		if (iPos3 >= 0) {
			iPos3 += "<nickname>".length();
			iPos4 = strUnit.indexOf("</nickname>", iPos3);
			if (iPos4 > 0) {
				strNickname = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<allpoint>");
		if (iPos3 >= 0) {
			iPos3 += "<allpoint>".length();
			iPos4 = strUnit.indexOf("</allpoint>", iPos3);
			if (iPos4 > 0) {
				strAllPoint = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<accountlevel>");
		if (iPos3 >= 0) {
			iPos3 += "<accountlevel>".length();
			iPos4 = strUnit.indexOf("</accountlevel>", iPos3);
			if (iPos4 > 0) {
				strAccountLevel = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<portrait>");
		if (iPos3 >= 0) {
			iPos3 += "<portrait>".length();
			iPos4 = strUnit.indexOf("</portrait>", iPos3);
			if (iPos4 > 0) {
				portrait = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}
		iPos3 = strUnit.indexOf("<subusernum>");
		if (iPos3 >= 0) {
			iPos3 += "<subusernum>".length();
			iPos4 = strUnit.indexOf("</subusernum>", iPos3);
			if (iPos4 > 0) {
				strSubUserNum = strUnit.substring(iPos3, iPos4);
				iCount++;
			}
		}

		// A unit is kept only when all seven fields were found, so a unit without subusernum is
		// dropped. It goes to the list chosen by iNetCmdType, which the iCurNetState checks keep
		// fixed while a fetch runs.
		if (iCount == 7) {
			HashMap<String, String> mapItem = new HashMap<String, String>();
			mapItem.put("accountname", strAccountName);
			mapItem.put("gender", strGender);
			mapItem.put("nickname", strNickname);
			mapItem.put("allpoint", strAllPoint);
			mapItem.put("accountlevel", strAccountLevel);
			mapItem.put("subusernum", strSubUserNum);
			mapItem.put("portrait", portrait);

			listType.get(iNetCmdType - 1).add(mapItem);
		}

	}

	/**
	 * Display rows of the adapter built last. MyRankAdapter.getView reads this field, so it is
	 * replaced each time a new adapter is built and set.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	Context context;

	/**
	 * Builds display rows from the cached list at iListType (0 to 2). The name shows the nickname
	 * when it is non-empty, else the account name, and numbers get their labels. An empty portrait
	 * becomes a built-in drawable id chosen by gender: "1" gives portrait_sys_1, anything else
	 * portrait_sys_2.
	 */
	public ListAdapter GetRankingAdapter(int iListType) {

		listItem = new ArrayList<HashMap<String, Object>>();
		for (int k = 0; k < listType.get(iListType).size(); k++) {
			HashMap<String, Object> mapItem = new HashMap<String, Object>();

			// This entry is overwritten below by the nickname or account-name choice.
			mapItem.put("accountname",
					listType.get(iListType).get(k).get("accountname"));
			String portrait = listType.get(iListType).get(k).get("portrait");
			String strGender = listType.get(iListType).get(k).get("gender");
			if(portrait.length()<1){
				if(strGender.equals("1")){
					mapItem.put("portrait", R.drawable.portrait_sys_1);
				}else{
					mapItem.put("portrait", R.drawable.portrait_sys_2);
				}
			} else {
					mapItem.put("portrait", portrait);
			}
			// Gender is stored under iv_gender for MyRankAdapter's portrait fallback.
			mapItem.put("iv_gender", strGender);
			
			if(listType.get(iListType).get(k).get("nickname")!=null&&!listType.get(iListType).get(k).get("nickname").equals("")){
				mapItem.put("accountname",
				listType.get(iListType).get(k).get("nickname"));
			} else {
				mapItem.put("accountname",
				listType.get(iListType).get(k).get("accountname"));
			}
			
			mapItem.put("allpoint", "积分："
					+ listType.get(iListType).get(k).get("allpoint"));
			mapItem.put(
					"accountlevel",
					"等级："
							+ listType.get(iListType).get(k).get(
									"accountlevel"));
			mapItem.put(
					"subusernum",
					"子用户："
							+ listType.get(iListType).get(k).get(
									"subusernum"));

			listItem.add(mapItem);
		}

		// MyRankAdapter does its own row binding. The from and to arrays still go to
		// SimpleAdapter, which supplies the row count from listItem.
		SimpleAdapter listSetAdapter = new MyRankAdapter(
				RankingActivity.this, listItem,
				R.layout.item_subuser,
				new String[] {"portrait", "accountname", "gender", "allpoint",
				"accountlevel", "subusernum" },
				new int[] { R.id.iv_subuser_portrait, R.id.tv_subuser_nickname,R.id.iv_subuser_gender,
				R.id.tv_subuser_allpoint, R.id.tv_subuser_accountlevel,
				R.id.tv_subuser_subusernum });

		return listSetAdapter;
	}
	
	/**
	 * Caches one row's subviews in the row view's tag, so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
		// 选项数据域
		ImageView portrait;// 头像
		ImageView gender;// 性别
		TextView accountname;// 用户昵称
		TextView allpoint;// 用户积分
		TextView accountlevel;// 用户等级
		TextView subusernum;// 子用户个数
	}
	
	/**
	 * Binds each row itself from the activity's listItem, choosing between built-in and remote
	 * portraits.
	 */
	class MyRankAdapter extends SimpleAdapter{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, Object> mapItem;

		public MyRankAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A null convertView means a new row, so it is inflated and its holder cached.
			// Otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_subuser, null);
				holder = new ViewHolder();

				// 绑定视图数据域
				holder.portrait = (ImageView) convertView
						.findViewById(R.id.iv_subuser_portrait);// 头像
				holder.accountname = (TextView) convertView
						.findViewById(R.id.tv_subuser_nickname);// 用户昵称
				holder.accountlevel = (TextView) convertView
						.findViewById(R.id.tv_subuser_accountlevel);// 用户等级
				holder.allpoint = (TextView) convertView
						.findViewById(R.id.tv_subuser_allpoint);// 用户积分
				holder.gender = (ImageView) convertView
						.findViewById(R.id.iv_subuser_gender);// 性别
				holder.subusernum = (TextView) convertView
						.findViewById(R.id.tv_subuser_subusernum);// 子用户的个数

				// 缓存控件
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Choosing the portrait: a string under five characters falls back to the gender
			// default. An all-digit string is a drawable id from GetRankingAdapter. A string
			// containing "portrait" names a built-in image resolved by UtilModule. Anything else
			// is loaded from the network.
			mapItem = listItem.get(position);
			Log.v("msg", "mapItem: "+mapItem);
			// 读取其中的图片类型
			String portrait = mapItem.get("portrait").toString();
			// 如果图片为空显示系统默认男女图片，如果找不到图片显示系统图片
			if (portrait.length() < 5) {
				int id = UtilModule.getPortrait(context, null, mapItem
						.get("iv_gender").toString());
				// 显示系统图片
				holder.portrait.setImageResource(id);
			} else {
				if (UtilModule.isInteger(portrait)) {
					int id = Integer.parseInt(portrait);
					// 显示系统图片
					holder.portrait.setImageResource(id);
				}  else {
					// 是否使用系统图片
					if (portrait.indexOf("portrait") > -1) {
						int id = UtilModule.getPortrait(context, portrait, mapItem
								.get("iv_gender").toString());
						holder.portrait.setImageResource(id);
					} else {
						// 自定义图片
						Log.i("msg", "自定义头像:" + portrait);
						// 设置任务编号
						ImageView imageView = holder.portrait;
						// The tag ties this view to the current portrait and position. When the
						// row is recycled for another position its tag changes, so findViewWithTag
						// in the callback no longer finds it and a late image cannot land on the
						// wrong row.
						imageView.setTag(portrait + "_" + position);
						// 如果没有网络图片的家载入默认图片，根据性别判断，1为男性
						if (mapItem.get("iv_gender").toString().equals("1")) {
							imageView
									.setImageResource(R.drawable.portrait_sys_1);
						} else {
							imageView
									.setImageResource(R.drawable.portrait_sys_2);
						}

						// If a bitmap comes back it is shown at once; otherwise the view keeps the
						// placeholder until imageLoaded finds it by tag.
						Bitmap cachedImage = mImageAsynLoader.loadDrawable(
								portrait + "_" + position,
								new AsynImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap imageDrawable,
											String imageName) {
										ImageView imageViewByTag = (ImageView) lvRanking
												.findViewWithTag(imageName);
										Log.i("msg", "imageName:"+ imageName+":"+imageDrawable);
										if (imageViewByTag != null) {
											imageViewByTag
													.setImageBitmap(imageDrawable);
										}
									}
								});

						Log.i("msg", "cachedImage:" + cachedImage);
						if (cachedImage != null) {
							imageView.setImageBitmap(cachedImage);
						}
					}
				}
			}

			// Every text key read here is set by GetRankingAdapter. The gender image is set only
			// when the row map has a gender entry holding a drawable id.
			holder.accountname.setText(mapItem.get("accountname").toString());
			holder.accountlevel.setText(mapItem.get("accountlevel").toString());
			holder.allpoint.setText(mapItem.get("allpoint").toString());
			if(mapItem.get("gender")!=null){
				holder.gender.setImageResource(Integer.parseInt(mapItem.get("gender").toString()));
			}
			holder.subusernum.setText(mapItem.get("subusernum").toString());

			return convertView;
		}
	}
	/**
	 * Message codes the worker threads send to myHandler.
	 */
	protected static final int GETACCOUNTINFO =  0X115;
	protected static final int UPDATEINFO_OK = 0X110;
	protected static final int NETWORK_FAILED = 0X101;
	
	protected static final int RELOAD_UPDATE = 0X113;
	protected static final int RELOAD_END = 0X114;
	
	/**
	 * Created with the activity on the UI thread, so adapter swaps, toasts, dialogs and bar
	 * changes asked for by the worker threads all run here.
	 */
	Handler myHandler = new Handler() { // 定义一个Handler，用于处理下载线程与UI间通讯
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) { // 判断标志位
			case UPDATEINFO_OK:
				//解析获取列表
				if(listType.get(iNetCmdType-1).size()<1){
					UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
							"排行榜为空，请重试！", Toast.LENGTH_SHORT);
					break;
				} else {
					// 显示排行榜用户列表
					lvRanking.setAdapter(GetRankingAdapter(iNetCmdType-1));
				}
				
				break;
			case NETWORK_FAILED:
				UtilModule.initToast(RankingActivity.this, R.layout.my_toast,
						"联网失败，请重试", Toast.LENGTH_SHORT);
				// The dialog button does nothing beyond closing the dialog.
				new AlertDialog.Builder(RankingActivity.this)
				.setIcon(R.drawable.icon_failed)
				.setTitle("联网失败")
				.setMessage("连接网络失败，请确保网络连接正常！")
				.setPositiveButton(R.string.btn_know,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
							}
						}).show();
				break;
			case RELOAD_UPDATE:
				// The bar shows the state value itself, which cycles from 1 to 6.
				barReload.setProgress(iCurNetState); 
				break;
			case RELOAD_END:
				// Swaps back to the reload icon once reloadProgress has finished.
				barReload.setVisibility(View.GONE);
				titleReload.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	// 联网更新排行榜列表
	class ThreadUpdateRankList extends Thread {
		@Override
		public void run() {
			try {
				// Runs the fetch off the UI thread. The command carries the current account name
				// and the list type 1 to 3, e.g. accountrank=2 for the level list.
				DataProcess MyServer = new DataProcess();

				// 联网获取排行榜数据
				String strNetCmd = "[action=getaccountlist]" + "[accountname="
						+ UtilModule.strAccountName + "]" + "[accountrank="
						+ iNetCmdType + "]";
				Log.v("test","ThreadUpdateRankList"+ strNetCmd);

				String strTemp = MyServer.NetConnection(2, strNetCmd,
						UtilModule.strUserId, 2);
				// A reply shorter than four characters counts as no reply, so the request is sent
				// once more. A second short reply leads to NETWORK_FAILED.
				if (strTemp.length() < 4) {
					// 发送第二次
					strTemp = MyServer.NetConnection(2, strNetCmd,
							UtilModule.strUserId, 2);
				}
				Log.v("test","ThreadUpdateRankList"+strTemp);
				// Dismisses the loading dialog shown by onCreate, if there is one.
				if (loadDialog != null) {
					loadDialog.dismiss();
				} 

				Message message = new Message();
				if (strTemp.length() > 3) {
					// 解析当前类型的排行榜数据
					listType.get(iNetCmdType - 1).clear();
					GetRankingListInfo(strTemp, iNetCmdType - 1);
					message.what = UPDATEINFO_OK;
				} else {
					// 无网络连接
					message.what = NETWORK_FAILED;
				}
				myHandler.sendMessage(message);
				// The state returns to 0 after the message is posted, which also stops
				// reloadProgress on its next check. The lock keeps a step of reloadProgress from
				// undoing the reset.
				synchronized (RankingActivity.this) {
					iCurNetState = 0;
				}
			} catch (Exception e) {
				// No message is posted here, so the list keeps its current display. Resetting the
				// state ends reloadProgress and unlocks the buttons.
				synchronized (RankingActivity.this) {
					iCurNetState = 0;
				}
				e.printStackTrace();
			}
		}
	}
	
	public void createDialog() {
		// A new dialog is built unless the existing one is still showing, so repeated calls never
		// stack two dialogs.
		if (loadDialog != null) {
			if (!loadDialog.isShowing()) {
				loadDialog = new ProgressDialog(this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				loadDialog.show();
			}
		} else {
			loadDialog = new ProgressDialog(this);
			loadDialog.setIndeterminate(true);
			loadDialog.setMessage("正在加载数据，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}
	} 
	
	/**
	 * Animates the reload bar while a fetch runs. Every 300 ms it posts the current state and then
	 * advances it through 1, 2 … 6 and back to 1; for example 6 + 1 = 7 wraps to 1.
	 */
	class  reloadProgress extends Thread{
		@Override
		public void run(){ 			
			while(iCurNetState>0){
				try { 
					Thread.sleep(150);
					if(iCurNetState>=1){
						if(iCurNetState>6) iCurNetState = 1;
						// 更新进度条
						Message message = new Message();
						message.what = RELOAD_UPDATE;
						myHandler.sendMessage(message); 
					}else{
						// A zero state here means the fetch finished during the sleep.
						break;
					}
					Thread.sleep(150);
					synchronized (RankingActivity.this) { // 检查与递增一步完成，不覆盖联网线程的清零
						if(iCurNetState>=1){
							iCurNetState     = iCurNetState + 1;
							if(iCurNetState>6) iCurNetState = 1; 
						}else{
							break;
						}
					}
				} catch (Exception e){
					// Any exception, such as an interrupt during sleep, stops the animation and
					// sets the state to 0.
					iCurNetState = 0;
					e.printStackTrace();
					break;
				}
			}
			// 发消息通知界面修改数据显示样式
			Message messageEnd = new Message();
			// RELOAD_END is posted whether the loop ended because the state reached 0 or because
			// of an exception.
			messageEnd.what = RELOAD_END;
			myHandler.sendMessage(messageEnd); 
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();

		// Records the theme last seen. switchTheme runs on every start regardless, so returning
		// after a theme change restyles the screen.
		if (MainActivity.iThemeType != iTempThemeType) {
			iTempThemeType = MainActivity.iThemeType;
		}
		switchTheme();
	}

	@SuppressWarnings("deprecation")
	public void switchTheme() {
		if (MainActivity.iThemeType == 0) {
			rl_title_btn.setBackgroundResource(R.drawable.bg_main_title);
			rl_rank_all.setBackgroundColor(Color.WHITE);
			lvRanking.setDivider(getResources().getDrawable(
					R.drawable.list_divider));
		} else {
			rl_title_btn.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			rl_rank_all.setBackgroundResource(R.drawable.global_background_nightmode);
			lvRanking.setDivider(getResources().getDrawable(
					R.drawable.divide_line));
		}
	} 
	
}
