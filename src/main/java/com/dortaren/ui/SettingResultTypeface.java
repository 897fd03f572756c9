/*
 * Lets the user set the result font size with a seek bar. The stored size is shown on open, and
 * each change is saved straight to the cdsetting table. The size and a changed flag live in public
 * static fields for other screens to read. A back image closes the screen when the touch is
 * released, and onStart recolors the title for non-default themes.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;

public class SettingResultTypeface extends Activity {
	
	private ImageView ivTitleBack;
	private TextView tvTitle;
	private TextView tvFontSize;
	/**
	 * Set to true on any seek bar change and never reset in this class.
	 */
	public static boolean isChangeFontSize = false;
	private SeekBar sbFontSize;
	public static int iFontSize;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   	//去掉Activity上面的标题栏
		
		setContentView(R.layout.setting_result_typeface);
		
		tvTitle = (TextView)findViewById(R.id.tv_setting_typeface_title);
		ivTitleBack = (ImageView)findViewById(R.id.iv_setting_typeface_back);
		
		ivTitleBack.setOnTouchListener(new View.OnTouchListener(){

			// The pressed background shows on touch down and the screen closes on touch up;
			// returning false leaves the event unconsumed.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)  
				{
					ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
					
				}  
		        else if(event.getAction() == MotionEvent.ACTION_UP)
		        {  
		        	ivTitleBack.setBackgroundResource(R.drawable.title_back_normal);
		        	finish();
		        } 
				return false;
			}
		});

		sbFontSize = (SeekBar)findViewById(R.id.seekbar);
		tvFontSize = (TextView)findViewById(R.id.tv_show_fontsize);
		
		Database db = new Database(this);
        iFontSize = Integer.parseInt(db.sqlRead("cdsetting", "roidresultfontsize"));
        db.dbClose();
		
		tvFontSize.setText("设置字号: " + iFontSize);
		// Progress is the size minus 15, so a stored 18 gives progress 3. The listener is attached
		// afterwards, so this initial set writes nothing.
		sbFontSize.setProgress(iFontSize - 15);
		
		sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			//进度发生改变时会触发
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The reverse mapping: progress 3 shows, previews and saves size 18 on every
				// change, including during a drag.
				tvFontSize.setText("设置字号: " + (progress + 15));
				tvFontSize.setTextSize(progress + 15);
				iFontSize = progress + 15;	
				
				Database db = new Database(SettingResultTypeface.this);
				db.sqlUpdate("cdsetting", "roidresultfontsize", "" + iFontSize);
				db.dbClose();
				
				isChangeFontSize = true;
			}

			//按住时会触发
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			//松开时会触发
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(MainActivity.iThemeType != 0)  //如果当前不是默认类型
			switchTheme();
	}
	
	public void switchTheme()
	{
		// Also handles theme 0, though onStart calls it only for other themes, leaving the
		// layout's default title background in that case.
		if(MainActivity.iThemeType == 0)
			tvTitle.setBackgroundResource(R.drawable.bg_main_title);
		else
		{
			Log.v("test", "ResultActivity.switchTheme(),MainActivity.iThemeType: " + MainActivity.iThemeType);
			tvTitle.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
		}
	}
}
