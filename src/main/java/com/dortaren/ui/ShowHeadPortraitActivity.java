/*
 * Lets the user pick a head portrait from a grid of bundled drawables and hands the choice back
 * through static state. onCreate inflates the layout, and initUI resolves every name in
 * strImageIds to a drawable id, feeds those ids to a SimpleAdapter, and wires up the back button
 * and the item click listener. onStart repaints the backgrounds for night mode through
 * switchTheme. A click writes the chosen resource name to UtilModule.headPortraitId, appends a
 * marker to savePortrait and closes the screen, so the pick is visible in those statics as soon as
 * this activity finishes.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowHeadPortraitActivity extends Activity{
	
	/**
	 * Shared by every instance; each portrait pick appends one "changePortrait" entry, and this
	 * class never removes entries.
	 */
	public static ArrayList<String> savePortrait=new ArrayList<String>();//头像更换标记
	/**
	 * Order matters: grid cell i shows strImageIds[i], and a click at position i stores that same
	 * string, so inserting or reordering names changes which portrait each cell selects.
	 */
	public static String[] strImageIds =new String[]{					//头像资源名数组

		   "portrait_sys_1",
		   "portrait_sys_2",
		   "portrait_sys_3",           
		   "portrait_sys_4",           
		   "portrait_sys_5",           
		   "portrait_sys_6",           
		   "portrait_sys_7",           
		   "portrait_sys_8",           
		   "portrait_sys_9",           
		   "portrait_sys_10",          
		   "portrait_sys_11",          
		   "portrait_sys_12",          
		   "portrait_sys_13",          
		   "portrait_sys_14",          
		   "portrait_sys_15",          
		   "portrait_sys_16",          
		   "portrait_sys_17",          
		   "portrait_sys_18",          
		   "portrait_sys_19",          
		   "portrait_sys_20",          
		   "portrait_sys_21",          
		   "portrait_sys_22",          
		   "portrait_sys_23",          
		   "portrait_sys_24",          
		   "portrait_sys_25",          
		   "portrait_sys_26",          
		   "portrait_sys_27",          
		   "portrait_sys_28",         
		   "portrait_sys_29",         
		   "portrait_sys_30",         
		   "portrait_sys_31",         
		   "portrait_sys_32",         
		   "portrait_sys_33",         
		   "portrait_sys_34",         
		   "portrait_sys_35",         
		   "portrait_anim_1",          
		   "portrait_anim_2",          
		   "portrait_anim_3",          
		   "portrait_anim_4",          
		   "portrait_anim_5",          
		   "portrait_anim_6",          
		   "portrait_anim_7",          
		   "portrait_anim_8",          
		   "portrait_anim_9",          
		   "portrait_anim_10",         
		   "portrait_vege_1",          
		   "portrait_vege_2",          
		   "portrait_vege_3",          
		   "portrait_vege_4",          
		   "portrait_vege_5",          
		   "portrait_vege_6",          
		   "portrait_vege_7",          
		   "portrait_vege_8",          
		   "portrait_vege_9",          
		   "portrait_vege_10",         
		   "portrait_vege_11",         
		   "portrait_vege_12",         
		   "portrait_vege_13",         
		   "portrait_vege_14",         
		   "portrait_vege_15",         
		   "portrait_vege_16",         
		   "portrait_vege_17",         
		   "portrait_vege_18",         
		   "portrait_vege_19",         
		   "portrait_vege_20",         
		   
		};  
	/**
	 * Used by switchTheme to repaint the grid background.
	 */
	private GridView gv_show_head_portrait;

	/**
	 * Looks up the same view id as gv_show_head_portrait; this reference is the one that receives
	 * the adapter and the click listener.
	 */
	private GridView gridview;

	private ImageView titleBack;
	private TextView tv_title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.show_head_portrait);
		initUI();
	}
	
	/**
	 * Builds one grid cell per entry of strImageIds, in the same order, so a click position maps
	 * straight back to a name.
	 */
	public void initUI(){
		titleBack=(ImageView)findViewById(R.id.iv_title_back);
		// Swaps the back icon's background on press and release; release also closes the screen
		// without recording a pick, and returning false leaves the event unconsumed.
		titleBack.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					titleBack.setBackgroundResource(R.drawable.title_back_selected);
					return false;
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					titleBack.setBackgroundResource(R.drawable.title_back_normal);
					finish();
				}
				return false;
			}
		});
		tv_title=(TextView)findViewById(R.id.tv_title);
		gv_show_head_portrait=(GridView)findViewById(R.id.gv_show_head_portrait);
		
	    gridview = (GridView) findViewById(R.id.gv_show_head_portrait);
	    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	      for(int i=0;i<strImageIds.length;i++){
	       HashMap<String, Object> map = new HashMap<String, Object>();
	       // getIdentifier resolves the name at run time and returns 0 when no drawable of that
	       // name exists, so a misspelled entry produces id 0 instead of failing at build time.
	       map.put("ItemImage", getResources().getIdentifier(strImageIds[i], "drawable", this.getPackageName()));//添加图像资源的ID
	       lstImageItem.add(map);
	      }
	      // SimpleAdapter copies each row's Integer under "ItemImage" into the ItemImage view of
	      // head_portrait_items as an image resource.
	      SimpleAdapter simpleAdapter = new SimpleAdapter(this,lstImageItem,R.layout.head_portrait_items,new String[]{"ItemImage"},new int[]{R.id.ItemImage});
	      gridview.setAdapter(simpleAdapter);
		gridview.setOnItemClickListener(new ItemClickListener());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning here after night mode was turned on elsewhere applies
		// it.
		switchTheme();
	}
	
	public void switchTheme() {
		// Any nonzero iThemeType counts as night mode; zero leaves the layout's own backgrounds
		// untouched.
		if(MainActivity.iThemeType!=0){
			tv_title.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			gv_show_head_portrait.setBackgroundResource(R.drawable.global_background_nightmode);
		}
	}
	
	 /**
	  * The clicked position indexes strImageIds directly, because initUI built the adapter rows in
	  * array order.
	  */
	 class ItemClickListener implements AdapterView.OnItemClickListener{ 
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position ,long rowid) { 
			 UtilModule.headPortraitId=strImageIds[position];
			 Log.i("msg", "image:"+strImageIds[position]);
		 	// The marker is added before finish, so it is already present when the previous screen
		 	// resumes.
		 	savePortrait.add("changePortrait");
			finish();		
		 } 
	 } 
}
