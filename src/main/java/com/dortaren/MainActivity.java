/*
 * Hosts five child screens in a tab host and switches between them from a radio-group bar. It also
 * starts MainService and, on first use, adds a launcher shortcut and opens the help screen. First
 * use is signalled through UtilModule.isFirstUse, which Database sets when no user id is stored.
 * The options menu opens history, toggles a day/night theme or asks before exiting. The theme
 * choice is kept in static fields that onStart and the toggle read back. The back key does not
 * simply close this screen: it finishes every activity registered in MainService.allActivity and
 * sends the task to the home screen.
 */
package com.dortaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.dortaren.logic.MainService;
import com.dortaren.ui.AskHelpActivity;
import com.dortaren.ui.HelpActivity;
import com.dortaren.ui.HistoryActivity;
import com.dortaren.ui.MoreActivity;
import com.dortaren.ui.MyInfoActivity;
import com.dortaren.ui.QuestionActivity;
import com.dortaren.ui.SquareActivity;
import com.dortaren.util.UtilModule;

/**
 * MainActivity
 * 主功能页面处理
 *
 */
public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
    /** 变更tab标签Intent名 */
    public static final String INTENT_TAB_CHANGE = "INTENT_TAB_CHANGE";

    /** 求助标签 */
    public static final String TAB_INDEX_ASKHELP = "ONE";

    /** 向我提问标签 */
    public static final String TAB_INDEX_QUESTION = "TWO";

    /** 主题变更刷新 */
    public static final String TAB_THEME_REFRESH = "THEME_CHANGE";

    /**
     * Theme state: 0 selects the day toolbar background and offers the night label, 1 the reverse.
     * It is static, so it outlives this instance and is what refresh() reads in onStart.
     */
    public static int iThemeType = 0;

    /** 主题标题 */
    public static String strMenuTitle = "夜间模式";

    /**
     * The radio group acts as the tab bar. Its button ids are mapped to tab tags in
     * onCheckedChanged.
     */
    private RadioGroup radioGroup;

    /**
     * Set only in onCreateOptionsMenu, so the theme toggle can change the icon of the same item
     * the menu created.
     */
    private MenuItem menuTheme;
    private TabHost mHost;

    /**
     * Kept so the exit dialog stops the same service intent that onCreate started.
     */
    private Intent itMainService;

    /**
     * Base context used for the launcher query in hasShortcut and for stopService on exit.
     */
    private Context mainContext;

    /**
     * onCreate方法.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("msg","mainactivity:"+"oncreate");
        setContentView(R.layout.maintabs);

        /** 获取主Activity的context */
        mainContext = this.getBaseContext();

        /**
         * MainTabActivity集成TabActiy后，要想正常实现标签切换必须先得到TabHost对象现添加标签 
         */
        mHost = this.getTabHost();
        // The tags ONE to FIVE must match those used in onCheckedChanged, onNewIntent and
        // refreshChildActivity, or switching by tag finds no tab.
        mHost.addTab(mHost.newTabSpec(TAB_INDEX_ASKHELP).setIndicator("ONE").setContent(new Intent(this, AskHelpActivity.class)));
        mHost.addTab(mHost.newTabSpec(TAB_INDEX_QUESTION).setIndicator("TWO").setContent(new Intent(this, QuestionActivity.class)));
        mHost.addTab(mHost.newTabSpec("THREE").setIndicator("THREE").setContent(new Intent(this, MyInfoActivity.class)));
        mHost.addTab(mHost.newTabSpec("FOUR").setIndicator("FOUR").setContent(new Intent(this, SquareActivity.class)));
        mHost.addTab(mHost.newTabSpec("FIVE").setIndicator("FIVE").setContent(new Intent(this, MoreActivity.class)));

        /**
         * 得到RadioGroup对象，并注册事件，当RadioGroup里面的RadioButton状态发生改变时，
         * 会调用onCheckedChange方法 
         */
        radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        radioGroup.setOnCheckedChangeListener(this);

        //起始服务
        itMainService = new Intent(this, MainService.class);
        // This runs on every onCreate. For a service that is already running, startService only
        // delivers another start request.
        startService(itMainService);
        Log.i("msg","UtilModule.isFirstUse:"+UtilModule.isFirstUse); 
        
     // 首次使用，创建快捷方式，弹出帮助画面
        if (UtilModule.isFirstUse){
        	 
        	// 向桌面建立快捷方式
			if ( !hasShortcut() ) {
	        	// The shortcut is added only when the launcher query finds no entry titled with
	        	// the app name. If the query fails, hasShortcut returns false and the shortcut is
	        	// added anyway.
	        	addShortcut();
	        	UtilModule.initToast(MainActivity.this, R.layout.my_toast, "快捷方式已经建立", Toast.LENGTH_SHORT);
			}
			 
        	// The flag is cleared before help is shown, so a later onCreate in the same process
        	// does not repeat the shortcut and help steps.
        	UtilModule.isFirstUse = false;
        	// 弹出帮助画面
        	Log.i("msg","helpIntent start"); 
            Intent helpIntent = new Intent();  
			helpIntent.setClass(MainActivity.this, HelpActivity.class);  
            startActivity(helpIntent);
            Log.i("msg","helpIntent end"); 
        }

    }

    /**
     * RadioGroup事件处理方法.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches no case leaves the current tab unchanged.
        switch (checkedId) {
        case R.id.radio_button1:
            mHost.setCurrentTabByTag(TAB_INDEX_ASKHELP);
            break;
        case R.id.radio_button2:
            mHost.setCurrentTabByTag(TAB_INDEX_QUESTION);
            break;
        case R.id.radio_button3:
            mHost.setCurrentTabByTag("THREE");
            break;
        case R.id.radio_button4:
            mHost.setCurrentTabByTag("FOUR");
            break;
        case R.id.radio_button5:
            mHost.setCurrentTabByTag("FIVE");
            break;
        }
    }

    /**
     * 如果这个tabactivity已经接收过 ，那么可以再接收一个来自子activity的数据
     * @param intent the data
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Child screens ask for a tab change by sending an intent whose INTENT_TAB_CHANGE extra
        // holds a tab tag. With no extra, only the log below runs.
        String tabTag = intent.getStringExtra(INTENT_TAB_CHANGE);

        if (tabTag != null) {
            String curTabTag = getTabHost().getCurrentTabTag();

            // 当标签发生变更时，在此处理标签切换
            if (!curTabTag.equals(tabTag)) {
                // Example: the current tab is ONE and the tag is TWO, so the tab switches and
                // radio_button2 is checked to match. Any other tag switches the tab without moving
                // the radio selection.
                mHost.setCurrentTabByTag(tabTag);
                Log.v("msg", "MainActivity,onNewIntent,tabTag: " + tabTag);

                if (tabTag.equals(TAB_INDEX_QUESTION)) {
                    radioGroup.check(R.id.radio_button2);
                }
            }
        }

        Log.v("test", "TabActivity onNewIntent");
    }

    /**
     * onCreateOptionsMenu 生成菜单.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST + 1, 1, "历史记录").setIcon(
                R.drawable.menu_favorite);
        // The title comes from the static strMenuTitle, so a rebuilt menu shows the current theme
        // state rather than the default.
        menuTheme = menu.add(Menu.NONE, Menu.FIRST + 2, 2, strMenuTitle);
        menuTheme.setIcon(iThemeType == 0 ? R.drawable.night_mode : R.drawable.sun_mode);
        menu.add(Menu.NONE, Menu.FIRST + 3, 3, "退出").setIcon(
                R.drawable.menu_quit);
        return true;
    }

    /**
     * onOptionsItemSelected 菜单响应事件.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intentHistory;

        // The ids FIRST+1 to FIRST+3 must stay in step with those added in onCreateOptionsMenu.
        switch (item.getItemId()) {
        case Menu.FIRST + 1:
            intentHistory = new Intent();
            intentHistory.setClass(MainActivity.this, HistoryActivity.class);
            startActivity(intentHistory);

            break;
        case Menu.FIRST + 2:
            // Toggle example: iThemeType 0 becomes 1, the label switches to the day text and the
            // sun icon is set. A second press restores 0 and the night icon.
            if (iThemeType == 0) {
                iThemeType = 1;
                strMenuTitle = "白天模式";
                menuTheme.setIcon(R.drawable.sun_mode);
            } else {
                iThemeType = 0;
                strMenuTitle = "夜间模式";
                menuTheme.setIcon(R.drawable.night_mode);
            }
            // Order is toolbar background, then menu title, then only the activity of the current
            // tab is told to refresh. Other tabs pick the theme up on their own.
            refresh();
            menuTheme.setTitle(strMenuTitle);
            refreshChildActivity();
            break;
        case Menu.FIRST + 3:
            exitApp();
            break;
        }

        // Returning false after handling lets the framework carry on with its own handling of the
        // item.
        return false;
    }

    /**
     * dispatchKeyEvent 按键事件响应.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of the back key is handled. Held-key repeats and all other
        // keys go to the default dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (event.getRepeatCount() == 0) {
                // Static list and update state is reset so the next start begins at the top with
                // updates off.
                QuestionActivity.isStartUpdtMyQue = false;
                AskHelpActivity.scrolltag = false;
                QuestionActivity.iCurListItemPos = 0;

                // The MainService flag is cleared before the activities are finished. Unlike
                // exitApp, this path does not stop the service.
                MainService.isrun = false;

                // 关闭所有的Activity
                for (int i = 0; i < MainService.allActivity.size(); i++) {
                    ((Activity) MainService.allActivity.get(i)).finish();
                }

                // 退到后台
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                // A HOME intent with NEW_TASK moves the user to the launcher, leaving the process
                // in the background instead of ending it.
                setIntent.addCategory(Intent.CATEGORY_HOME);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setIntent);

                // The event is consumed so the default back handling does not also run.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 刷新主题.
     */
    private void refresh() {
        // Uses the same 0/1 rule as iThemeType: 0 gets the day toolbar drawable, anything else
        // gets the night one.
        if (iThemeType == 0) {
            radioGroup
                    .setBackgroundResource(R.drawable.maintab_toolbar_bg);
        } else {
            radioGroup
                    .setBackgroundResource(R.drawable.maintab_toolbar_bg2);
        }
    }

    /**
     * 通知各Activity刷新主题.
     */
    public void refreshChildActivity() {
        // Maps the current tab tag to the simple class name that MainService.getActivityByName
        // looks up. Any tag other than the first four falls through to MoreActivity.
        String strTabFlag = mHost.getCurrentTabTag();
        String activityname;

        if (strTabFlag.equals(TAB_INDEX_ASKHELP)) {
            activityname = "AskHelpActivity";
        } else if (strTabFlag.equals(TAB_INDEX_QUESTION)) {
            activityname = "QuestionActivity";
        } else if (strTabFlag.equals("THREE")) {
            activityname = "MyInfoActivity";
        } else if (strTabFlag.equals("FOUR")) {
            activityname = "SquareActivity";
        } else {
            activityname = "MoreActivity";
        }

        MainService.getActivityByName(activityname).refresh(TAB_THEME_REFRESH);
    }

    /**
     * 退出确认对话框.
     */
    public void exitApp() {
        // The negative button has an empty handler, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setIcon(R.drawable.yes_or_no).setTitle(
                R.string.exitApp).setMessage(R.string.exitAppMessage)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        }).setPositiveButton(R.string.confirm,

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 通知关闭消息提醒service
                        UtilModule.isStopInformServ = true;

                        QuestionActivity.isStartUpdtMyQue = false;
                        AskHelpActivity.scrolltag = false;
                        QuestionActivity.iCurListItemPos = 0;

                        MainService.isrun = false;
                        mainContext.stopService(itMainService);

                        MainService.exitApp(MainActivity.this);

                        Intent setIntent = new Intent(Intent.ACTION_MAIN);
                        setIntent.addCategory(Intent.CATEGORY_HOME);
                        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(setIntent);
                    }
                }).show();
    }

    /**
     * onStart 刷新主题.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }
    
    
    /**
     * Reports whether the launcher already holds a favourite titled with this app's name. It
     * queries the launcher's favorites provider by title, and any exception leaves the result
     * false. The count and moveToFirst calls after the check only feed the logs.
     */
    private boolean hasShortcut() {  
        boolean result = false;  
        String title = null;  
        try {  
            title = getString(R.string.app_name);  
            final String uriStr;  
            // Below API level 8 the older launcher settings authority is queried, otherwise the
            // launcher2 authority.
            if (getSystemVersion() < 8) {  
                uriStr = "content://com.android.launcher.settings/favorites?notify=true";  
            } else {  
                uriStr = "content://com.android.launcher2.settings/favorites?notify=true";  
            }  
            final Uri CONTENT_URI = Uri.parse(uriStr);  
            final Cursor c = mainContext.getContentResolver().query(CONTENT_URI,  
                    new String[] { "title", "iconResource" }, "title=?",  
                    new String[] {title}, null);  
            // A null cursor or zero rows means no shortcut was found.
            if (c != null && c.getCount() > 0) {  
                result = true;  
            }  
            
            int count = 0;
            if (c != null) {
                count = c.getCount();
                Log.i("msg","cursor.moveToFirst()) :"+c.moveToFirst());
                c.close();
            }
            
            Log.i("msg",c+":"+title+":"+count+":"+uriStr);
        } catch (Exception e) { 
        	e.printStackTrace();
        	Log.i("msg","error"+e);
        }  
        return result;  
    }
    
    /**
     * Returns the platform API level from Build.VERSION.SDK_INT.
     */
    private static int getSystemVersion(){  
        return Build.VERSION.SDK_INT;  
    }  
    
    /**
     * 添加快捷方式.
     */
    private void addShortcut() {

        // Builds the launcher's INSTALL_SHORTCUT broadcast. It carries the app name, an icon
        // resource and a MAIN/LAUNCHER target intent aimed at this activity class, so tapping the
        // shortcut opens this screen.
        try {
            // 创建快捷方式的Intent  
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");   
            // 指定ShortcutName  
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
            // 快捷方式的启动Intent  
            Intent targetIntent = new Intent();   
            
            targetIntent.setAction("android.intent.action.MAIN");
            targetIntent.addCategory("android.intent.category.LAUNCHER");
            
            // getClass().getName() yields the runtime class, so the shortcut targets whichever
            // class this instance is.
            ComponentName componentName = new ComponentName(getPackageName(), getClass().getName());
            targetIntent.setComponent(componentName);
            
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,targetIntent);  
            
            // 快捷方式的图标  
            Intent.ShortcutIconResource iconRes = null;   
            iconRes = Intent.ShortcutIconResource.fromContext(MainActivity.this,  
            R.drawable.logo_uzoo);   
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconRes); 
            
            // The "duplicate" extra set to false asks the launcher not to add a second copy of an
            // existing shortcut.
            shortcut.putExtra("duplicate", false); 
            // 发送广播添加快捷方式。。。  
            sendBroadcast(shortcut);  
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
   
}
