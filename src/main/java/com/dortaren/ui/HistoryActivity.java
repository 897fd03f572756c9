/*
 * Lists saved search-history entries and lets the user reopen, delete or clear them. onCreate
 * reads the ";"-separated history text from the cdsetting store into strHistoryList, and
 * getAdapter turns each entry into a row for a SimpleAdapter. A tap stores the chosen entry in the
 * static strSelHistory before starting MainActivity. A long press offers a delete item handled in
 * onContextItemSelected, which rewrites the stored text from the remaining rows, and the recycle
 * icon wipes the stored text and hides the list.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示查询历史的界面
 */
public class HistoryActivity extends Activity {

	private Context context;
	
	/**
	 * Static so the chosen entry can be read after this screen starts MainActivity; reset to "" on
	 * each onCreate.
	 */
	public static String strSelHistory = "";
	
	private String[] strHistoryList;
	
	private RelativeLayout relHistory;
	private TextView tvTitlebar;
	private ImageView ivTitleback;
	private ListView lvQueryList;
	private ImageView ivRecycle;

	private ArrayList<HashMap<String, Object>> itemList = null;
	
	private String strHistory;
	
	/**
	 * 当Activity第一次被装入内存的时候被触发,做一些初始化动作
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.history);
		
		context = getBaseContext();
		
		strSelHistory = "";
		
		Database db = new Database(context);
		// The trailing ";" lets split drop empty pieces: stored "a;b" gives "a;b;" and the entries
		// {"a", "b"}, while stored "" gives ";" and zero entries.
		strHistory = db.sqlRead("cdsetting", "history") + ";";
		db.dbClose();
		
		// Always true, since a ";" was just appended.
		if(strHistory.length()>0){
			strHistoryList = strHistory.split(";");
		}
		initHistoryUI();
	}
	
	/**
     * 初始化UI,设置查询结果的ListView显示列表
     */
	private void initHistoryUI() {
		relHistory = (RelativeLayout)findViewById(R.id.ll_history);
		
		tvTitlebar = (TextView)findViewById(R.id.tv_title_bar);
		
		lvQueryList = (ListView)findViewById(R.id.lv_queryList);
		lvQueryList.setAdapter(getAdapter());		
		
		//设置长按删除列表内容
    	lvQueryList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("虫洞提示");             
            // Item id 1 is the value onContextItemSelected checks before deleting.
            menu.add(0, 1, 0, "删除");          
            }
    	});
    	
    	//设置ListView的点击监听
    	lvQueryList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// The check allows position equal to the array length; the list only ever shows
				// strHistoryList.length rows.
				if(position <= strHistoryList.length ){
					
					Intent mainIntent = new Intent();
					strSelHistory = strHistoryList[position];
					mainIntent.setClass(HistoryActivity.this, MainActivity.class);
					startActivity(mainIntent);	
				}				
			}   		
    	});
    	
    	ivRecycle = (ImageView)findViewById(R.id.im_recycle);
    	// The recycle icon shows as disabled when there is nothing to clear.
    	if(strHistoryList.length < 1){
    		ivRecycle.setBackgroundResource(R.drawable.icon_recycle_disable);
    	}else{
    		ivRecycle.setBackgroundResource(R.drawable.icon_recycle_enable);
    	}
    	
    	ivRecycle.setOnTouchListener(new View.OnTouchListener(){

			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Database db = new Database(context);
					// Stores an empty string, so the next onCreate reads ";" and finds no entries.
					db.sqlUpdate("cdsetting", "history", "");
					db.dbClose();
					
					strHistory = "";
					// Clears the rows the adapter holds and hides the list, without rebuilding the
					// adapter.
					itemList.clear();
					
					lvQueryList.setVisibility(View.GONE);
					ivRecycle.setBackgroundResource(R.drawable.icon_recycle_disable);
				}
				return false;
			}
    		
    	});

    	ivTitleback = (ImageView)findViewById(R.id.im_back);
    	ivTitleback.setOnTouchListener(new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					finish();
				}
				return false;
			}
    		
    	});
    	
	}
	
	/**
     * Activity转为前台进程被调用 
     */
	@Override
    protected void onStart(){
    	super.onStart();
    	if (MainActivity.iThemeType != 0){
    		switchTheme();
    	}    	
    }
    
	/**
     * 提取用户的信息内容的提取，作为SimpleAdapter的数据参数
     */
    public ListAdapter getAdapter() {
    	// The adapter keeps this same list, so later removals from itemList appear after
    	// notifyDataSetChanged.
    	itemList = new ArrayList<HashMap<String, Object>>();
    	for(int i=0; i<strHistoryList.length; i++){
    		HashMap<String, Object> mapItem = new HashMap<String, Object>();
    		mapItem.put("content", strHistoryList[i]);
    		mapItem.put("icon", R.drawable.icon_history);
    		
    		itemList.add(mapItem);
    	}
    
    	SimpleAdapter listSetAdapter = new SimpleAdapter(
    			this,
    			itemList,
    			R.layout.item_query_history,
    			new String[] {"icon", "content"},
    			new int[] {R.id.iv_history, R.id.history_content});
    			
    	return listSetAdapter;
    }
    
    /**
     * Activity运行状态，切换日夜间模式
     */
    public void switchTheme(){
    	if (MainActivity.iThemeType==0){
			tvTitlebar.setBackgroundResource(R.drawable.bg_main_title);
			relHistory.setBackgroundResource(R.drawable.bg_roid_ui);
		} else {
			tvTitlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			relHistory.setBackgroundResource(R.drawable.global_background_nightmode);
		}
    }
    
    /**
     * 实现长按删除搜索历史中的某一项
     */
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 	
	 	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	 	// SimpleAdapter reports a row's position as its id, so info.id is the row index into
	 	// itemList.
	 	int iItemIdx = (int) info.id; 	
	 	boolean bResult = false;
	 	
	 	if(iItemIdx<=strHistoryList.length){
	 		if(item.getItemId() == 1) {
	 			// Example: rows a, b, c with b deleted store "a;c" and leave strHistoryList as
	 			// {"a", "c"}.
	 			itemList.remove(iItemIdx);
	 			
	 			// The remaining rows, ";"-separated as UtilModule.saveHistory stores them
	 			String strNewHistory = "";
	 			for (int i = 0; i < itemList.size(); i++) {
	 				strNewHistory = strNewHistory + (i > 0 ? ";" : "") + itemList.get(i).get("content");
	 			}
	 			
	 			Database db = new Database(context);
	 			db.sqlUpdate("cdsetting", "history", strNewHistory);
	 			db.dbClose();
	 			// the rows, the entries and the stored text stay in step for the next delete
	 			strHistory = strNewHistory + ";";
	 			strHistoryList = strHistory.split(";");
	 			
	 			SimpleAdapter myAdapter = (SimpleAdapter)lvQueryList.getAdapter();
				myAdapter.notifyDataSetChanged();
	 		}
	 		// The superclass result is returned only for indexes that pass the check; otherwise
	 		// the method returns false.
	 		bResult = super.onContextItemSelected(item);
	 	}
	 	return bResult;	 		
	}
	
}
