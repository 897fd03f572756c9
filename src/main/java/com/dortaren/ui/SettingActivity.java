/*
 * Lets the user edit app settings and pick a province and city. On creation it reads the stored
 * city from the database and turns it into spinner positions. It then fills both spinners and
 * builds a five-row settings list whose rows toggle or choose values in the cdsetting table.
 * Choosing a city writes it to cduserinfo and, unless an update is already running, starts a
 * background thread that sends the location to the server and reports back through myHandler. The
 * flags isStartState, isSelProvince and isUpdateCity coordinate the spinner callbacks and that
 * thread.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends Activity {
	private ListView lvSetting;
	private Spinner spProvince;
	private Spinner spCity;
	private int iCurProvinceIdx = 0;     //当前所选省份索引
	private int iCurCityIdx = 0;       //当前所选城市索引
	private ArrayAdapter<String> adapterCity;
	private String strSettingCity = "";
	/**
	 * Stays true until the city spinner's first selection callback after start. While it is true,
	 * province selections are ignored, and that first city callback only clears this flag instead
	 * of saving.
	 */
	private boolean isStartState = true;
	/**
	 * Set before a ThreadUpdateCity starts and cleared by the thread near its end. City picks made
	 * while a request runs are still saved to the database but start no second request.
	 */
	private boolean isUpdateCity = false;       //标识当前是否是更新城市状态。
	/**
	 * Set when the province changes, so the next city callback (caused by the rebuilt city
	 * adapter) saves that province's first city; it is cleared after that callback.
	 */
	private boolean isSelProvince = false;   
	private ProgressDialog loadDialog;
	private Context context;
	/**
	 * Array sizes used by getRegionInfo, one per strAllInfo entry. Entry n must hold at most
	 * iInfoNum[n] ';'-terminated names, and any index passing the strAllInfo length check must
	 * also fall within these 28 values.
	 */
	private int[] iInfoNum = {33,21,13,17,11,18,
								  11,14,21,14,16,
								  9,17,12,10,13,
								  14,11,11,9,16,
								  19,9,14,18,5,
								  8,7};
	
	/**
	 * Result codes that ThreadUpdateCity sends and myHandler turns into a toast or dialog.
	 */
	protected static final int UPDATE_CITY_EXCEPTION = 0x102;
	protected static final int NETWORK_FAILED        = 0x103;
	protected static final int UPDATE_CITY_SUCCESS   = 0x104;
	//Handler更新UI.
    Handler myHandler=new Handler(){  
    	
        // Runs on the thread that created the Handler, which is the UI thread since it is built
        // with the activity, so the worker thread hands its result here instead of touching views.
        // Codes not listed only reach the base handler.
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        		case UPDATE_CITY_SUCCESS:
        		    UtilModule.initToast(SettingActivity.this, R.layout.my_toast,"保存城市信息成功！", Toast.LENGTH_SHORT);
        			break;
        		case NETWORK_FAILED:
        			new AlertDialog.Builder(SettingActivity.this)
        			.setIcon(R.drawable.icon_failed)
        			.setTitle("联网失败")
        			.setMessage("网络连接异常，请确保网络连接正常！ ^_^")
        			.show();
        			break;
        		case UPDATE_CITY_EXCEPTION:
        			UtilModule.initToast(SettingActivity.this, R.layout.my_toast,"更新城市信息异常！", Toast.LENGTH_SHORT);
        			break;
        	}
        	super.handleMessage(msg);  
        }  
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        
        context = getBaseContext();
        spProvince = (Spinner)findViewById(R.id.selprovince);
        spCity = (Spinner)findViewById(R.id.selcity);
        
        // The saved city is read before the spinners are filled, so the indices computed next
        // decide both initial selections.
        Database db = new Database(context);
        String strCity = db.sqlRead("cduserinfo", "city"); 
        db.dbClose();
        
        getProvinceAndCityIdx(strCity);
        
        // The province adapter must be set and selected before updateCityList, which reads a
        // municipality's name from the province spinner.
        updateProvinceList();
        spProvince.setSelection(iCurProvinceIdx);
        
        updateCityList();
        spCity.setSelection(iCurCityIdx);
	
        lvSetting = (ListView)findViewById(R.id.lv_list_setting);
		lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.v("setOnItemClickListener", ""+position);
				// Positions follow the row order built in GetSettingAdapter: 0 reply alert, 1 auto
				// location, 2 compression, 3 voice input, 4 yuncha. Changing one order means
				// changing the other.
				if(position == 0)
				{
					Database db = new Database(context);
					// Flips the in-memory flag and stores it as "1" or "0", then rebuilds the
					// adapter because the rows are a snapshot taken when the adapter was made.
					if(UtilModule.isAutoReply)
				    {
						UtilModule.isAutoReply = false;
						db.sqlUpdate("cdsetting", "realtimereply", "0");
				    }
					else
					{
						UtilModule.isAutoReply = true;
						db.sqlUpdate("cdsetting", "realtimereply", "1");
					}
					
					db.dbClose();
					lvSetting.setAdapter(GetSettingAdapter());
				}
				else if(position == 1)
				{
					Database db = new Database(context);
					if(UtilModule.isAutoLocation)
				    {
						UtilModule.isAutoLocation = false;
						db.sqlUpdate("cdsetting", "updtlocation", "0");
				    }
					else
					{
						UtilModule.isAutoLocation = true;
						db.sqlUpdate("cdsetting", "updtlocation", "1");
					}
					
					db.dbClose();
					lvSetting.setAdapter(GetSettingAdapter());
				}
				else if(position == 2)
				{
					SelCompressModel();
				}
				else if(position == 3)
				{
					SelVoiceType();
				}
				else if(position == 4)   //是否使用云查的设置
				{
					Database db = new Database(context);
					// A stored 1 becomes 0 and any other number becomes 1; parseInt throws if the
					// column is not numeric.
					int yuncha = Integer.parseInt(db.sqlRead("cdsetting", "yuncha"));
					
					if(yuncha == 1)
						db.sqlUpdate("cdsetting", "yuncha", "0");
					else
						db.sqlUpdate("cdsetting", "yuncha", "1");
					
					db.dbClose();
					lvSetting.setAdapter(GetSettingAdapter());
				}
			}
			
		});
		
		lvSetting.setAdapter(GetSettingAdapter());
    }
	
	/**
	 * The picked index is stored 1-based, so the first item is saved as 1, and GetSettingAdapter
	 * maps it back to a label. The cancel button closes the dialog without writing.
	 */
	public void SelCompressModel()
    {
		new AlertDialog.Builder(this).setTitle("图片压缩类型")  
          .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){  
            public void onClick(DialogInterface dialog, int whichButton)  
            {}  
          })  
        .setItems(UtilModule.strPhotoCompressTip, new DialogInterface.OnClickListener(){  
          public void onClick(DialogInterface dialog, int picItem)  
          {
        	Database db = new Database(context);
        	db.sqlUpdate("cdsetting", "photocompressmodel", ""+(picItem+1));
        	db.dbClose();
        	
        	lvSetting.setAdapter(GetSettingAdapter());
          }  
        }).create().show();
    }
	
	/**
	 * Works like SelCompressModel but stores the picked index 0-based, which GetSettingAdapter
	 * uses directly as an index into strVoiceType.
	 */
	public void SelVoiceType()
    {
		new AlertDialog.Builder(this).setTitle("语音输入法")  
          .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){  
            public void onClick(DialogInterface dialog, int whichButton)  
            {}  
          })  
        .setItems(UtilModule.strVoiceType, new DialogInterface.OnClickListener(){  
          public void onClick(DialogInterface dialog, int picItem)  
          {
        	Database db = new Database(context);
        	db.sqlUpdate("cdsetting", "voicetype", ""+picItem);
        	db.dbClose();
        	
        	lvSetting.setAdapter(GetSettingAdapter());
          }  
        }).create().show();
    }
	
	/**
	 * Builds the five setting rows from the UtilModule flags and three cdsetting columns, read
	 * through one database handle that is closed after the last read. Each row maps tv_title,
	 * tv_content and iv_check to the item layout's views, with iv_check holding a drawable id.
	 */
	public ListAdapter GetSettingAdapter()
	{
		ArrayList<HashMap<String,Object>> listSetting = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> mapItem = null;
		
		mapItem = new HashMap<String,Object>();
		mapItem.put("tv_title", "回复实时提醒");
		mapItem.put("tv_content", "实时接收您求助的最新回复");
		if(UtilModule.isAutoReply)
		    mapItem.put("iv_check", R.drawable.btn_check_on);
		else
			mapItem.put("iv_check", R.drawable.btn_check_off);
		listSetting.add(mapItem);
		
		mapItem = new HashMap<String,Object>();
		mapItem.put("tv_title", "自动更新位置");
		mapItem.put("tv_content", "软件启动时自动更新位置信息");
		if(UtilModule.isAutoLocation)
		    mapItem.put("iv_check", R.drawable.btn_check_on);
		else
			mapItem.put("iv_check", R.drawable.btn_check_off);
		listSetting.add(mapItem);
		
		Database db = new Database(context);
		int iCompressModel = Integer.parseInt(db.sqlRead("cdsetting", "photocompressmodel"));
		// A stored 3 shows tip[2], a stored 2 shows tip[1], and any other number falls back to
		// tip[0]. For example, picking the first dialog item stores 1, which shows tip[0].
		String strCompressModel = UtilModule.strPhotoCompressTip[0];
		if(iCompressModel == 3)
			strCompressModel = UtilModule.strPhotoCompressTip[2];
		else if(iCompressModel == 2)
			strCompressModel = UtilModule.strPhotoCompressTip[1];
		
		HashMap<String,Object> mapItem1 = new HashMap<String,Object>();	
		mapItem1.put("tv_title", "图片压缩模式");
		mapItem1.put("tv_content", strCompressModel);
		mapItem1.put("iv_check", R.drawable.btn_menu_more_big);
		listSetting.add(mapItem1);
		
		int voicetype = Integer.parseInt(db.sqlRead("cdsetting", "voicetype"));
		HashMap<String,Object> mapItem2 = new HashMap<String,Object>();	
		mapItem2.put("tv_title", "语音输入法");
		// The stored voicetype must be a valid index into strVoiceType, or this line throws.
		mapItem2.put("tv_content", UtilModule.strVoiceType[voicetype]);
		mapItem2.put("iv_check", R.drawable.btn_menu_more_big);
		listSetting.add(mapItem2);
		
		int yuncha = Integer.parseInt(db.sqlRead("cdsetting", "yuncha"));
		db.dbClose();
		
		mapItem = new HashMap<String,Object>();
		mapItem.put("tv_title", "是否使用云查");
		mapItem.put("tv_content", "求助是否优先使用云查");
		// The check is shown when yuncha is 0, which is the reverse of the first two rows, where a
		// true flag shows it.
		if(yuncha == 0)
		    mapItem.put("iv_check", R.drawable.btn_check_on);
		else
			mapItem.put("iv_check", R.drawable.btn_check_off);
		listSetting.add(mapItem);
		
		SimpleAdapter listSetAdapter = new SimpleAdapter(
				context,
				listSetting,//需要绑定的数据
				R.layout.item_setting_other,//每一行的布局
				//动态数组中的数据源的键对应到定义布局的View中
				new String[] {"tv_title", "tv_content", "iv_check"},    
				new int[] {R.id.tx_item_title, R.id.tx_item_content, 
						   R.id.iv_item_check}
		    );
		
		return listSetAdapter;
	}
	
	/**
	 * Back finishes the activity and reports the key as handled; other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean isSupRet = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			isSupRet = true;
		}
		else
		{
			isSupRet = super.onKeyDown(keyCode,event);
		}
		
		return isSupRet;
	}
	
	/**
	 * Turns a stored city name into spinner positions. A municipality's position in strZhiCity
	 * becomes the province position, with city 0. Otherwise each strAllInfo entry from 1 up is
	 * searched: a substring hit is confirmed by an exact match among its ';'-separated names, and
	 * the province position is k + 5. For example, name 2 of entry 1 gives province 6 and city 2.
	 * The outer loop does not stop at a match, so a later matching entry overwrites the indices.
	 */
	public void getProvinceAndCityIdx(String strCity)
	{
		// strCity must not be null; the unknown-city value leaves both indices at 0.
		if(strCity.equals("未知城市"))   //如果是未知城市的情况
			return ;
		else
		{
			String[] strZhiCity = {"北京", "上海", "天津", "重庆", "香港", "澳门"};
			for(int i = 0; i < strZhiCity.length; i++)
			{
				if(strCity.equals(strZhiCity[i]))   //如果当前选中城市为直辖市。
				{
					iCurProvinceIdx = i;
					iCurCityIdx = 0;
					return ;
				}
			}
			
			for(int k = 1; k < UtilModule.strAllInfo.length; k++)
			{
				if(UtilModule.strAllInfo[k].indexOf(strCity) > -1)
				{
					String[] strCitys = UtilModule.strAllInfo[k].split(";");
					for(int j = 0; j < strCitys.length; j++)
					{
						if(strCitys[j].equals(strCity))   //找到城市索引
						{
							iCurProvinceIdx = k + 5;   //加 5 表示跳过前面 6 个直辖市、
							iCurCityIdx = j;
							
							Log.v("getProvinceAndCityIdx", "2: " + iCurProvinceIdx + "|" + iCurCityIdx);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the province spinner from strAllInfo entry 0. Its listener acts only once isStartState
	 * is cleared, so the selection set in onCreate does not rebuild the city list.
	 */
	public void updateProvinceList()
	{
		String[] strRegion = getRegionInfo(0);
		List<String> list = new ArrayList<String>();
		
		for(int i = 0;i < strRegion.length;i++)
		{
			list.add(strRegion[i]);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.region, list);
	    adapter.setDropDownViewResource(R.layout.region);
	    spProvince.setAdapter(adapter);
	    
	    spProvince.setPrompt("选择省份");
	    spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    	{
	    		if(isStartState == false)   //如果不是未开始状态
	    		{
	    			Log.v("spProvince", "onItemSelected");
		    		Spinner spinner = (Spinner) parent;
		    		
		    		// ArrayAdapter item ids equal positions, so this is the selected position.
		    		iCurProvinceIdx = (int)spinner.getSelectedItemId();
		    		
		    		// The old city adapter is emptied here; updateCityList then replaces it with a
		    		// new one.
		    		adapterCity.clear();
		    		adapterCity.notifyDataSetChanged();  //清空城市列表项
		    		
		    		isSelProvince = true;   //表示当前已选择省份项
		    		updateCityList();   
	    		}
	        }
	    	
	     	public void onNothingSelected(AdapterView<?> parent)
	    	{
	     		
			}
	     });
	}
	
	/**
	 * Provinces 0 to 5 are municipalities whose only city is the province name, read from the
	 * province spinner. A province p of 6 or more lists the names in strAllInfo[p - 5], so
	 * province 7 reads entry 2. Each call attaches a new adapter and a new listener.
	 */
	public void updateCityList()
	{
		String[] strRegion = null;
		
		if(iCurProvinceIdx < 6)   //如果是切换到直辖市的情况
		    strRegion = new String[] {spProvince.getItemAtPosition(iCurProvinceIdx).toString()};
		else
			strRegion = getRegionInfo(iCurProvinceIdx - 5);
		
		List<String> list = new ArrayList<String>();
		
		for(int i = 0; i < strRegion.length; i++)
		{
			list.add(strRegion[i]);
		}
		
		adapterCity = new ArrayAdapter<String>(this, R.layout.region, list);
	    adapterCity.setDropDownViewResource(R.layout.region);
	    spCity.setAdapter(adapterCity);
	    spCity.setPrompt("选择城市");
	    spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    	{
	    		// First callback after a province change saves the new list's first city
	    		// automatically. It then clears isSelProvince so later callbacks take the next
	    		// branch.
	    		if(isSelProvince)   //如果是从选择省份到选择城市的状态
	    		{
	    			Spinner spinner = (Spinner) parent;
		    		iCurCityIdx = (int)spinner.getSelectedItemId();
		    		strSettingCity = spinner.getSelectedItem().toString();
		    		
		    		Log.v("database", "SettingActivity.spCity.setOnItemSelectedListener" + strSettingCity);
		    		// Names shorter than two characters are neither saved nor sent.
		    		if(strSettingCity.length() > 1)
		    		{
		    			Database db = new Database(context);
		    			db.sqlUpdate("cduserinfo", "city", strSettingCity);
		    			Log.v("database", "database,city: " + db.sqlRead("cduserinfo", "city"));
		    			db.dbClose();
		    			
		    			// Only one update thread runs at a time; the city above is saved even when
		    			// no thread starts.
		    			if(isUpdateCity == false)
		    			{
		    				isUpdateCity = true;
		    				createDialog();
		    				new Thread(new ThreadUpdateCity()).start();  //开始联网纠正城市和更新
		    			}	
		    		}
		    		isSelProvince = false;
	    		}
	    		else if(isStartState == false)
	    		{
	    			Spinner spinner = (Spinner) parent;
		    		iCurCityIdx = (int)spinner.getSelectedItemId();
		    		strSettingCity = spinner.getSelectedItem().toString();
		    		
		    		Log.v("database", strSettingCity);
		    		if(strSettingCity.length() > 1)
		    		{
		    			Database db = new Database(context);
		    			db.sqlUpdate("cduserinfo", "city", strSettingCity);
		    			db.dbClose();
		    			
		    			if(isUpdateCity == false)
		    			{
		    				isUpdateCity = true;
		    				createDialog();
		    				new Thread(new ThreadUpdateCity()).start();  //开始联网纠正城市和更新
		    			}	
		    		}
	    		}
	    		else   //如果是刚开始索引为0的情况->即第一次进入城市选择Activity的情况
	    		{
	    			isStartState = false;  
	    		}
	        }
	    	
	     	public void onNothingSelected(AdapterView<?> parent)
	    	{
	     		Log.v("onNothingSelected", strSettingCity);
			}
	        
	     });
	}
	
	/**
	 * Splits entry iInfoType on ';' into an array sized iInfoNum[iInfoType]. Only text followed by
	 * a ';' is kept, so "a;b;" gives {a, b} and "a;b" gives {a}. Unfilled slots stay null, and an
	 * index not below strAllInfo's length returns null.
	 */
	public String[] getRegionInfo(int iInfoType)
	{
		String[] strTemp = null;
		int iCount = 0;
		int iEndPos = 0,iStartPos = 0;
		
		if(iInfoType < UtilModule.strAllInfo.length)
		{
			strTemp = new String[iInfoNum[iInfoType]];
			
			while(true)
			{
				iEndPos = UtilModule.strAllInfo[iInfoType].indexOf(";", iStartPos);
				if(iEndPos < 0)
					break;
				else
				{
					strTemp[iCount] = UtilModule.strAllInfo[iInfoType].substring(iStartPos, iEndPos);
					iCount += 1;
					iStartPos = iEndPos + 1;
				}
			}
		}
		
		return strTemp;
	}
	
	/**
	 * Creates and shows a new progress dialog unless the current one is still showing, in which
	 * case it is left as it is.
	 */
	public void createDialog()
	{
		if(loadDialog != null)
		{
			if(loadDialog.isShowing() == false)
			{
				loadDialog = new ProgressDialog(this);
				loadDialog.setIndeterminate(true);
				loadDialog.setMessage("保存城市中，请您稍候！ ^_^");
				loadDialog.setCancelable(true);
				loadDialog.show();	
			}
		}
		else
		{
			loadDialog = new ProgressDialog(this);
			loadDialog.setIndeterminate(true);
			loadDialog.setMessage("保存城市中，请您稍候！ ^_^");
			loadDialog.setCancelable(true);
			loadDialog.show();
		}
		
	}
	
	/**
	 * Sends the chosen city with the account name and password as bracketed key=value pairs, such
	 * as [action=update][location=X]. A reply shorter than 4 characters counts as a failed
	 * connection and is retried once after 2 s, and a reply containing state 0 counts as success.
	 * The result goes to myHandler, after which isUpdateCity is cleared so another pick can start
	 * a request.
	 */
	class ThreadUpdateCity extends Thread{
		
		public void run()
		{
			try {
				DataProcess dtProcess = new DataProcess();
				String strTemp = "";
				String strUserCmd = "[action=update]";
      		    strUserCmd += "[location=" + strSettingCity + "]";
      		    strUserCmd += "[accountname="+ UtilModule.strAccountName +"]";
      		    strUserCmd += "[accountpswd="+ UtilModule.strAccountPswd +"]";
      		    
				strTemp = dtProcess.NetConnection(2, strUserCmd, UtilModule.strUserId, 2);
				
				if(strTemp.length() < 4)   //如果连接失败，尝试再覆盖一次
				{
		    		Thread.sleep(2000);
	    			strTemp = dtProcess.NetConnection(2, strUserCmd, UtilModule.strUserId, 2);
			    }
				
				Log.v("test", "Setting,ThreadUpdateCity,strSettingCity: " + strSettingCity + "| strTemp" + strTemp);
			
				if(loadDialog != null)
				    loadDialog.dismiss();
				
		    	Message message = new Message(); 
		    	
				if(strTemp.length() >= 4)
				{
					if(strTemp.indexOf("<cd.state>0</cd.state>") > -1)  //如果状态为0.正确的
					{
						// Success also sets the shared isSaveAccountInfo flag of
						// AccountInfoEditActivity.
						AccountInfoEditActivity.isSaveAccountInfo = true;   //保存个人资料
						message.what = UPDATE_CITY_SUCCESS;
					}
					else
					    message.what = UPDATE_CITY_EXCEPTION;
				}
				else
				{
					// The shared isOnlineUpdateCity flag is set only on connection failure.
					UtilModule.isOnlineUpdateCity = true;
					message.what = NETWORK_FAILED;
				}
			    
		    	myHandler.sendMessage(message);
		    	isUpdateCity = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status cleared by catching the exception. In this path no
				// message is sent and isUpdateCity stays set.
				Thread.currentThread().interrupt();
			}
		}
	}
}
