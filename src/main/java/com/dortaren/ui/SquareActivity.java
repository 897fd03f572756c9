/*
 * Shows the square menu as a grid of nine labelled icons and routes each tap to a question list, a
 * people or ranking screen, an external voice helper app or the manager screen. onCreate registers
 * the activity with MainService, and initUI then pairs tv_title_name with tv_image into adapter
 * rows and installs the click router. onResume calls refresh, which repaints the title and
 * background for the current theme and makes MyAdapter rebuild its cells so the text colours
 * follow. Several routes require UtilModule.isAccountLogin and open the login screen when it is
 * false. The handler turns account-query results into the manager screen or a toast.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class SquareActivity extends Activity implements ICDActivity {
    
    /**
     * Parallel to tv_image: entry i of each array forms grid cell i, and the click router depends
     * on these positions, so both arrays must keep the same length and order.
     */
    public static String[] tv_title_name = {"随便看看", "我问的", "我答的", "本地", "热门", "有缘人", "积分榜", "语音助手", "管理"};
    /**
     * Drawable resource names, resolved at run time in MyAdapter.getView.
     */
    public static String[] tv_image = {"random", "myque", "myans", "local", "hot", "fate", "rank", "zhushou", "manager"};
    private TextView tv_title;
    private GridView gv_square;
    private RelativeLayout rl_square;
    /**
     * Rows built once in initUI; MyAdapter.getView reads them back by position.
     */
    ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
    SimpleAdapter simpleAdapter = null;
    
    private final static int SELECT_ACCOUNT_INFO_OK        = 256;  //账户信息查询成功
    private final static int SELECT_ACCOUNT_INFO_EXCEPTION = 257;  //账户信息查询异常
    private final static int NETWORK_FAILED                = 258;  //网络异常
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance under the key "SquareActivity".
        MainService.addActivity(SquareActivity.class.getSimpleName(), this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_square);
        initUI();
        Log.v("squareAC.onCreate", "SquareActivity,onCreate");
    }

    private void initUI() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        rl_square = (RelativeLayout) findViewById(R.id.rl_square);
        gv_square = (GridView) findViewById(R.id.gv_list);
        
        for (int i = 0; i < tv_title_name.length; i++) {
            HashMap<String, String> mapItem = new HashMap<String, String>();
            mapItem.put("text", SquareActivity.tv_title_name[i]);
            mapItem.put("image", SquareActivity.tv_image[i]);
            listItem.add(mapItem);
        }
        
        // Only "text" is bound through from/to; MyAdapter.getView sets the icon and text colour by
        // hand.
        simpleAdapter = new MyAdapter(this, listItem, R.layout.item_square, new String[] { "text" }, new int[] { R.id.tv_item });
        gv_square.setAdapter(simpleAdapter);
        gv_square.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Cells 0 to 4 all open MainActivity's question tab with a list type: cell 0 gives
                // 2, cell 1 gives 1, and cells 2, 3 and 4 give position plus one, which is 3, 4
                // and 5.
                if (position < 5) {
                    if (position == 0) {
                        QuestionActivity.iQueListType = 2;
                    } else if (position == 1) {
                        QuestionActivity.iQueListType = 1;
                    } else {
                        QuestionActivity.iQueListType = position + 1;
                    }
                    Intent queIntent = new Intent(SquareActivity.this, MainActivity.class);
                    queIntent.putExtra("INTENT_TAB_CHANGE", "TWO");
                    startActivity(queIntent);
                } else if (position == 5) {
                    // Without a login, positions 5, 6 and 8 open the login UI instead of their own
                    // screen.
                    if (!UtilModule.isAccountLogin) {
                        UtilModule.OpenLoginUI(SquareActivity.this);
                    } else {
                        Intent subuserrankIntent = new Intent();
                        subuserrankIntent.setClass(SquareActivity.this, FatePeopleActivity.class);
                        startActivity(subuserrankIntent);
                    }
                } else if (position == 6) {
                    if (!UtilModule.isAccountLogin) {
                        UtilModule.OpenLoginUI(SquareActivity.this);
                    } else {
                        Intent rankIntent = new Intent();
                        Bundle bundle = new Bundle();
                        // The ranking screen receives iType as the string "1", not as an int.
                        bundle.putString("iType", "1");
                        rankIntent.putExtras(bundle);
                        rankIntent.setClass(SquareActivity.this, RankingActivity.class);
                        startActivity(rankIntent);
                    }
                } else if (position == 7) {
                    boolean isVoiceHelperInstalled = UtilModule.isVoiceHelperInstalled(SquareActivity.this,
                            "com.dortaren.cloud");
                    if (isVoiceHelperInstalled) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.dortaren.cloud");
                        // NEW_TASK starts the helper app in its own task, and EXCLUDE_FROM_RECENTS
                        // keeps that task out of the recent apps list.
                        int    flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                        intent.setFlags(flag);
                        SquareActivity.this.startActivity(intent);
                    } else {
                        UtilModule.OpenDownloadVoiceHelperUI(SquareActivity.this);
                    }
                } else {
                    // Position 8 and any later position land here; the permission column is read
                    // from the local cduserinfo table before the login check, and the database is
                    // closed right after the read.
                    Database db = new Database(SquareActivity.this);
                    String strPermission = db.sqlRead("cduserinfo", "permission");
                    db.dbClose();
                    Log.i("squareAC.initUI.setOnItemClickListener", "strPermission:" + strPermission + "  |  " + UtilModule.strAccountPermission);
                    if (!UtilModule.isAccountLogin) {
                        UtilModule.OpenLoginUI(SquareActivity.this);
                    } else {
                        // A blank stored permission ends the click with no screen and no toast;
                        // otherwise the trimmed text is parsed, and only 10 or 5 opens
                        // ManagerActivity.
                        if (strPermission.trim().length() > 0) {
                            int iPermission = Integer.parseInt(strPermission.trim());
                            if (iPermission == 10 || iPermission == 5) {
                                SquareActivity.this.startActivity(new Intent(SquareActivity.this, ManagerActivity.class));
                            } else {
                                UtilModule.initToast(SquareActivity.this, R.layout.my_toast, "亲，您不是管理员哦。", Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            }
        });
    }    
    
    /**
     * Applies the same 10-or-5 rule as the click router, but takes the level from
     * UtilModule.strAccountPermission and shows a short toast on refusal; every message is also
     * passed to super.handleMessage.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SELECT_ACCOUNT_INFO_OK:
                    int iPermission = Integer.parseInt(UtilModule.strAccountPermission);
                    if (iPermission == 10 || iPermission == 5) {
                        Intent intent = new Intent();
                        intent.setClass(SquareActivity.this, ManagerActivity.class);
                        startActivity(intent);
                    } else {
                        UtilModule.initToast(SquareActivity.this, R.layout.my_toast, "亲，您不是管理员哦。", Toast.LENGTH_SHORT);
                    }
                    break;
                case SELECT_ACCOUNT_INFO_EXCEPTION:
                    UtilModule.initToast(SquareActivity.this, R.layout.my_toast, "亲，很抱歉，存在异常，请重试。", Toast.LENGTH_SHORT);
                    break;
                case NETWORK_FAILED:
                    UtilModule.initToast(SquareActivity.this, R.layout.my_toast, "亲，没有网络哦。", Toast.LENGTH_SHORT);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a theme switched on another screen shows up here.
        refresh("THEME_CHANGE");
    }
    
    @Override
    public void init() {}
    
    @Override
    public void refresh(Object... param) {
        // Only "THEME_CHANGE" in the first argument does anything, and at least one argument is
        // expected because param[0] is read directly.
        if (param[0].equals("THEME_CHANGE")) {
            // Theme 0 is the day look; any other value uses the night backgrounds.
            if (MainActivity.iThemeType == 0) {
                tv_title.setBackgroundResource(R.drawable.bg_main_title);
                rl_square.setBackgroundResource(R.drawable.bg_roid_ui);
            } else {
                tv_title.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
                rl_square.setBackgroundResource(R.drawable.global_background_nightmode);
            }
            // Makes the grid call getView again for each visible cell, so the item text colours
            // match the new theme.
            simpleAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * tv_item and mapItem are per-call scratch fields, overwritten on every getView.
     */
    class MyAdapter extends SimpleAdapter {
        
        TextView tv_item;
        HashMap<String, String> mapItem;
        public MyAdapter(Context context, ArrayList<HashMap<String, String>> listTextItem, int resource, String[] from, int[] to) {
            super(context, listTextItem, resource, from, to);
            Log.v("msg", listTextItem + "");
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View     view = null;
            try {
                // Passing null instead of convertView makes SimpleAdapter inflate a fresh
                // item_square view on every call rather than reuse a recycled one.
                view = super.getView(position, null, parent);
                tv_item = (TextView) view.findViewById(R.id.tv_item);
                // Reads the outer listItem, the same list given to the constructor, so the
                // position lines up with the row SimpleAdapter bound.
                mapItem = listItem.get(position);
                tv_item.setText(mapItem.get("text").toString());
                // Places the icon above the text; an unknown image name resolves to 0, which means
                // no top drawable.
                tv_item.setCompoundDrawablesWithIntrinsicBounds(0,
                        getResources().getIdentifier(mapItem.get("image"), "drawable", getPackageName()), 0, 0);
                if (MainActivity.iThemeType == 0) {
                    tv_item.setTextColor(0xFF404040);//深灰色
                } else {
                    tv_item.setTextColor(0xFFB3CBE5);//浅蓝色
                }
            } catch (Exception e) { // 捕捉异常
                e.printStackTrace();
            }
            return view;
        }
    }
}
