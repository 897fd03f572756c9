/*
 * Shows one question with its answers and lets the user post an answer or cast a vote, complain
 * about the question or an answer, and open or close replies on their own question. The data lives
 * in the static lists of ParseQueAns. refreshAnswerActivity, run from onResume, reads the selected
 * list type and index from JavaUtil and starts ThreadUpdateAnswer, whose request is chosen by the
 * shared field iNetCmdType. Worker threads call the server through DataProcess and post their
 * outcome to myHandler, which runs on the main thread, updates the shared lists and rebuilds the
 * rows through updateAnswerAdapter and MyAnsAdapter. Two animation threads step iCurNetState and
 * iPhotoLoadingState until the work they track sets these back to 0. Voice input comes from the
 * iflytek dialog, from VoiceUtil, or from the system recognizer, and is inserted at the cursor of
 * the answer field.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.ICDActivity;
import com.dortaren.util.AsynImageLoader;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;
import com.dortaren.util.VoiceUtil;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements RecognizerDialogListener so the iflytek dialog hands its text to onResults, and
 * ICDActivity, whose init and refresh hooks are empty here. Nearly all state is kept in fields
 * that the UI thread and the worker threads below both read and write.
 */
public class AnswerActivity extends Activity implements RecognizerDialogListener, ICDActivity{

	/**
	 * Message codes that the worker threads post to myHandler; the switch in handleMessage picks
	 * the UI update for each one.
	 */
	protected static final int RELOAD_END = 0x117;
	protected static final int RELOAD_UPDATE = 0x116;
	protected static final int THEME_SWITCH = 0x100;
	protected static final int ITEM_NOEXIST = 0x112;
	protected static final int NETWORK_OK = 0x110;
	protected static final int NETWORK_FAILED = 0x111;
	protected static final int LOADING_PHOTO_UPDATE = 0x103;
	protected static final int LOADING_PHOTO_END = 0x104;
	/**
	 * Request code passed by startVoiceRecognitionActivity and checked in onActivityResult, so
	 * only recognizer results are handled there.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	protected static final int AUTHORIZATION_ERROR = 0x119;
	protected static final int CREATE_FAILURE = 0x118;
	
	protected static final int UPDATE_REPLYSTATE_OK = 0x105;
	
	/**
	 * Progress dialog shared by all network commands; createDialog replaces it only when none is
	 * showing, and the worker threads dismiss it when their request ends.
	 */
	private ProgressDialog loadDialog = null; 
	/**
	 * True while a ThreadUpdateAnswer runs, and used to keep a second fetch, vote or complaint
	 * from starting. The back handlers, onStop and the answer button reset it to false themselves
	 * when they interrupt the running thread.
	 */
	private boolean isNetworking = false;
	/**
	 * One-based list selector: allList.get(iQueListType - 1) holds the questions of that list.
	 * Value 1 also means an own question, so listUserQuestion is read with the same index for its
	 * allowreply flag. Values below 7 return to MainActivity, others to ManagerActivity.
	 */
	private int iQueListType = 1;
	// 1 fetch answers, 2 submit answer/vote, 11/12 close/open replies, 21/22 complain about question/answer
	private int iNetCmdType = 1;
	/**
	 * Server id of the question, copied from its allList entry in refreshAnswerActivity and sent
	 * as queidx with every command, together with strQueTime as quetime.
	 */
	private String strQueIdx = "";
	// 0 plain question, 1 three-option vote, 2 four-option single vote, 3 four-option multiple vote
	private int iQueVoteType = 0;
	/**
	 * Encoded choice of the last vote, one decimal digit per option; it is sent as votevalue, and
	 * a vote is only submitted when it is above 0.
	 */
	private int iCurVoteVal = 0;
	/**
	 * Reply state of the question: 1 open, 0 closed, and -2 for a question that was complained
	 * about, the same value the question complaint sends as allowreply. The answer and vote
	 * buttons refuse -2 and offer to reopen on 0.
	 */
	private int iAllowReplyState = 1;
	private String strQueTime = "";
	/**
	 * Vote counts as a pipe-separated string such as "12|5|3|0|", parsed by initVoteUI.
	 */
	private String strVoteStat = "";
	/**
	 * Name of the question photo; empty means no photo, and the photo threads only start for names
	 * longer than one character.
	 */
	private String strPhotoName = "";
	/**
	 * Per-option vote counts A to D, filled by initVoteUI and raised locally when the user votes,
	 * so the bars change before the server replies.
	 */
	private int[] iVoteItemNum = new int[4];
	/**
	 * Seven loading frames; the adapter shows frame iPhotoLoadingState - 1, so that state must
	 * stay within 1 to 7 while a load runs.
	 */
	private int[] iPhotoLoadingImg = new int[]{R.drawable.photo_loading_0, R.drawable.photo_loading_2, R.drawable.photo_loading_4, R.drawable.photo_loading_6,
			R.drawable.photo_loading_8, R.drawable.photo_loading_10, R.drawable.photo_loading_12};
	/**
	 * 0 means no photo load is running, 1 to 7 is the current loading frame. ThreadLoadPhotoOnline
	 * sets it back to 0 when done, which ends ThreadPhotoLoading and makes the adapter show the
	 * bitmap.
	 */
	private int iPhotoLoadingState = 0;
	/**
	 * A ThreadUpdateReplyState is only started while this is false; the thread sets it back to
	 * false when it finishes.
	 */
	private boolean isUpdateReplyState = false;
	/**
	 * Frame counter for the reload progress bar: reloadProgress steps it from 1 to 6 and stops
	 * once ThreadUpdateAnswer sets it to 0. The writes that must not race are made while holding
	 * the activity's monitor.
	 */
	private int iCurNetState = 0;

	private boolean isFirstLoadAnswer = true;
	private MyAnsAdapter listItemAdapter = null; 
	/**
	 * Display rows built by updateAnswerAdapter, one map per entry of ParseQueAns.listUserAnswer.
	 * The adapter reads this field on every call, so a replaced list takes effect at the next
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Row chosen in the context menu. DelQue uses it to tell a question complaint (row 0) from an
	 * answer complaint, and ThreadUpdateAnswer reads it when the answer complaint succeeds.
	 */
	int iMenuItemIdx = 0;
	/**
	 * Id and time of the answer being complained about, set from the chosen row before DelQue and
	 * sent by the command 22 request.
	 */
	private String strAnsTime = "";
	private String strAnsId = "";
	/**
	 * True while a "load more" fetch runs; it makes ThreadUpdateAnswer add lastansid and makes
	 * myHandler restore the scroll position and hide the footer spinner.
	 */
	private boolean isGetMoreAns = false;
	/**
	 * Index of the last row before a "load more" fetch, used to keep the scroll position and to
	 * detect that no further answers came back.
	 */
	private int iLastAnswerNum = 0;
	private NotificationManager nmReply;
	
	/**
	 * Nickname and account name of the answerer being replied to, set from the context menu and
	 * cleared after a successful post or when the input is cleared.
	 */
	private String strReplyNickTemp = "";
	private String strReplyAccountnameTemp = "";
	
	private LinearLayout ll_three;
	private LinearLayout ll_four_single;
	private LinearLayout ll_four_mutiple;
	
	private RadioGroup rgVote_3;
	private RadioGroup rgVote_4s;
	
	private CheckBox cbVoteA;
	private CheckBox cbVoteB;
	private CheckBox cbVoteC;
	private CheckBox cbVoteD;
	
	private ImageView ivVoteA;
	private ImageView ivVoteB;
	private ImageView ivVoteC;
	private ImageView ivVoteD;
	
	private LinearLayout ll_answer;
	private TextView tvVoteA;
	private TextView tvVoteB;
	private TextView tvVoteC;
	private TextView tvVoteD;
	private Button btnSubmitAnswer;
	private ImageView iv_voice_answer;
	private Button btnVoteSubmit;
	private TextView tvTitleBar;
	private ImageView ivTitleBack;

	private EditText etAnsInput;
	private String strAnsInput;
	private ListView lvAnswer;

	private View foot;
	private ProgressBar progGetMore;
	
	private ImageView titleReload;
	private ProgressBar barReload;
	private AlertDialog voiceDialog;
	
	
	/**
	 * Index of the open question in its list. Being static, its value outlives this instance and
	 * is visible to other classes.
	 */
	public static int iQueListIdx = 0;
	/**
	 * Downloaded question photo, static and shared; ThreadLoadPhotoOnline recycles the previous
	 * bitmap before loading a new one.
	 */
	public static Bitmap drawListItem = null;
	/**
	 * Theme last applied by switchTheme; refreshAnswerActivity restyles only when
	 * MainActivity.iThemeType differs from it.
	 */
	private static int iTempThemeType = 0;
	
	private ImageView btn_voice;	
	
	private ImageView iv_clear_anstext;
	RecognizerDialog iatDialog;
	private SharedPreferences mSharedPreferences;
	private AsynImageLoader mImageAsynLoader;
	/**
	 * Base context taken in onCreate, used by the adapter, the settings database and the worker
	 * threads.
	 */
	Context context;
	
	/**
	 * Thread of the latest fetch or answer post, kept so a new request or leaving the screen can
	 * interrupt it. The "load more", vote and complaint threads are not stored here.
	 */
	Thread updateAnswerThread;
	Thread reloadProgressThread;
	
	
    /**
     * Created with the activity on the main thread, so every message from the worker threads is
     * handled on that thread, where views may be changed.
     */
    Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
          
            case NETWORK_OK:
                // Current answer count of the question. A question complaint (21) may have just
                // removed the entry at iQueListIdx, so the count is not read in that case.
                int iAnsNum = iNetCmdType == 21 ? 0 : Integer.parseInt(ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("questate"));

                // A posted answer or vote is counted locally, both in the question list and in row
                // 0, whose state text shows this count.
                if (iNetCmdType == 2) {
                    ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).put("questate", "" + (iAnsNum + 1));
                    ParseQueAns.isUpdateQueList = true;
                    ParseQueAns.listUserAnswer.get(0).put("ansstate", "" + (iAnsNum + 1));
                    updateAnswerAdapter(context, iQueVoteType);
                    // Scrolls to row 1, right below the question row.
                    lvAnswer.setSelection(1);
                    
                    // The reply target is used up by this post.
                    strReplyNickTemp = "";
                    strReplyAccountnameTemp = "";

                    ParseQueAns.addQueToMyAnsQue(iQueListIdx, iQueListType);

                } else if (iNetCmdType == 1) {
                    // On a fetch, the stored count is only raised when the server reports more
                    // answers than known: 12 known and 15 reported sets both places to 15, while 0
                    // reported leaves 12.
                    if (ParseQueAns.iNewAnsNum > 0 && ParseQueAns.iNewAnsNum > iAnsNum) {
                        ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).put("questate", "" + ParseQueAns.iNewAnsNum);
                        ParseQueAns.isUpdateQueList = true;
                        ParseQueAns.listUserAnswer.get(0).put("ansstate", "" + ParseQueAns.iNewAnsNum);
                    }

                    // Vote statistics from the fetch replace the stored ones, so the list entry
                    // and initVoteUI below show the same counts.
                    if (iQueVoteType > 0) {
                        strVoteStat = ParseQueAns.strNewVoteStat;
                        ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).put("votestat", strVoteStat);
                    }

                } else if (iNetCmdType == 21) {
                	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u4e3e\u62a5\u95ee\u9898\u6210\u529f",Toast.LENGTH_SHORT);
                } else if (iNetCmdType == 22)
                {
                    UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u4e3e\u62a5\u56de\u590d\u6210\u529f",Toast.LENGTH_SHORT);
                    updateAnswerAdapter(context, iQueVoteType);
                }

                // Rows are rebuilt after every fetch and after any command on a plain question.
                if ( iNetCmdType==1 || iQueVoteType < 1) {
                	updateAnswerAdapter(context, iQueVoteType);

                    if (isGetMoreAns) {
                        // Keeps the view near where the old list ended. Example: 31 rows before
                        // the fetch gives iLastAnswerNum 30 and selection 28; if the list still
                        // has 31 rows, nothing new arrived and the end-of-list toast is shown.
                        lvAnswer.setSelection(iLastAnswerNum - 2);
                        progGetMore.setVisibility(View.GONE);
                        isGetMoreAns = false;

                        if (iLastAnswerNum == ParseQueAns.listUserAnswer.size() - 1) {
                            UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u5df2\u7ecf\u5230\u6700\u540e\u4e86\uff01  ^_^",Toast.LENGTH_SHORT);
                        }

                    }
                }

                // Start loading the question photo once, after the first fetch
                if (iNetCmdType == 1 && strPhotoName.length() > 1 && iPhotoLoadingState < 1) {
                    // Setting the state to 1 before starting both threads lets
                    // ThreadPhotoLoading's loop run and blocks a second load until
                    // ThreadLoadPhotoOnline sets it back to 0.
                    iPhotoLoadingState = 1;
                    Thread threadLoadPhoto = new ThreadLoadPhotoOnline();
                    threadLoadPhoto.start();

                    Thread threadPhotoLoading = new ThreadPhotoLoading();
                    threadPhotoLoading.start();
                }

                // The vote panels are looked up again so they exist before initVoteUI makes one of
                // them visible.
                ll_three = (LinearLayout) findViewById(R.id.ll_three_single);
                ll_four_single = (LinearLayout) findViewById(R.id.ll_4_single);
                ll_four_mutiple = (LinearLayout) findViewById(R.id.ll_4_mutiple);
				
                // Vote question: the text input and its clear icon are hidden. A fetch rebuilds
                // the vote panel from strVoteStat; a successful vote only shows a toast, because
                // its bars were updated when it was sent.
                if (iQueVoteType > 0) {
                   
                    iv_clear_anstext.setVisibility(View.GONE);
                	
                    if (iNetCmdType == 1) {
                    	btnSubmitAnswer.setVisibility(View.GONE);
                    	iv_voice_answer.setVisibility(View.GONE);
                    	etAnsInput.setVisibility(View.GONE);
                    	ll_three.setVisibility(View.GONE);
                    	ll_four_single.setVisibility(View.GONE);
    					ll_four_mutiple.setVisibility(View.GONE);
                    	initVoteUI(iQueVoteType, strVoteStat);

                    } else if (iNetCmdType == 2) {
                    	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u606d\u559c\u60a8\uff0c\u6295\u7968\u6210\u529f\uff01  ^_^", Toast.LENGTH_SHORT);
                    }
                    
                } else {

                    // Plain question: the input is emptied after any result, the answer row with
                    // its button and voice icon is shown, and every vote panel stays hidden.
                    etAnsInput.setText("");
                    Button btnVoteSubmit = (Button) findViewById(R.id.btn_vote_submit);
                    ll_three.setVisibility(View.GONE);
                    ll_four_single.setVisibility(View.GONE);
					ll_four_mutiple.setVisibility(View.GONE);
					btnVoteSubmit.setVisibility(View.GONE);
                	
					RelativeLayout rlayout = (RelativeLayout)findViewById(R.id.ly_submit_answer);
					rlayout.setVisibility(View.VISIBLE);
                	
                    btnSubmitAnswer.setVisibility(View.VISIBLE);
                    iv_voice_answer.setVisibility(View.VISIBLE);
                    etAnsInput.setVisibility(View.VISIBLE);
                }

                // -2 marks a question that was complained about; the warning toast appears after
                // every successful result.
                if (iAllowReplyState == -2) {
                	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u8be5\u95ee\u9898\u88ab\u7528\u6237\u6295\u8bc9\u4e86\uff01",Toast.LENGTH_SHORT);
                }

                if (isFirstLoadAnswer) {
                    isFirstLoadAnswer = false;
                }

                break;

            case RELOAD_UPDATE:
                // Shows the current reloadProgress frame, 1 to 6.
                barReload.setProgress(iCurNetState);
                break;
            case RELOAD_END:
                // reloadProgress has ended, so the reload icon takes back the bar's place.
                barReload.setVisibility(View.GONE);
                titleReload.setVisibility(View.VISIBLE);
                break;
            case LOADING_PHOTO_UPDATE:
            case LOADING_PHOTO_END:
                // The photo row reads iPhotoLoadingState and drawListItem in getView, so a redraw
                // is all that is needed.
                listItemAdapter.notifyDataSetChanged();
                break;
            case ITEM_NOEXIST:
                // The fetch returned no rows. The toast only appears when the stored answer count
                // is below 1, and list 1 uses a different text from the other lists.
                int iQueState = Integer.parseInt(ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("questate"));
                if (iQueState < 1) {
                    if (iQueListType == 1)
                    	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u60a8\u7684\u95ee\u9898\u6682\u6ca1\u6709\u4eba\u56de\u7b54\uff01",Toast.LENGTH_SHORT);
                    else
                    	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u8be5\u95ee\u9898\u6682\u6ca1\u6709\u4eba\u56de\u7b54\uff01",Toast.LENGTH_SHORT);
                }

                updateAnswerAdapter(context, iQueVoteType);
                break;
            case CREATE_FAILURE: 
            	// ThreadLoadPhotoOnline could not create its folder on external storage.
            	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u6ca1\u627e\u5230\u5b58\u50a8\u5361\uff0c\u65e0\u6cd5\u4e0b\u8f7d\u56fe\u7247\uff01 ^_^",Toast.LENGTH_SHORT);
            	break;
            	
            case NETWORK_FAILED:
            	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u8fde\u63a5\u7f51\u7edc\u5931\u8d25\uff0c\u8bf7\u786e\u4fdd\u7f51\u7edc\u8fde\u63a5\u6b63\u5e38\uff01",Toast.LENGTH_SHORT);
                break;
            case UPDATE_REPLYSTATE_OK:
            	// Command 11 closes replies and 12 opens them. The new flag is written into
            	// listUserQuestion at iQueListIdx, which matches the open question when
            	// iQueListType is 1.
            	if(iNetCmdType == 11){
            		ParseQueAns.listUserQuestion.get(iQueListIdx).put("allowreply", "0");
            		UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u8be5\u6c42\u52a9\u5df2\u7981\u6b62\u56de\u590d\uff01", Toast.LENGTH_SHORT);
            		iAllowReplyState = 0;
            	}else {
            		ParseQueAns.listUserQuestion.get(iQueListIdx).put("allowreply", "1");
            		UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u8be5\u6c42\u52a9\u5df2\u5f00\u653e\u56de\u590d\uff01", Toast.LENGTH_SHORT);
            		iAllowReplyState = 1;
            	}
            	UtilModule.isUpdtMyQueList = true;
            	updateAnswerAdapter(context, iQueVoteType);
            	break;
            case AUTHORIZATION_ERROR:
            	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u60a8\u7684\u8d26\u53f7\u56e0\u4e3a\u4e0d\u9075\u5b88\u89c4\u5b9a\u800c\u88ab\u9501\u5b9a\uff0c3\u5c0f\u65f6\u5019\u518d\u6765\u5427\uff01", Toast.LENGTH_SHORT);
            	break;
            }
            super.handleMessage(msg);
        }
    };
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, since a window feature has to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer);
		
		nmReply = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        context = getBaseContext();
        Log.i("msg", "answeractivity:oncreate");
        // Cleared on entry; it is raised again only when replies are opened or closed here.
        UtilModule.isUpdtMyQueList = false;
        
        // The iflytek dialog reports back through onResults and onEnd of this activity.
        iatDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
        iatDialog.setListener(this);
        
        // Preferences named after the package; showIatDialog reads the iat_rate sample rate from
        // them.
        mSharedPreferences = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE);
        // Loads custom portraits for MyAnsAdapter and reports them through a callback.
        mImageAsynLoader = new AsynImageLoader();
        // No data is loaded here: onResume calls refreshAnswerActivity, which reads the question
        // to show and starts the fetch.
        initAnswerUI();
       
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
	    // The menu is only offered on the user's own questions. Its single item opens replies when
	    // allowreply is "0" and closes them otherwise, and both labels share one item id.
	    if(iQueListType==1) {
		    if(ParseQueAns.listUserQuestion.get(iQueListIdx).get("allowreply").equals("0")){
		        menu.add(Menu.NONE, Menu.FIRST + 1, 1, "\u5f00\u542f\u56de\u590d").setIcon(R.drawable.icon_menu_able);
		    } else {
		        menu.add(Menu.NONE, Menu.FIRST + 1, 1, "\u5173\u95ed\u56de\u590d").setIcon(R.drawable.icon_menu_disable);
		    }
	    }
	    
		return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Toggles replies at once, without the confirmation that the row 0 icon asks for.
			UpdateReplyState(1);
			break;
		}
		return false; 
	}
	
    // iType 1 toggles directly from the menu, otherwise asks for confirmation first
    public void UpdateReplyState(int iType) {
    	// The -2 check comes first, so a question that was complained about can be neither opened
    	// nor closed. A closed question (0) sends command 12 to open; any other state sends 11 to
    	// close.
    	if(iType==1){
    		if (iAllowReplyState == -2) {
	            UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u8be5\u95ee\u9898\u88ab\u7528\u6237\u6295\u8bc9\u4e86\uff01", Toast.LENGTH_SHORT);
	        } else if(iAllowReplyState==0){
	        	iNetCmdType = 12;
	        	 createDialog();
	        	 if (!isUpdateReplyState) {
	                 ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();

	                 threadUpdateReplyState.start();
	             }
	        } else {
	        	iNetCmdType = 11;
	            createDialog();
	            if (!isUpdateReplyState) {
	                ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();

	                threadUpdateReplyState.start();
	            }
	        }
    	} else {
    		if (iAllowReplyState == -2) {
	            UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u8be5\u95ee\u9898\u88ab\u7528\u6237\u6295\u8bc9\u4e86\uff01", Toast.LENGTH_SHORT);
	        } else if (iAllowReplyState==0) {
	    		// Same choice as the direct path, made only after the user confirms in a dialog;
	    		// cancelling does nothing.
	    		new AlertDialog.Builder(AnswerActivity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setIcon(R.drawable.icon_alert)
				.setMessage("\u5f00\u542f\u56de\u590d\u540e\uff0c\u5c06\u5141\u8bb8\u8be5\u6c42\u52a9\u63a5\u6536\u56de\u590d\uff01\n\u662f\u5426\u7ee7\u7eed\u5f00\u542f\uff1f").setPositiveButton("\u7ee7\u7eed", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                       
	                        iNetCmdType = 12;
	                        createDialog();
	                        if (!isUpdateReplyState) {
	                            ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();

	                            threadUpdateReplyState.start();
	                        }
	                    }
	                }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                }).show();
	    	}else {
	    		new AlertDialog.Builder(AnswerActivity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setIcon(R.drawable.icon_alert)
				.setMessage("\u56de\u590d\u5173\u95ed\u540e\uff0c\u8be5\u6c42\u52a9\u5c06\u4e0d\u63a5\u6536\u65b0\u56de\u590d\uff01\n\u662f\u5426\u7ee7\u7eed\u5173\u95ed\uff1f").setPositiveButton("\u7ee7\u7eed", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        iNetCmdType = 11;
	                        createDialog();
	                        if (!isUpdateReplyState) {
	                            ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();
	                            threadUpdateReplyState.start();
	                        }
	                    }
	                }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                }).show();
	    	}
    	}
    }
	
	/**
	 * Finds the views and wires every listener once; the answer list stays empty until the first
	 * fetch ends. The footer is inflated here but only added to the list by refreshAnswerActivity.
	 */
	public void initAnswerUI() {
		
		ll_three = (LinearLayout) findViewById(R.id.ll_three_single);
		ll_four_single = (LinearLayout) findViewById(R.id.ll_4_single);
		ll_four_mutiple = (LinearLayout)findViewById(R.id.ll_4_mutiple);
		
		ll_answer = (LinearLayout)findViewById(R.id.ll_answer);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        foot = inflater.inflate(R.layout.view_foot_more, null, false);
        
        // Returns false so the touch still reaches the list, whose item click on the footer loads
        // more answers.
        foot.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                RelativeLayout rlQueFootMore = (RelativeLayout) v.findViewById(R.id.rl_foot_more);
                
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rlQueFootMore.setBackgroundColor(0x00C00000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rlQueFootMore.setBackgroundColor(Color.TRANSPARENT);
                }

                return false;
            }

        });
        
        progGetMore = (ProgressBar) foot.findViewById(R.id.prog_que_more);
        
		titleReload = (ImageView) findViewById(R.id.iv_answer_reload);
		barReload = (ProgressBar) findViewById(R.id.prog_answer_update);

		// On release, if no request is running, the reload icon is swapped for the progress bar,
		// reloadProgress starts animating, and a fresh full fetch replaces any running one.
		// Returning false lets other handlers see the event.
		titleReload.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            titleReload.setBackgroundResource(R.drawable.title_reload_selected);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		            titleReload.setBackgroundResource(R.drawable.title_reload_normal);
		            if (!isNetworking) {
		                titleReload.setVisibility(View.GONE);
		                barReload.setVisibility(View.VISIBLE);
		                barReload.setProgress(0);
		                // Must be at least 1 before reloadProgress starts, or its loop ends at
		                // once.
		                iCurNetState = 1;
		                // A reload always fetches from the start rather than the next page.
		                isGetMoreAns = false;
		                reloadProgressThread = new Thread(new reloadProgress());
		                reloadProgressThread.start();

		                iNetCmdType = 1;

		                // Interrupting the previous fetch before replacing the reference keeps
		                // updateAnswerThread pointing at the newest request.
		                if(updateAnswerThread != null &&
		                   updateAnswerThread.isAlive()){
		                 updateAnswerThread.interrupt();
		             	}
		                updateAnswerThread = new Thread(new ThreadUpdateAnswer());
		                updateAnswerThread.start();

		            }
		        }
		        return false;
		    }

		});
		
		ivTitleBack = (ImageView) findViewById(R.id.back_tittle_answer);
		// Title back arrow: leaves the same way as the back key, and also hides the keyboard
		// first.
		ivTitleBack.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	ivTitleBack.setBackgroundResource(R.drawable.title_back_normal);
		        	
		        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(etAnsInput.getWindowToken(), 0);

		            if(iQueListType==1){
		            	ParseQueAns.isFromAnswerUi = true;
		            }
		            
		            // Dropping the state to 0 ends ThreadPhotoLoading's loop.
		            iPhotoLoadingState = 0;
		            
		            Intent intent = null;
		            // List types below 7 belong to MainActivity, the others to ManagerActivity;
		            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
		            // new one.
		            if (iQueListType < 7){
		            	intent = new Intent(AnswerActivity.this, MainActivity.class);
		            }else{
		            	intent = new Intent(AnswerActivity.this, ManagerActivity.class);
		            }
		            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		            startActivity(intent);
		            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

		            // isNetworking is reset here because the interrupted thread may not reach its
		            // own reset before a new request is tried.
		            if(updateAnswerThread != null &&
		                 updateAnswerThread.isAlive()){
		            	 updateAnswerThread.interrupt();
		            	 isNetworking = false;
		            	 Log.i("msg", "thread is running");
		             }

		            if(reloadProgressThread!=null &&
		            	reloadProgressThread.isAlive()){
		            	reloadProgressThread.interrupt();
		            }
		            
		        }
		        return false;
		    }

		});
		
		iv_clear_anstext = (ImageView)findViewById(R.id.iv_clear_anstext);
		// Clearing the text also drops the reply target, so the next post is a plain answer.
		iv_clear_anstext.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	etAnsInput.setText("");
			    	strReplyNickTemp = "";
			    	strReplyAccountnameTemp = "";
			    }
		});
		
		etAnsInput = (EditText) findViewById(R.id.et_input_answer);
		// The clear icon is shown only while the input holds text.
		etAnsInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                	if(etAnsInput.getText().length()>0) {
                		iv_clear_anstext.setVisibility(View.VISIBLE);	
                	}else{
                		iv_clear_anstext.setVisibility(View.GONE);
                	}          	
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
            });
		
		
		btn_voice = (ImageView)findViewById(R.id.iv_voice_answer);
		// The speech engine comes from the voicetype setting in the local database: 0 opens the
		// iflytek dialog, any other value goes to VoiceUtil. The stored value has to parse as an
		// integer.
		btn_voice.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			      Database db = new Database(context);
			      int voicetype = Integer.parseInt(db.sqlRead("cdsetting", "voicetype"));
			      db.dbClose();
			      if (voicetype == 0){
			    	  showIatDialog();
			      }else{
			    	  VoiceUtil.initSpeechRecognition(context, AnswerActivity.this);
			      }	
			}
		});
		
		// A long press starts the same engine as a tap.
		btn_voice.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
		      Database db = new Database(context);
		      int voicetype = Integer.parseInt(db.sqlRead("cdsetting", "voicetype"));
		      db.dbClose();
		      if (voicetype == 0){
		    	  showIatDialog();
		      }else{
		    	  VoiceUtil.initSpeechRecognition(context, AnswerActivity.this);
		      }	                return false;
                }
            });	
		
		btnVoteSubmit = (Button) findViewById(R.id.btn_vote_submit);
		iv_voice_answer = (ImageView)findViewById(R.id.iv_voice_answer);
		btnSubmitAnswer = (Button) findViewById(R.id.btn_answer_submit);
		// Answer button. On release the checks run in order and any of them ends the action:
		// logged in, not complained about (-2), replies open (otherwise offer to reopen with
		// command 12), length from 2 to 160, at most 140, and no identical text among the rows.
		btnSubmitAnswer.setOnTouchListener(new View.OnTouchListener() {

		    public boolean onTouch(View v, MotionEvent event) {

		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnSubmitAnswer.setBackgroundResource(R.drawable.btn_style_zero_pressed);
					btnSubmitAnswer.setTextColor(0xffd0d0d0);
		        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					btnSubmitAnswer.setBackgroundResource(R.drawable.btn_style_zero_normal);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnSubmitAnswer.setBackgroundResource(R.drawable.btn_style_zero_normal);
					btnSubmitAnswer.setTextColor(Color.WHITE);

		            if (!UtilModule.isAccountLogin) {
		                UtilModule.OpenLoginUI(AnswerActivity.this);
		            } else if (iAllowReplyState == -2) {
		            	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u8be5\u95ee\u9898\u88ab\u7528\u6237\u6295\u8bc9\u4e86\uff01",Toast.LENGTH_SHORT);
		            } else if (iAllowReplyState < 1) {
		            	new AlertDialog.Builder(AnswerActivity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setIcon(R.drawable.icon_alert)
						.setMessage("\u8be5\u6c42\u52a9\u5df2\u7981\u6b62\u56de\u590d\uff0c\u662f\u5426\u5f00\u542f\uff1f").setPositiveButton("\u5f00\u542f", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        iNetCmdType = 12;
		                        createDialog();
		                        if (!isUpdateReplyState) {
		                            ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();

		                            threadUpdateReplyState.start();
		                        }
		                    }
		                }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    }
		                }).show();
		            } else {
		            	
		                strAnsInput = etAnsInput.getText().toString();
		                
		                // Lengths count Java chars: under 2 or over 160 gets a dialog, while 141
		                // to 160 only gets a toast further down. Example: 150 chars passes this
		                // check and is stopped by the 140 limit.
		                if(strAnsInput.length() < 2){
		                	new AlertDialog.Builder(AnswerActivity.this).setTitle("\u8f93\u5165\u4e0d\u5408\u6cd5")
							.setIcon(R.drawable.icon_failed)
							.setMessage("\u56de\u7b54\u81f3\u5c11\u8981\u8f93\u51652\u4e2a\u5b57\u7b26\uff01")
							.setNegativeButton(R.string.btn_know, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                      
		                        }
		                    }).show();
		                }else if (strAnsInput.length() > 160) {
		                    new AlertDialog.Builder(AnswerActivity.this).setTitle("\u5b57\u6570\u8fc7\u591a")
							.setMessage("\u8bf7\u8f93\u5165\u4e0d\u8d85\u8fc7160\u5b57\u7684\u7b54\u6848\uff0c\u8c22\u8c22  \uff01^_^")
							.setNegativeButton(R.string.btn_know, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                           
		                        }
		                    }).show();
		                } else {
		                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		                    if (strAnsInput.length() <= 140) {
		                    	// Reject an answer identical to an existing one
		                        int iQueAnsNum = ParseQueAns.listUserAnswer.size();
		                        // Row 0 is the question itself, so a text equal to the question is
		                        // refused as well.
		                        for (int k = 0; k < iQueAnsNum; k++) {
		                            if (strAnsInput.equals( ParseQueAns.listUserAnswer.get(k).get("anscontent") )) {
		                                new AlertDialog.Builder(AnswerActivity.this).setTitle("\u91cd\u590d\u56de\u590d")
									.setMessage("\u8be5\u89c2\u70b9\u5df2\u6709\u4eba\u56de\u590d\uff0c\u611f\u8c22\u652f\u6301\uff01")
									.setNegativeButton(R.string.btn_know,new DialogInterface.OnClickListener() {
		                                        public void onClick(DialogInterface dialog,int whichButton) {
		                                           
		                                        }
		                                    }).show();

		                                return false;
		                            }
		                        }

		                        // A running fetch is interrupted so the post can go ahead. The
		                        // footer "load more" thread is not stored in updateAnswerThread,
		                        // so isNetworking can still be true, and then the post is refused
		                        // with a toast.
		                        if(updateAnswerThread != null &&
		                             updateAnswerThread.isAlive()){
		                        	 updateAnswerThread.interrupt();
		                        	 isNetworking = false;
		                    	 }
		                        
		                        if (!isNetworking) {
		                            // iNetCmdType has to be 2 before createDialog, which picks its
		                            // message from it, and before the thread starts.
		                            iNetCmdType = 2;

		                            createDialog();

		                            updateAnswerThread = new Thread(new ThreadUpdateAnswer());
		                            updateAnswerThread.start();
		                        } else {
		                        	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u6b63\u5728\u5237\u65b0\u7b54\u6848\u6570\u636e\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01",Toast.LENGTH_SHORT);
		                        }
		                    } else {
		                    	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast,"\u56de\u7b54\u4e0d\u80fd\u8d85\u8fc7140\u5b57",Toast.LENGTH_SHORT);
		                    }
		                }
		            }
		        }

		        return false;
		    }
		});
		
		tvTitleBar = (TextView) findViewById(R.id.titlebar_answer);
        tvTitleBar.setText(UtilModule.GetTitleName());      
		
		lvAnswer = (ListView) findViewById(R.id.list_user_answer);

        listItemAdapter = new MyAnsAdapter();
        lvAnswer.setAdapter(listItemAdapter);
        
        // Context menu only for rows inside listUserAnswer, not the footer: copy, profile,
        // complain, and for rows after the question, reply to that user.
        lvAnswer.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                if (info.position < ParseQueAns.listUserAnswer.size()) {
                    menu.setHeaderTitle("\u9009\u62e9\u529f\u80fd");
                    menu.add(0, 1, 0, "\u590d\u5236\u5185\u5bb9");
                    menu.add(0, 2, 0, "\u67e5\u770b\u8d44\u6599");
                    menu.add(0, 3, 0, "\u4e3e\u62a5\u56de\u590d");
                    if(info.position>0){
	                    menu.add(0, 4, 0, "\u7ed9TA\u56de\u590d");
                    }
                }
            }
        });
        
        // Tapping the footer loads more answers
        lvAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the end of listUserAnswer belong to the footer.
                if (position >= ParseQueAns.listUserAnswer.size()) {
                    if (!isNetworking) {
                    	iNetCmdType = 1;
                    	isGetMoreAns = true;
                        progGetMore.setVisibility(View.VISIBLE);
                    	// This thread is not kept in updateAnswerThread; isNetworking alone keeps
                    	// a second one from starting.
                    	new Thread(new ThreadUpdateAnswer()).start();
                    }
                }

            }

        });
        

	}	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo() ; 
		// The id comes from MyAnsAdapter.getItemId, which returns the position, so it indexes
		// listUserAnswer directly.
		iMenuItemIdx = (int) info.id; 
		
		Log.d("test", "AnswerActivity.onContextIntemSelected,iMenuItemIdx: "+iMenuItemIdx);
		if (item.getItemId() == 1) {
			// Each action first checks that the row is still inside listUserAnswer, which may have
			// changed since the menu opened.
			if(iMenuItemIdx>ParseQueAns.listUserAnswer.size()-1){
				return false;
			}
			String strContent = ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("anscontent");
			
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			clip.setText(strContent); 
			if (clip.hasText()) { 
				UtilModule.initToast(AnswerActivity.this,R.layout.my_toast,"\u6210\u529f\u590d\u5236\u5230\u526a\u8d34\u677f",Toast.LENGTH_SHORT);
			} 
		} else if (item.getItemId() == 2) {
			if(iMenuItemIdx>ParseQueAns.listUserAnswer.size()-1){
				return false;
			}

			Intent intent_go2OtherUser = new Intent();
			Bundle bTemp = new Bundle();
			
			bTemp.putString("accountname", ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("accountname"));
			bTemp.putString("from", "AnswerActivity");
			intent_go2OtherUser.putExtras(bTemp);
			intent_go2OtherUser.setClass(AnswerActivity.this,AccountOtherUserActivity.class);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
			
			startActivity(intent_go2OtherUser);
		} else if (item.getItemId() == 3) {
			if(iMenuItemIdx>ParseQueAns.listUserAnswer.size()-1){
				return false;
			}else if(UtilModule.complainnum<1){
				UtilModule.initToast(AnswerActivity.this,R.layout.my_toast,"\u60a8\u7684\u6743\u9650\u4e0d\u591f\uff0c\u9700\u89815\u7ea7\u4ee5\u4e0a\uff0c\u6216\u8005\u6076\u610f\u4e3e\u62a5\u6b21\u6570\u8fc7\u591a",Toast.LENGTH_SHORT);
				return false;
			}else if(UtilModule.strAccountName.equals(ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("accountname"))){
				UtilModule.initToast(AnswerActivity.this,R.layout.my_toast,"\u4e0d\u5141\u8bb8\u4e3e\u62a5\u81ea\u5df1",Toast.LENGTH_SHORT);
				return false;
			}
			// These fields feed the command 22 request built in ThreadUpdateAnswer; DelQue picks
			// 21 or 22 from iMenuItemIdx.
			strAnsId = ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("ansidx");
			strAnsTime = ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("anstime");

			DelQue();

		} else if (item.getItemId() == 4) {
			if(iMenuItemIdx>ParseQueAns.listUserAnswer.size()-1){
				return false;
			}else if(UtilModule.strAccountName.equals(ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("accountname"))){
				UtilModule.initToast(AnswerActivity.this,R.layout.my_toast,"\u4e0d\u80fd\u56de\u590d\u81ea\u5df1",Toast.LENGTH_SHORT);
				return false;
			}
			
			// The prefilled text is the reply prefix, the answerer's nickname (or account name
			// when the nickname is empty) and ": ". getReplyStyle recognises this form later, and
			// ThreadUpdateAnswer swaps the nickname for the account name.
			strReplyNickTemp = ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("nickname");
			
			strReplyAccountnameTemp = ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("accountname");
			
			Log.d("test", "strReplyNickTemp: "+strReplyNickTemp + " strReplyAccountnameTemp: "+strReplyAccountnameTemp);
			String strInputTemp = "";
			if(strReplyNickTemp.equals("")){
				strInputTemp = "\u56de\u590d@"+strReplyAccountnameTemp+": ";
			}else {
				strInputTemp = "\u56de\u590d@"+strReplyNickTemp+": ";
			}
			
			etAnsInput.setText(strInputTemp);
			// The cursor goes after the prefix, so typing continues the reply.
			etAnsInput.setSelection(strInputTemp.length());
		}
		return super.onContextItemSelected(item);
	}
	
	/*
	 * Parses the "a|b|c|d" vote statistics and shows the matching vote panel.
	 */
	public void initVoteUI(int iVoteType, String strVoteStatInfo) {
		// Stores the screen width in UtilModule.screenWidth; the bar widths here are computed from
		// the counts alone.
		UtilModule.screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		try {
		    // Parses up to four counts, one per '|'-separated field, into iVoteItemNum.
		    // "12|5|3|7|" gives 12, 5, 3 and 7. With "12|5|3|" the fourth field is empty, parseInt
		    // throws, and the catch leaves iVoteItemNum[3] at its previous value. A string that
		    // starts with '|' or has none parses nothing.
		    int iPos1 = strVoteStatInfo.indexOf("|");
		    if(iPos1>0){
				String strTemp = strVoteStatInfo.substring(0, iPos1);
				iVoteItemNum[0] = Integer.parseInt(strTemp);
				iPos1++;
				int iPos2 = strVoteStatInfo.indexOf("|", iPos1);
				if (iPos2 > iPos1) {
					strTemp = strVoteStatInfo.substring(iPos1, iPos2);
					iVoteItemNum[1] = Integer.parseInt(strTemp);
					iPos1 = iPos2 + 1;
					iPos2 = strVoteStatInfo.indexOf("|", iPos1);
					if (iPos2 > iPos1) {
						strTemp = strVoteStatInfo.substring(iPos1, iPos2);
						iVoteItemNum[2] = Integer.parseInt(strTemp);
						iPos1 = iPos2 + 1;
						iPos2 = strVoteStatInfo.indexOf("|", iPos1);
						if (iPos2 > iPos1) {
							strTemp = strVoteStatInfo.substring(iPos1, iPos2);
						} else {
							strTemp = strVoteStatInfo.substring(iPos1);
						}
						iVoteItemNum[3] = Integer.parseInt(strTemp);
					}
				}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Binds the shared tvVote and ivVote fields (and the checkboxes for type 3) to the panel
		// of this vote type, so UpdateVoteStatUI and the submit handler work on the visible panel.
		// Type 1 binds only three options. Any other type returns before the submit button is
		// wired or shown.
		if (iVoteType == 1) {
			ll_three.setVisibility(View.VISIBLE);
			rgVote_3 = (RadioGroup) findViewById(R.id.rgVote_3);
			tvVoteA = (TextView) findViewById(R.id.tv_three_good);
			tvVoteB = (TextView) findViewById(R.id.tv_three_bad);
			tvVoteC = (TextView) findViewById(R.id.tv_three_pass);

			ivVoteA = (ImageView) findViewById(R.id.iv_three_good);
			ivVoteB = (ImageView) findViewById(R.id.iv_three_bad);
			ivVoteC = (ImageView) findViewById(R.id.iv_three_pass);
		} else if (iVoteType == 2) {
		    ll_four_single.setVisibility(View.VISIBLE);
			rgVote_4s = (RadioGroup) findViewById(R.id.rg_vote_4s);
			tvVoteA = (TextView) findViewById(R.id.tv_4_A);
			tvVoteB = (TextView) findViewById(R.id.tv_4_B);
			tvVoteC = (TextView) findViewById(R.id.tv_4_C);
			tvVoteD = (TextView) findViewById(R.id.tv_4_D);

			ivVoteA = (ImageView) findViewById(R.id.iv_4_A);
			ivVoteB = (ImageView) findViewById(R.id.iv_4_B);
			ivVoteC = (ImageView) findViewById(R.id.iv_4_C);
			ivVoteD = (ImageView) findViewById(R.id.iv_4_D);

		} else if (iVoteType == 3) {
			ll_four_mutiple.setVisibility(View.VISIBLE);
			cbVoteA = (CheckBox)findViewById(R.id.cb_4_a);
			cbVoteB = (CheckBox)findViewById(R.id.cb_4_b);
			cbVoteC = (CheckBox)findViewById(R.id.cb_4_c);
			cbVoteD = (CheckBox)findViewById(R.id.cb_4_d);
			
			tvVoteA = (TextView) findViewById(R.id.tv_4m_A);
			tvVoteB = (TextView) findViewById(R.id.tv_4m_B);
			tvVoteC = (TextView) findViewById(R.id.tv_4m_C);
			tvVoteD = (TextView) findViewById(R.id.tv_4m_D);
			
			ivVoteA = (ImageView) findViewById(R.id.iv_4m_A);
			ivVoteB = (ImageView) findViewById(R.id.iv_4m_B);
			ivVoteC = (ImageView) findViewById(R.id.iv_4m_C);
			ivVoteD = (ImageView) findViewById(R.id.iv_4m_D);
		} else {
		    return;
		}

		UpdateVoteStatUI(iVoteType);
		// Vote button: the same login, complaint and closed checks as the answer button, then an
		// option must be selected and SaveAnswerHistory must return false before the vote is
		// counted and sent.
		btnVoteSubmit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnVoteSubmit.setBackgroundResource(R.drawable.btn_style_zero_pressed);
					btnVoteSubmit.setTextColor(0xffd0d0d0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnVoteSubmit.setBackgroundResource(R.drawable.btn_style_zero_normal);
					btnVoteSubmit.setTextColor(Color.WHITE);
                    if (!UtilModule.isAccountLogin) {
                        UtilModule.OpenLoginUI(AnswerActivity.this);
                    } else if (iAllowReplyState == -2) {
                    	UtilModule.initToast(AnswerActivity.this, R.layout.my_toast, "\u8be5\u95ee\u9898\u88ab\u7528\u6237\u6295\u8bc9\u4e86\uff01", Toast.LENGTH_SHORT);
                    } else if (iAllowReplyState < 1) {
            			new AlertDialog.Builder(AnswerActivity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setIcon(R.drawable.icon_alert)
            			.setMessage("\u8be5\u6c42\u52a9\u5df2\u7981\u6b62\u56de\u590d\uff0c\u662f\u5426\u5f00\u542f\uff1f").setPositiveButton("\u5f00\u542f", new DialogInterface.OnClickListener() {
            				
                            public void onClick(DialogInterface dialog, int which) {
                         
                                iNetCmdType = 12;
            
                                createDialog();
                                
                                if (!isUpdateReplyState) {
                                   
                                    ThreadUpdateReplyState threadUpdateReplyState = new ThreadUpdateReplyState();

                                    threadUpdateReplyState.start();
                                }
                            }
            
                        }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            			
                    } else if (!isSelVoteOption(iQueVoteType)) {
                        new AlertDialog.Builder(AnswerActivity.this).setTitle("\u6e29\u99a8\u63d0\u793a")
						.setMessage("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u6295\u7968\u9879\uff01  ^_^").setNegativeButton(R.string.btn_know,
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    } else if(iQueVoteType > 0 && ParseQueAns.SaveAnswerHistory(context, strQueIdx)) {
                    	new AlertDialog.Builder(AnswerActivity.this).setTitle("\u91cd\u590d\u6295\u7968")
				        .setIcon(R.drawable.icon_failed)
						.setMessage("\u8be5\u6c42\u52a9\u60a8\u5df2\u7ecf\u6295\u7968\u8fc72\u6b21\uff0c\u6682\u4e0d\u5141\u8bb8\u518d\u6b21\u6295\u7968\uff01 ^_^").setNegativeButton(R.string.btn_know,
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    } else {
                    	// Each option is one decimal digit of iCurVoteVal: A=1, B=10, C=100, D=1000
                    	if(iQueVoteType==1){
                    		if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_good){
                    			iCurVoteVal = 1;
    							iVoteItemNum[0]++; 
    						}else if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_bad){
    							iCurVoteVal = 10;
    							iVoteItemNum[1]++; 
    						}else if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_pass){
    							iCurVoteVal = 100;
    							iVoteItemNum[2]++;
    						}
                    	}else if(iQueVoteType==2){
                    		if(rgVote_4s.getCheckedRadioButtonId()==R.id.rb_4_a){
    							iCurVoteVal = 1;
    							iVoteItemNum[0]++;
    						}else if(rgVote_4s.getCheckedRadioButtonId()==R.id.rb_4_b){
    							iCurVoteVal = 10;
    							iVoteItemNum[1]++; 
    						}else if(rgVote_4s.getCheckedRadioButtonId()==R.id.rb_4_c){
    							iCurVoteVal = 100;
    							iVoteItemNum[2]++;
    						}else if(rgVote_4s.getCheckedRadioButtonId()==R.id.rb_4_d){
    							iCurVoteVal = 1000;
    							iVoteItemNum[3]++;
    						}
                    		
                    	}else {
                    		// Multiple choice adds the digit of every checked box: A and C checked
                    		// give 1 + 100 = 101, and all four give 1111.
                    		iCurVoteVal = 0;
                    		if(cbVoteD.isChecked()) {
                    			iCurVoteVal += 1000;
    							iVoteItemNum[3]++;
    						}
    						if(cbVoteC.isChecked()){
    							iCurVoteVal += 100;
    							iVoteItemNum[2]++; 
    						}
    						if(cbVoteB.isChecked()){
    							iCurVoteVal += 10;
    							iVoteItemNum[1]++;
    						}
    						if(cbVoteA.isChecked()){
    							iCurVoteVal += 1;
    							iVoteItemNum[0]++;
    						}
                    	}

                    	// The bars are redrawn with the local counts before the request is sent.
                    	UpdateVoteStatUI(iQueVoteType);

                        // A value of 0 means no option matched, and no request is sent.
                        if (iCurVoteVal > 0) {
                            iNetCmdType = 2;
                            createDialog();
                            // The vote thread is not stored in updateAnswerThread, and it is
                            // skipped, not queued, while another request runs.
                            if (!isNetworking) {
                                ThreadUpdateAnswer threadUpdateAnswer = new ThreadUpdateAnswer();
                                threadUpdateAnswer.start();
                            }
                        }
                    }
                }

                return false;
            }

        });
        btnVoteSubmit.setVisibility(View.VISIBLE);
    }

	
	/**
	 * Reports whether the panel for iType has a choice: any of its radio buttons, or any checked
	 * box for type 3. Types other than 1 to 3 give false.
	 */
	public boolean isSelVoteOption(int iType) {
	    boolean isSelected = false;
		if (iType == 1) {
			if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_good) {
				isSelected = true;
			} else if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_bad){ 
				isSelected = true;
			} else if(rgVote_3.getCheckedRadioButtonId()==R.id.rb_three_pass){
				isSelected = true;
			}
		} else if (iType == 2) {
			if (rgVote_4s.getCheckedRadioButtonId() == R.id.rb_4_a) {
				isSelected = true;
			} else if (rgVote_4s.getCheckedRadioButtonId() == R.id.rb_4_b) {
				isSelected = true;
			} else if (rgVote_4s.getCheckedRadioButtonId() == R.id.rb_4_c) {
				isSelected = true;
			} else if (rgVote_4s.getCheckedRadioButtonId() == R.id.rb_4_d) {
				isSelected = true;
			}
		} else if (iType == 3) {
	    	if(cbVoteD.isChecked()) {
				isSelected = true;
			}else if(cbVoteC.isChecked()) {
				isSelected = true;
			}else if(cbVoteB.isChecked()) {
				isSelected = true;
			}else if(cbVoteA.isChecked()) {
				isSelected = true;
			}
	    }

		return isSelected;
	}

	// Shows vote counts and scales the bars relative to the largest count
	public void UpdateVoteStatUI(int iVoteType) {
		UtilModule.screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

		// The largest of the four counts sets the scale, so the top option gets width 80 and the
		// others are proportional, rounded down. Example: 3, 6 and 0 give 40, 80 and 0. When every
		// count is 0, 5 is used so the division never divides by zero and every bar is 0.
		int iBigNum1 = iVoteItemNum[0] > iVoteItemNum[1] ? iVoteItemNum[0] : iVoteItemNum[1];
		int iBigNum2 = iVoteItemNum[2] > iVoteItemNum[3] ? iVoteItemNum[2] : iVoteItemNum[3];
		
		int iBigNum = iBigNum1 > iBigNum2 ? iBigNum1 : iBigNum2;
		if (iBigNum < 1) {
			iBigNum = 5;
		}

		if (iVoteType == 1) {
			// Percentages use the sum of the options shown, so type 1 sums only three counts.
			int iAllVoteNum = iVoteItemNum[0] + iVoteItemNum[1] + iVoteItemNum[2];
			tvVoteA.setText(iVoteItemNum[0] + " (" + UtilModule.GetPercent(iVoteItemNum[0], iAllVoteNum) + ")");
			tvVoteB.setText(iVoteItemNum[1] + " (" + UtilModule.GetPercent(iVoteItemNum[1], iAllVoteNum) + ")");
			tvVoteC.setText(iVoteItemNum[2] + " (" + UtilModule.GetPercent(iVoteItemNum[2], iAllVoteNum) + ")");

			LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) ivVoteA.getLayoutParams();
			laParams.width = iVoteItemNum[0] * 80 / iBigNum;
			ivVoteA.setLayoutParams(laParams);
			LinearLayout.LayoutParams laParams1 = (LinearLayout.LayoutParams) ivVoteB.getLayoutParams();
			laParams1.width = iVoteItemNum[1] * 80 / iBigNum;
			ivVoteB.setLayoutParams(laParams1);
			LinearLayout.LayoutParams laParams2 = (LinearLayout.LayoutParams) ivVoteC.getLayoutParams();
			laParams2.width = iVoteItemNum[2] * 80 / iBigNum;
			ivVoteC.setLayoutParams(laParams2);

		} else if (iVoteType == 2) {
			int iAllVoteNum = iVoteItemNum[0] + iVoteItemNum[1] + iVoteItemNum[2] + iVoteItemNum[3];
			tvVoteA.setText(iVoteItemNum[0] + " (" + UtilModule.GetPercent(iVoteItemNum[0], iAllVoteNum) + ")");
			tvVoteB.setText(iVoteItemNum[1] + " (" + UtilModule.GetPercent(iVoteItemNum[1], iAllVoteNum) + ")");
			tvVoteC.setText(iVoteItemNum[2] + " (" + UtilModule.GetPercent(iVoteItemNum[2], iAllVoteNum) + ")");
			tvVoteD.setText(iVoteItemNum[3] + " (" + UtilModule.GetPercent(iVoteItemNum[3], iAllVoteNum) + ")");

			LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) ivVoteA.getLayoutParams();
			laParams.width = iVoteItemNum[0] * 80 / iBigNum;
			ivVoteA.setLayoutParams(laParams);
			LinearLayout.LayoutParams laParams1 = (LinearLayout.LayoutParams) ivVoteB.getLayoutParams();
			laParams1.width = iVoteItemNum[1] * 80 / iBigNum;
			ivVoteB.setLayoutParams(laParams1);
			LinearLayout.LayoutParams laParams2 = (LinearLayout.LayoutParams) ivVoteC.getLayoutParams();
			laParams2.width = iVoteItemNum[2] * 80 / iBigNum;
			ivVoteC.setLayoutParams(laParams2);
			LinearLayout.LayoutParams laParams3 = (LinearLayout.LayoutParams) ivVoteD.getLayoutParams();
			laParams3.width = iVoteItemNum[3] * 80 / iBigNum;
			ivVoteD.setLayoutParams(laParams3);

		} else {
			
			// Any type other than 1 and 2 is drawn like type 2, on the fields bound to the
			// multiple-choice panel.
			int iAllVoteNum = iVoteItemNum[0] + iVoteItemNum[1] + iVoteItemNum[2] + iVoteItemNum[3];
			
			tvVoteA.setText(iVoteItemNum[0] + " (" + UtilModule.GetPercent(iVoteItemNum[0], iAllVoteNum) + ")");
			tvVoteB.setText(iVoteItemNum[1] + " (" + UtilModule.GetPercent(iVoteItemNum[1], iAllVoteNum) + ")");
			tvVoteC.setText(iVoteItemNum[2] + " (" + UtilModule.GetPercent(iVoteItemNum[2], iAllVoteNum) + ")");
			tvVoteD.setText(iVoteItemNum[3] + " (" + UtilModule.GetPercent(iVoteItemNum[3], iAllVoteNum) + ")");
			
			LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) ivVoteA.getLayoutParams();
			laParams.width = iVoteItemNum[0] * 80 / iBigNum;
			ivVoteA.setLayoutParams(laParams);
			LinearLayout.LayoutParams laParams1 = (LinearLayout.LayoutParams) ivVoteB.getLayoutParams();
			laParams1.width = iVoteItemNum[1] * 80 / iBigNum;
			ivVoteB.setLayoutParams(laParams1);
			LinearLayout.LayoutParams laParams2 = (LinearLayout.LayoutParams) ivVoteC.getLayoutParams();
			laParams2.width = iVoteItemNum[2] * 80 / iBigNum;
			ivVoteC.setLayoutParams(laParams2);
			LinearLayout.LayoutParams laParams3 = (LinearLayout.LayoutParams) ivVoteD.getLayoutParams();
			laParams3.width = iVoteItemNum[3] * 80 / iBigNum;
			ivVoteD.setLayoutParams(laParams3);

		}
	}

	/**
	 * Turns a vote value into updated counts and returns them as a pipe string. iItemNum is the
	 * same array as iVoteItemNum, so the field changes too. Values below 1 return strSource
	 * unchanged. One counter is raised, checked from D down to A; the single values 1, 10, 100 and
	 * 1000 map to A, B, C and D.
	 */
	public String UpdateVoteData(String strSource, int iVoteType) {
		if (iVoteType < 1) {
			return strSource;
		}
		
		int[] iItemNum = iVoteItemNum;
		if (iVoteType / 1000 == 1) {
			iItemNum[3]++;
		} else if (iVoteType / 100 % 10 == 1) {
			iItemNum[2]++;
		} else if (iVoteType / 10 % 110 == 1) {
			iItemNum[1]++;
		} else if (iVoteType % 1110 == 1) {
			iItemNum[0]++;
		}

		// The result always holds four counts with a trailing '|', the same form initVoteUI
		// parses.
		strSource = iItemNum[0] + "|" + iItemNum[1] + "|" + iItemNum[2] + "|" + iItemNum[3] + "|";
		return strSource;
	}

    // Rebuilds the list rows from ParseQueAns.listUserAnswer
    public void updateAnswerAdapter(Context context, int iVoteVal) {
        // An empty answer list leaves the current rows and the adapter untouched.
        if (ParseQueAns.listUserAnswer.size() < 1) {
            return;
        }

        try {
            if (listItem != null) {
                listItem.clear();
            }
            // A new list replaces the field; the adapter reads it through getCount and getItem.
            listItem = new ArrayList<HashMap<String, Object>>();
            Log.i("msg", "answeractivity:listItem:"+ParseQueAns.listUserAnswer);
            for (int k = 0; k < ParseQueAns.listUserAnswer.size(); k++) {
                // Row 0's state text shows the answer count followed by one of two words, the
                // second used when iVoteVal is above 0.
                String strTip = "\u56de\u590d";
                if (iVoteVal > 0) {
                    strTip = "\u6295\u7968";
                }

                HashMap<String, Object> mapItem = new HashMap<String, Object>();
                
                // Account "10000" gets a fixed service portrait stored as an Integer resource id;
                // other rows keep the portrait string from the data. Gender is stored as "2", or
                // "1" for any other value.
                if (ParseQueAns.listUserAnswer.get(k).get("accountname").equals("10000")) {
                    mapItem.put("iv_portrait", R.drawable.icon_portrait_service);
                    mapItem.put("iv_gender", "2");
                }

                else {
                	String portrait = ParseQueAns.listUserAnswer.get(k).get("portrait");
	                mapItem.put("iv_portrait", portrait);
	                Log.i("msg","portrait:"+portrait);
	                if (ParseQueAns.listUserAnswer.get(k).get("gender").equals("2")) {
	                    mapItem.put("iv_gender", "2");
	                }else{
	                	mapItem.put("iv_gender", "1");
	                }
                }

                mapItem.put("tv_level", ParseQueAns.listUserAnswer.get(k).get("level") + "\u7ea7");

                // An empty nickname falls back to the account name.
                String strTemp = ParseQueAns.listUserAnswer.get(k).get("nickname");
                if (!strTemp.equals("")) {
                    mapItem.put("tv_accountname", strTemp);
                } else {
                    mapItem.put("tv_accountname", ParseQueAns.listUserAnswer.get(k).get("accountname"));
                }

                mapItem.put("tv_answer", ParseQueAns.listUserAnswer.get(k).get("anscontent"));
                
                // Row 0 is the question itself
                if (k == 0) {
                    mapItem.put("tv_gainpoint"," \u60ac\u8d4f\uff1a" + ParseQueAns.listUserAnswer.get(k).get("gainpoint"));
                } else {
                    mapItem.put("tv_gainpoint"," \u83b7\u5f97\uff1a" + ParseQueAns.listUserAnswer.get(k).get("gainpoint"));
                }
                
                if (k == 0) {
                    mapItem.put("tv_ansstate", ParseQueAns.listUserAnswer.get(k).get("ansstate") + strTip);
                } else {
                    mapItem.put("tv_ansstate", " ");
                }
                // An empty location shows a fixed placeholder text.
                if (ParseQueAns.listUserAnswer.get(k).get("location").length() > 0) {
                    mapItem.put("tv_location", ParseQueAns.listUserAnswer.get(k).get("location"));
                } else {
                    mapItem.put("tv_location", "\u672a\u77e5\u4f4d\u7f6e");
                }
                // Takes characters 5 to 15 of the time and swaps '-' for '/': a value shaped
                // "yyyy-MM-dd HH:mm:ss" becomes "MM/dd HH:mm". The time must have at least 16
                // characters.
                mapItem.put("tv_anstime", ParseQueAns.listUserAnswer.get(k).get("anstime").substring(5, 16).replace("-", "/"));
                
                // Only row 0 of an own question gets the open or closed icon, stored as a resource
                // id; other rows store " ", which getView skips.
                if (k == 0 && iQueListType == 1 ) {
                	if(ParseQueAns.listUserQuestion.get(iQueListIdx).get("allowreply").equals("1")){
                		mapItem.put("iv_disable", R.drawable.icon_reply_able);
                	}else{
                		mapItem.put("iv_disable", R.drawable.icon_reply_disable);
                	}
                   	
                } else {
                    mapItem.put("iv_disable", " ");
                }

                listItem.add(mapItem);
            }

            listItemAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
	/**
	 * Binds each row of listItem to a recycled item_answer view. Row 0 is the question, and only
	 * it shows the state text, the reply icon, the photo and a tinted background.
	 */
	class MyAnsAdapter extends BaseAdapter {

	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    HashMap<String, Object> mapItem;
	    
		public int getCount() {
			return listItem.size();
		}

		public HashMap<String, Object> getItem(int position) {
			return listItem.get(position);
		}

		public long getItemId(int position) {
			// The id is the position; onContextItemSelected relies on this to index
			// listUserAnswer.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

	        try {
	            ViewHolder holder;
	            // A new view gets a ViewHolder in its tag, so recycled views skip the findViewById
	            // lookups.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.item_answer, null);
	                holder = new ViewHolder();
	                holder.tvAnsState = (TextView) convertView.findViewById(R.id.tv_ansstate);
	                holder.ivAnsPhoto = (ImageView) convertView.findViewById(R.id.iv_ans_photo);
	                holder.iv_portrait = (ImageView) convertView.findViewById(R.id.iv_portrait);
	                holder.tv_ans_userlevel = (TextView) convertView.findViewById(R.id.tv_ans_userlevel);
	                holder.ivReplyState = (ImageView) convertView.findViewById(R.id.iv_ans_disable);
	                holder.tvAccountName = (TextView) convertView.findViewById(R.id.tv_accountname);
	                holder.tv_answer = (TextView) convertView.findViewById(R.id.tv_answer);
	                holder.tv_gainpoint = (TextView) convertView.findViewById(R.id.tv_gainpoint);
	                holder.tv_location = (TextView) convertView.findViewById(R.id.tv_ans_location);
	                holder.tv_anstime = (TextView) convertView.findViewById(R.id.tv_anstime);

	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

	            mapItem = listItem.get(position);
	            
	            Log.v("msg","---->position: " + position + ":" + mapItem);
	            
	            // Portrait is either empty, a resource id, a system portrait name or a custom image name
	            String portrait = mapItem.get("iv_portrait").toString();
	            // Under 5 characters counts as no portrait and uses the gender default. A numeric
	            // string is a resource id, such as the service portrait, since an app resource id
	            // has far more than five digits. A name containing "portrait" goes to getPortrait
	            // with the gender; anything else is loaded as a custom image.
	            if(portrait.length() < 5){
	            	int id = UtilModule.getPortrait(context, null, mapItem.get("iv_gender").toString());
	            	holder.iv_portrait.setImageResource(id);
	            }else{
	            	if(UtilModule.isInteger(portrait)){
	            		holder.iv_portrait.setImageResource(Integer.parseInt(portrait));
	            	}else if(portrait.indexOf("portrait")>-1){
	            		int id = UtilModule.getPortrait(context, portrait, mapItem.get("iv_gender").toString());
	            		holder.iv_portrait.setImageResource(id);            		
	                }else{
	                	Log.i("msg","\u81ea\u5b9a\u4e49\u5934\u50cf:"+portrait);
	                	ImageView imageView = holder.iv_portrait;
		                // The tag ties the request to this view: the view shows a gender
		                // placeholder now, and the callback finds the view by tag, so a row
		                // recycled for another item does not receive the old image.
		                imageView.setTag(portrait+"_"+position);		        
		                if(mapItem.get("iv_gender").toString().equals("1")) {
		                	imageView.setImageResource(R.drawable.portrait_sys_1);
		                }else {
		                	imageView.setImageResource(R.drawable.portrait_sys_2);
		                }
		                
		                Bitmap cachedImage = mImageAsynLoader.loadDrawable(portrait+"_"+position, new AsynImageLoader.ImageCallback() {
		                	        		
		        			public void imageLoaded(Bitmap imageDrawable, String imageName) {
		        				ImageView imageViewByTag = (ImageView) lvAnswer.findViewWithTag(imageName);
		        				Log.i("msg", "imageName:"+imageName+":"+imageDrawable);
		        				
		        				if (imageViewByTag != null) {
		        					imageViewByTag.setImageBitmap(imageDrawable);						
		        				}
		        			}
		                });
		                Log.i("msg","cachedImage:"+cachedImage);
		                
		        		// A non-null return is shown at once; otherwise the callback sets the
		        		// image later.
		        		if (cachedImage != null) {
		        			imageView.setImageBitmap(cachedImage);
		            	}	                
	                }
	            }
                
	            holder.tv_ans_userlevel.setText(mapItem.get("tv_level").toString());
	            holder.tvAccountName.setText(mapItem.get("tv_accountname").toString());
	            holder.tv_answer.setText(mapItem.get("tv_answer").toString());
	            holder.tv_gainpoint.setText(mapItem.get("tv_gainpoint").toString());
	            holder.tvAnsState.setText(mapItem.get("tv_ansstate").toString());
	            if(mapItem.get("tv_location")!=null){
	            	holder.tv_location.setText(mapItem.get("tv_location").toString());
	            }
	            holder.tv_anstime.setText(mapItem.get("tv_anstime").toString());

	            // Views are recycled, so every row-0-only view is shown for row 0 and hidden on
	            // the others below.
	            if (mapItem.get("iv_disable") != null && !mapItem.get("iv_disable").equals(" ")) {
	                holder.ivReplyState.setImageResource(Integer.parseInt(mapItem.get("iv_disable").toString()));
	            }

	            
                if (position == 0) {
                    holder.ivReplyState.setVisibility(View.VISIBLE);
                } else {
                    holder.ivReplyState.setVisibility(View.GONE);
                }
                
                holder.tvAccountName.getPaint().setFakeBoldText(true);
	           
	            // Text colours follow the current theme here, which is why switchTheme only needs
	            // notifyDataSetChanged for the rows.
	            if(MainActivity.iThemeType == 0){
	            	holder.tv_answer.setTextColor(0xFF454545);
		            holder.tvAccountName.setTextColor(0xFF454545);
	            }else {
	            	holder.tv_answer.setTextColor(0xFFB3CBE5);
		            holder.tvAccountName.setTextColor(0xFF7A8D9F);
	            }
	                
	            if(position==0){
	                holder.tvAnsState.setVisibility(View.VISIBLE);
	            }else{
	                holder.tvAnsState.setVisibility(View.GONE);
	            }
	                
	                // While a load runs (state 1 to 7) the matching loading frame is shown; at 0
	                // the downloaded bitmap, or a failure image when it is null.
	                if (position == 0 && strPhotoName.length() > 0) {
	                    holder.ivAnsPhoto.setVisibility(View.VISIBLE);
	                    if (iPhotoLoadingState == 0) {
	                        if (drawListItem != null) {
	                            holder.ivAnsPhoto.setImageBitmap(drawListItem);
	                        } else {
	                            holder.ivAnsPhoto.setImageResource(R.drawable.pic_loading_fail);
	                        }
	                    } else {
	                        holder.ivAnsPhoto.setImageResource(iPhotoLoadingImg[iPhotoLoadingState - 1]);
	                    }
	                } else {
	                    holder.ivAnsPhoto.setVisibility(View.GONE);
	                }

	                // Opens the full photo only after loading has ended and a bitmap exists.
	                holder.ivAnsPhoto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (iPhotoLoadingState != 0) {
                            return;
                        }
                        
                        if (drawListItem != null) {
                            Intent intent_answer_image = new Intent();
                            Bundle bTemp = new Bundle();
                            bTemp.putString("que_photoname", strPhotoName);
                            intent_answer_image.putExtras(bTemp);
                            intent_answer_image.setClass(AnswerActivity.this, AnswerImageActivity.class);
                            startActivity(intent_answer_image);
                            overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
                        }
                    }

                });
	            int idx = position;
	            // Tapping a portrait opens that user's profile.
	            holder.iv_portrait.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View v) {
        	    
                	   Intent intent_go2OtherUser = new Intent();
                	   
                	   if(idx<=ParseQueAns.listUserAnswer.size()){
	                       Bundle bTemp = new Bundle();
	                       bTemp.putString("accountname", ParseQueAns.listUserAnswer.get(idx).get("accountname"));
	                       bTemp.putString("from", "AnswerActivity");
	                       intent_go2OtherUser.putExtras(bTemp);
	                       intent_go2OtherUser.setClass(AnswerActivity.this,AccountOtherUserActivity.class);
	                       startActivity(intent_go2OtherUser);
	                       overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
	                   }

                   }

               });
	            
	            // The level colour depends on gender "1" versus any other value.
	            if (mapItem.get("iv_gender").equals("1")) {
	                holder.tv_ans_userlevel.setTextColor(0xFF0861AD);
	            } else {
	                holder.tv_ans_userlevel.setTextColor(0xFF7E0100);
	            }
	                
                // Only row 0 of an own question toggles replies from this icon, through the
                // confirming path UpdateReplyState(2).
                if (position == 0 && iQueListType == 1) {
                    holder.ivReplyState.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            UpdateReplyState(2);
                        }
                    });
                }

                // The service account's name gets a fixed colour over the theme colour set above.
                // This reads listUserAnswer by position, so it and listItem must have the same
                // length.
                if (ParseQueAns.listUserAnswer.get(position).get("accountname").equals("10000")) {
                    holder.tvAccountName.setTextColor(0xFF990000);
                }

                if (position == 0) {
                    convertView.setBackgroundColor(0x6099CC99);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
   
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
            return convertView;
		}
		
	}


	/**
	 * Holds a row's views, filled once per inflated view.
	 */
	static class ViewHolder {
	    TextView tvAnsState;
	    ImageView ivReplyState;
	    TextView tvAccountName;
	    TextView tv_ans_userlevel;
	    TextView tv_answer;
	    TextView tv_gainpoint;
	    TextView tv_location;
	    TextView tv_anstime;
	    ImageView iv_portrait;
	    ImageView ivAnsPhoto;
	}

    // Animates the title progress bar while answers are being reloaded
    class reloadProgress extends Thread {
        /**
         * Waits 150 ms, posts a progress update, waits again and steps the frame 1, 2, ... 6, then
         * back to 1. Any exception, an interrupt during sleep included, sets the state to 0 and
         * ends the loop, and RELOAD_END is posted after the loop in every case.
         */
        public void run() {
            while (iCurNetState > 0) {
                try {
                    Thread.sleep(150);

                    if (iCurNetState >= 1) {
                        if (iCurNetState > 6) {
                            iCurNetState = 1;
                        }

                        Message message = new Message();
                        message.what = RELOAD_UPDATE;
                        myHandler.sendMessage(message);
                        Thread.sleep(150);
                        // checked and stepped in one go, so the fetch thread's reset to 0 is not overwritten
                        synchronized (AnswerActivity.this) {
                            if (iCurNetState >= 1) {
                                iCurNetState++;
                                if (iCurNetState > 6) {
                                    iCurNetState = 1;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    iCurNetState = 0;
                    e.printStackTrace();
                }
            }

            Message messageEnd = new Message();
            messageEnd.what = RELOAD_END;
            myHandler.sendMessage(messageEnd);
        }

    }

    // Fetches, submits or complains depending on iNetCmdType
    class ThreadUpdateAnswer extends Thread {
        /**
         * Builds one bracketed command from iNetCmdType: 2 posts an answer or vote, 1 fetches
         * answers, 21 complains about the question, and any other value complains about the answer
         * at iMenuItemIdx. Every command also carries the user's location.
         */
        public void run() {
            try {
                isNetworking = true;
                int iUserAnswerNum = 0;
                String strLastAnsId = "";

                String strNetCmd;
                Message message = new Message();
                if (iNetCmdType == 2) {
                    // A vote sends only the encoded value in votevalue; the text input is not
                    // sent.
                    if (iQueVoteType > 0) {
                        strNetCmd = "[action=addans][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][votevalue="
                                + iCurVoteVal + "][queidx=" + strQueIdx + "][gainpoint=0][quetime=" + strQueTime + "]";
                    } else {
                    	// getReplyStyle is empty for plain answers, which go out as typed.
                    	if(getReplyStyle().length()<1){
                    		strNetCmd = "[action=addans][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][answer=" + strAnsInput + "][queidx=" + strQueIdx + "][gainpoint=0][quetime=" + strQueTime + "]";
                    	}else{
                    		// Reply to a user: the nickname in the text is replaced by the account name
                    		String strInput = strAnsInput;
                    		// Example: with nickname "nick1" and account "acct1", a text of the
                    		// prefix, "nick1", ": " and more is sent with "acct1" instead, and the
                    		// nickname is added as its own field. Every occurrence of the nickname
                    		// in the text is replaced.
                    		if(!strReplyNickTemp.equals("")){
                    			strInput = strAnsInput.replace(strReplyNickTemp, strReplyAccountnameTemp);
                    			strNetCmd = "[action=addans][accountname=" + UtilModule.strAccountName 
                    			+ "][accountpswd=" + UtilModule.strAccountPswd + "][answer=" + strInput + "][queidx=" 
                    			+ strQueIdx + "][gainpoint=0][quetime=" + strQueTime+"]" +
                    					"[nickname="+strReplyNickTemp+"]";
                    		}else{
                    			strNetCmd = "[action=addans][accountname=" + UtilModule.strAccountName 
	                    		+ "][accountpswd=" + UtilModule.strAccountPswd + "][answer=" + strInput + "][queidx=" 
	                    		+ strQueIdx + "][gainpoint=0][quetime=" + strQueTime + "]";
                    		}

                    	}
                    }

                } else if(iNetCmdType==1){
	                strNetCmd = "[action=getans][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][queidx="
	                        + strQueIdx + "][quetime=" + strQueTime + "]";

	                // A "load more" request adds the ansidx of the last row as lastansid and
	                // records the last row index for myHandler; with an empty list it stays a
	                // normal fetch.
	                if (isGetMoreAns) {
	                    iUserAnswerNum = ParseQueAns.listUserAnswer.size();

	                    if (iUserAnswerNum > 0) {
	                        strLastAnsId = ParseQueAns.listUserAnswer.get(iUserAnswerNum - 1).get("ansidx");
	                        strNetCmd += ("[lastansid=" + strLastAnsId + "]");
	                        iLastAnswerNum = ParseQueAns.listUserAnswer.size() - 1;
	                    }
	                }

                }
                else if (iNetCmdType == 21) {
                	// Marks the question with allowreply -2.
                	strNetCmd = "[action=complain][accountname=" + UtilModule.strAccountName 
                					+ "][accountpswd=" + UtilModule.strAccountPswd + "][queidx=" + strQueIdx + "][allowreply=" + -2 + "][quetime=" + strQueTime + "]";
                } else {                		
                    // Uses strAnsId and strAnsTime set in onContextItemSelected, with answerstate
                    // -1.
                    strNetCmd = "[action=complain][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][ansid="
                    				+ strAnsId + "][answerstate=" + -1 + "][anstime=" + strAnsTime + "]";
                }

                strNetCmd += "[location=" + UtilModule.GetUserLocation(context) + "]";
                DataProcess dtProcess = new DataProcess();
                // A reply under 4 characters counts as failed and is retried once; after that,
                // more than 3 characters means the server answered.
                String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
                if(strTemp.length()<4)
                	strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
                
                Log.v("test", "Answer.ThreadUpdateAnswer,strTemp:"+strTemp);

                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                if (strTemp.length() > 3) {
                	// Only a fetch is parsed into the shared lists here, with isGetMoreAns passed
                	// along; the other commands act on a success state in the reply.
                	if(iNetCmdType==1){
	                    ParseQueAns.ParseAnswerList(strTemp, iQueListIdx, iQueListType, iQueVoteType, isGetMoreAns);
	                } else if (iNetCmdType == 2) {
	                    if (iQueVoteType < 1) {
	                        // A plain answer is added to the local rows only when the reply
	                        // contains state 0; votes were counted before sending.
	                        if (strTemp.indexOf("<cd.state>0</cd.state>")>-1) {
	                            ParseQueAns.addAnswerItem(context,iQueListIdx, strAnsInput, iQueListType);
	                        }
	                    }
	                } else if (iNetCmdType == 21) {
	                	Log.e("test","AnswerActivity.ThreadUpdateAnswer,\u95ee\u9898\u5185\u5bb9\uff1a"+ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("quecontent"));
	                    // A question complaint removes the question from its list only when the
	                    // whole reply is the state 0 element, which is why myHandler does not read
	                    // that entry afterwards.
	                    if (strTemp.equals("<cd.state>0</cd.state>")) {
	                        ParseQueAns.allList.get(iQueListType - 1).remove(iQueListIdx);
	                    }
	                } else if (iNetCmdType == 22) {
	                	Log.e("test","AnswerActivity.ThreadUpdateAnswer,\u56de\u590d\u5185\u5bb9\uff1a"+ParseQueAns.listUserAnswer.get(iMenuItemIdx).get("anscontent")+"iMenuItemIdx:"+iMenuItemIdx);
	                	 // An answer complaint keeps the row but replaces its text with a fixed
	                	 // notice.
	                	 if (strTemp.equals("<cd.state>0</cd.state>")) {
		                	 ParseQueAns.listUserAnswer.get(iMenuItemIdx).put("anscontent", "\u5904\u7406\u4e2d\u2026\u2026");
		                 }
	                }
                	
                	// State 4 maps to AUTHORIZATION_ERROR; otherwise the result is NETWORK_OK
                	// whenever rows exist and ITEM_NOEXIST when the list is empty.
                	if(strTemp.indexOf("<cd.state>4</cd.state>")>-1){
                		message.what = AUTHORIZATION_ERROR;
                	}else if (ParseQueAns.listUserAnswer.size() > 0 && strTemp.indexOf("<cd.state>4</cd.state>")<0) {
                		Log.v("test", "Answer,ThreadUpdateAnswer,ParseQueAns.listUserAnswer.size()"+ParseQueAns.listUserAnswer.size()+"*************");
                		message.what = NETWORK_OK;
                    } else {
                        message.what = ITEM_NOEXIST;
                    }
                } else {

                    message.what = NETWORK_FAILED;
                }

                // iCurNetState is zeroed under the same lock reloadProgress uses, so its next step
                // ends the animation instead of restarting it.
                myHandler.sendMessage(message);
                isNetworking = false;
                synchronized (AnswerActivity.this) {
                    iCurNetState = 0;
                }
            } catch (Exception e) {
                // On an exception no message is posted and the rows stay as they were, but the
                // dialog, the busy flag and the progress animation are still reset.
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }

                isNetworking = false;
                synchronized (AnswerActivity.this) {
                    iCurNetState = 0;
                }

                e.printStackTrace();
            }
        }

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key leaves like the title back arrow and returns true, so the default back
		// action that would finish this activity does not run; the activity stays in the stack and
		// is reused.
		boolean isReturn = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    
		    if(iQueListType==1){
            	ParseQueAns.isFromAnswerUi = true;
            }
            
            iPhotoLoadingState = 0;
            
            Intent intent = null;
            if (iQueListType < 7){
            	intent = new Intent(AnswerActivity.this, MainActivity.class);
            }else{
            	intent = new Intent(AnswerActivity.this, ManagerActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	        
	        if(updateAnswerThread != null &&
	        		updateAnswerThread.isAlive()){
	        		updateAnswerThread.interrupt();
	        		isNetworking = false;
	            Log.i("msg", "thread is running");
	        }
			
	        if(reloadProgressThread!=null &&
	            	reloadProgressThread.isAlive()){
	            	reloadProgressThread.interrupt();
	         }
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;
	}
	
	/**
	 * Shows the progress dialog unless one is already showing. The message is one of three texts
	 * picked by iNetCmdType (1 fetch, 2 post, anything else a state change), so the command must
	 * be set before this call. The user may cancel the dialog; the request keeps running.
	 */
	public void createDialog() {
	    if (loadDialog != null){
	    	if(!loadDialog.isShowing()){
	    		loadDialog = new ProgressDialog(this);
	    		loadDialog.setIndeterminate(true);
	    		if (iNetCmdType == 1)
	    			loadDialog.setMessage("\u6b63\u5728\u83b7\u53d6\u56de\u590d\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	    		else if (iNetCmdType == 2)
	    			loadDialog.setMessage("\u6b63\u5728\u63d0\u4ea4\u56de\u590d\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	    		else
	    			loadDialog.setMessage("\u6b63\u5728\u66f4\u65b0\u72b6\u6001\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	    		loadDialog.setCancelable(true);
	    		loadDialog.show();
	    	}
	    } else {
	    	loadDialog = new ProgressDialog(this);
	    	loadDialog.setIndeterminate(true);
	        if (iNetCmdType == 1)
	    	    loadDialog.setMessage("\u6b63\u5728\u83b7\u53d6\u56de\u590d\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	        else if (iNetCmdType == 2)
	        	loadDialog.setMessage("\u6b63\u5728\u63d0\u4ea4\u56de\u590d\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	        else
	        	loadDialog.setMessage("\u6b63\u5728\u66f4\u65b0\u72b6\u6001\uff0c\u8bf7\u60a8\u7a0d\u5019\uff01 ^_^");
	        loadDialog.setCancelable(true);
	        loadDialog.show();
	    }

	}
	
    // Asks for confirmation, then reports the question (row 0) or the selected answer
    public void DelQue() {
    	// Confirmation for a complaint. On confirm it only starts when no request runs and no
    	// progress dialog is showing; row 0 sends command 21 for the question, any other row 22
    	// for that answer. Cancel does nothing.
    	new AlertDialog.Builder(AnswerActivity.this).setTitle("\u786e\u5b9a\u8981\u4e3e\u62a5")
		.setIcon(R.drawable.icon_alert)
		.setMessage("\u4e3e\u62a5\u540e\u8be5\u4fe1\u606f\u5c06\u4e0b\u7ebf\uff0c\u5982\u679c\u4e3e\u62a5\u9519\u8bef\uff0c\u4f60\u5c06\u88ab\u6263\u5206\uff0c\u8d85\u8fc73\u6b21\uff0c\u5c06\u5931\u53bb\u4e3e\u62a5\u8d44\u683c")
		.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isNetworking && (loadDialog == null || !loadDialog.isShowing())) {
                            if(iMenuItemIdx>0){
                            	iNetCmdType = 22;
                            }else {
                            	iNetCmdType = 21;
                            }
                            
                            Log.e("test", "AnswerActivity.DelQue,iNetCmdType:"+iNetCmdType+" |queidx:"+strAnsId+" |strAnsTime"+strAnsTime);
                            
                            createDialog();
                            new Thread(new ThreadUpdateAnswer()).start();
                        }
                    }
                }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

     private void startVoiceRecognitionActivity() {
    	 // Starts the platform speech recognizer in free-form mode; its results return in
    	 // onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
    	 Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	 intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,   
    	 RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);  
    	 intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
    	 startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    	 }
	

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only a successful result for this request code is handled: the matches are listed in a
         // dialog with cancel and try-again buttons.
         if(resultCode == RESULT_OK && requestCode == VOICE_RECOGNITION_REQUEST_CODE)
         {
                try {
                  ArrayList<String> matches  = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                 voiceDialog = new AlertDialog.Builder(this).create();
                 voiceDialog.show();
                 // The custom layout is set after show(), once the dialog's window exists.
                 voiceDialog.getWindow().setContentView(R.layout.view_voice);
                              
                 final ListView listview = (ListView)voiceDialog.findViewById(R.id.list1);
                 Button button = (Button) voiceDialog.findViewById(R.id.btn_cancel);
                 button.setOnClickListener(new View.OnClickListener(){
                 public void onClick(View v){
                 	voiceDialog.dismiss();
                 	
                 }

                 });
                 listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                 		 matches));
                 
                 // Inserts the chosen recognition result at the cursor
                 AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
                      
                     public void onItemClick(AdapterView<?> parent, View v, int position, long id ) {
                          
                  	   // The chosen match is inserted at the cursor and the cursor moved after it.
                  	   // Example: text "ab" with the cursor at 1 and match "X" gives "aXb" with
                  	   // the cursor at 2.
                  	   int iPos = etAnsInput.getSelectionStart();
               	    	if(iPos>-1){
               	        	String strOrigin = etAnsInput.getText().toString();
               				String strInsert = parent.getItemAtPosition(position).toString();
               				StringBuffer sb = new StringBuffer(strOrigin);
               				sb = sb.insert(iPos, strInsert);
               				etAnsInput.setText(sb.toString());
               				Selection.setSelection(etAnsInput.getText(), strInsert.length()+iPos);
               	    	}
               	    	
               	    	voiceDialog.dismiss();
                      }
                      
                  };
          
              listview.setOnItemClickListener(listener);
              
              
              Button tryAgainButton = (Button) voiceDialog.findViewById(R.id.btn_tryAgain);
               tryAgainButton.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
               	// Try again closes this dialog and starts the recognizer anew.
               	voiceDialog.dismiss();
               	startVoiceRecognitionActivity();
               
               }
               });
               
               } catch (Exception e) {
                   Log.e("onActivityResult","Exception");
                   e.printStackTrace();
               }
           }
     super.onActivityResult(requestCode, resultCode, data);
         }
	@Override
	protected void onDestroy() {
        // Empties the rows; the shared ParseQueAns lists are left as they are.
        if(listItem != null){
            listItem.clear();
        }
        Log.i("msg", "answeractivity:onDestroy");
        
        super.onDestroy();
	}
	@Override
	protected void onPause() {
		Log.i("msg", "answeractivity:onPause");
		super.onPause();
	}
	@Override
	protected void onRestart() {
	    Log.i("msg", "answeractivity:onRestart");
	    super.onRestart();
	}
	@Override
	protected void onResume() {
	    Log.i("msg", "answeractivity:onResume");
        // Every resume reloads, except when coming back from the photo view; see
        // refreshAnswerActivity.
        refreshAnswerActivity();
	    super.onResume();
	}
	@Override
	protected void onStart() {
	    Log.i("msg", "answeractivity:onStart:"+JavaUtil.iType);
	    super.onStart();
	}
	
	/*
     * Handles a pending reply notification, then reloads the selected question's answers.
     */
     public void refreshAnswerActivity(){

        int iSysServMsg;
        Log.i("msg", "refreshAnswerActivity:"+JavaUtil.iType);
        // JavaUtil.iType holds a pending reply notification as a string and is cleared before use,
        // so it is handled once. Values 1 and 2 point JavaUtil at the replied question through
        // ShowAnswerReply, and both reply notifications are then cancelled.
        if (!JavaUtil.iType.equals("")) {
            String strSysServMsg = JavaUtil.iType;
            JavaUtil.iType = "";
            iSysServMsg = Integer.parseInt(strSysServMsg);

            Log.i("msg",iSysServMsg+"");
            if (iSysServMsg > 0 && iSysServMsg < 3) {
            	UtilModule.isSysMsgReply  = false;
                ShowAnswerReply(iSysServMsg);
            }
            nmReply.cancel(UtilModule.QUE_REPLY_INFORM_ID); 
            nmReply.cancel(UtilModule.ANS_REPLY_INFORM_ID); 
  
        }
        
        // Returning from the photo view does not reload
        if (!JavaUtil.from_answerimage) {

            // Without intent extras nothing is loaded and the theme check at the end is skipped.
            // The question itself is read from the JavaUtil fields, not from the bundle.
            try {
                Bundle bTemp = new Bundle();
                bTemp = getIntent().getExtras();
                if (bTemp == null) {
                    return;
                }

                iQueListType = Integer.parseInt(JavaUtil.que_list_type);
                iQueListIdx = Integer.parseInt(JavaUtil.que_list_idx);
                strVoteStat = JavaUtil.que_votestat;
                strPhotoName = JavaUtil.que_photoname;
                JavaUtil.his_que_list_idx = JavaUtil.que_list_idx;
                JavaUtil.his_que_list_type = JavaUtil.que_list_type;
                
                Log.v("AnswerAC.refreshAnswerActivity","bundle.param~"+iQueListType+"~"+iQueListIdx+"~"+strVoteStat+"~"+strPhotoName);
                
                // The photo name is taken from the list entry, overriding the value passed in, and
                // written back to JavaUtil.
                JavaUtil.que_photoname = strPhotoName = ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("photoname");
                Log.v("AnswerAC.refreshAnswerActivity","bundle.param11111111~"+iQueListType+"~"+iQueListIdx+"~"+strVoteStat+"~"+strPhotoName);
               
                strQueIdx = ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("queidx");
                strQueTime = ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("quetime");

                // votetype decides the layout: 0 for plain answers, above 0 for a vote panel.
                iQueVoteType = Integer.parseInt(ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("votetype"));
                Log.v("AnswerAC.refreshAnswerActivity", "strQueIdx"+strQueIdx+"~"+strQueTime+"~"+iQueVoteType);
                // Only an own question has a row in listUserQuestion to read the reply state from;
                // for other lists iAllowReplyState keeps its value.
                if(iQueListType==1){
                    iAllowReplyState = Integer.parseInt(ParseQueAns.listUserQuestion.get(iQueListIdx).get("allowreply"));
                }   
                // Starts the fetch with a progress dialog, interrupting any earlier fetch first.
                iNetCmdType = 1;
                createDialog();
                
                if(updateAnswerThread != null &&
                		updateAnswerThread.isAlive()){
                	updateAnswerThread.interrupt();
                	
            	}
                updateAnswerThread = new Thread(new ThreadUpdateAnswer());
                updateAnswerThread.start(); 
                

            } catch (Exception e) {
                e.printStackTrace();
            }

            if(iQueListType == 1){
            	btnSubmitAnswer.setText("\u56de \u590d");
            }
            
            // Guards the list lookup below against an unset selection.
            if (iQueListType < 1 || iQueListIdx < 0) {
                return;
            }

            // Show the "more" footer only for plain questions with many answers
            int iAnsNum = Integer.parseInt(ParseQueAns.allList.get(iQueListType - 1).get(iQueListIdx).get("questate"));
            // For example, 31 answers on a plain question adds the footer once; 30 or fewer, or
            // any vote question, removes it. Setting the adapter again lets the list pick up the
            // footer change.
            if (iQueVoteType < 1 && iAnsNum > 30) {
                if (foot == null || lvAnswer.getFooterViewsCount() == 0) {
                    lvAnswer.addFooterView(foot);
                    lvAnswer.setAdapter(listItemAdapter);
                }
            } else {
                if (foot != null && lvAnswer.getFooterViewsCount() > 0) {
                    lvAnswer.removeFooterView(foot);
                }
                lvAnswer.setAdapter(listItemAdapter);
            }
        } else {
            // The return from the photo view is consumed once; the next resume reloads.
            JavaUtil.from_answerimage = false;
        }
        
        if (MainActivity.iThemeType != iTempThemeType) {
            iTempThemeType = MainActivity.iThemeType;
            switchTheme(MainActivity.iThemeType);
        }
    }
    
    /*
     * Selects the question a reply notification refers to.
     * iType 1: reply to my question, 2: reply to my answer
     */
    public void ShowAnswerReply(int iType) {

        // Looks up the first pending id of the queue for iType among the user's questions (1) or
        // answered questions (2). If found, the head entries of that id and count queue pair are
        // removed and JavaUtil is set to list "1" or "3" with the found index, which
        // refreshAnswerActivity then loads. If not found, the queues and JavaUtil stay unchanged.
        int iSelListIdx = 0;
        int iSelQueIdx = 0;
        int iQueIdxTemp = 0;

        if (iType == 1) {
            if (ParseQueAns.arrayReplyQueId.size() < 1) {
                return;
            }

            iSelQueIdx = ParseQueAns.arrayReplyQueId.get(0).intValue();
            iSelListIdx = -1;

            for (int k = 0; k < ParseQueAns.listUserQuestion.size(); k++) {
                iQueIdxTemp = Integer.parseInt(ParseQueAns.listUserQuestion.get(k).get("queidx"));
                if (iQueIdxTemp == iSelQueIdx) {
                    iSelListIdx = k;
                    break;
                }
            }
        } else if (iType == 2) {
            if (ParseQueAns.arrayAnsReplyQueId.size() < 1) {
                return;
            }
            iSelQueIdx = ParseQueAns.arrayAnsReplyQueId.get(0).intValue();
            Log.i("msg", "iSelQueIdx:" + iSelQueIdx + ":" + ParseQueAns.listMyAnsQuestion.size());
            iSelListIdx = -1;

            for (int k = 0; k < ParseQueAns.listMyAnsQuestion.size(); k++) {
                iQueIdxTemp = Integer.parseInt(ParseQueAns.listMyAnsQuestion.get(k).get("queidx"));
                Log.i("msg", "iQueIdxTemp:" + iQueIdxTemp);
                if (iQueIdxTemp == iSelQueIdx) {
                    iSelListIdx = k;
                    break;
                }
            }
        }
        Log.i("msg", "ShowAnswerReply:" + iType + ":" + iSelListIdx);
        if (iSelListIdx >= 0) {

            if (iType == 1) {
                if (ParseQueAns.arrayReplyQueId.size() > 0) {
                    ParseQueAns.arrayReplyQueId.remove(0);
                }

                if (ParseQueAns.arrayReplyAnsNum.size() > 0) {
                    ParseQueAns.arrayReplyAnsNum.remove(0);
                }

                JavaUtil.que_list_type = "1";
                JavaUtil.que_list_idx = iSelListIdx + "";

                if(iSelListIdx <= ParseQueAns.listUserQuestion.size()-1){
                	JavaUtil.que_votestat = ParseQueAns.listUserQuestion.get(iSelListIdx).get("votestat");
                	JavaUtil.que_photoname = ParseQueAns.listUserQuestion.get(iSelListIdx).get("photoname");
                	Log.i("msg", "ShowAnswerReply:que_list_idx: "+iSelListIdx + " | que_votestat: "+JavaUtil.que_votestat + " | que_photoname: "+JavaUtil.que_photoname);
                }
                                
            } else {
                if (ParseQueAns.arrayAnsReplyQueId.size() > 0) {
                    ParseQueAns.arrayAnsReplyQueId.remove(0);
                }

                if (ParseQueAns.arrayAnsReplyAnsNum.size() > 0) {
                    ParseQueAns.arrayAnsReplyAnsNum.remove(0);
                }

                JavaUtil.que_list_type = "3";
                JavaUtil.que_list_idx = iSelListIdx + "";
                if(iSelListIdx <= ParseQueAns.listMyAnsQuestion.size()-1){
                	JavaUtil.que_votestat = ParseQueAns.listMyAnsQuestion.get(iSelListIdx).get("votestat");
                	JavaUtil.que_photoname = ParseQueAns.listMyAnsQuestion.get(iSelListIdx).get("photoname");
                	Log.i("msg", "ShowAnswerReply:que_list_idx: "+iSelListIdx + " | que_votestat: "+JavaUtil.que_votestat + " | que_photoname: "+JavaUtil.que_photoname);
                }
            }
        }
    }

    @Override
    protected void onStop() {
    	Log.i("msg", "onStop");
    	
    	// Leaving the screen interrupts the fetch and the reload animation; the photo threads are
    	// not stopped here.
    	if(updateAnswerThread != null &&
   		 updateAnswerThread.isAlive()){
   		 updateAnswerThread.interrupt();
   		 isNetworking = false;
       Log.i("msg", "thread is running");
        }
		
        if(reloadProgressThread!=null &&
           	reloadProgressThread.isAlive()){
           	reloadProgressThread.interrupt();
        	}
    	
    	super.onStop();
    }
    
    
    class ThreadLoadPhotoOnline extends Thread {

        public void run() {
        	// Runs once per photo load: frees the previous bitmap, makes sure the cdImg folder
        	// exists on external storage, downloads the photo with one retry, and finally sets
        	// iPhotoLoadingState to 0 so the row shows the result or the failure image.
        	Log.i("msg", "ThreadLoadPhotoOnline");
            if(drawListItem != null && !drawListItem.isRecycled()){
            	drawListItem.recycle();
            	drawListItem = null;
            }

            String strFileDir = Environment.getExternalStorageDirectory() + "/cdImg";
            if (UtilModule.CreateFolderDir(strFileDir)) {
                drawListItem = UtilModule.LoadImageFromUrl(strPhotoName, "cdImg");
                // One retry if the first download failed
                if(drawListItem==null){
                    drawListItem = UtilModule.LoadImageFromUrl(strPhotoName, "cdImg");                	
                }

            }else{
            	Message message = new Message();
                message.what = CREATE_FAILURE;
                myHandler.sendMessage(message);
            }
            Log.i("msg", "ThreadLoadPhotoOnline:"+drawListItem);

            // Set on failure too, so the loading animation always ends.
            iPhotoLoadingState = 0;

        }

    }

    // Cycles the loading frames until the photo has been loaded
    class ThreadPhotoLoading extends Thread {

        public void run() {
            // Same stepping as reloadProgress, over frames 1 to 7 and without a lock: wait 150 ms,
            // post LOADING_PHOTO_UPDATE, wait again, step the frame, until the state reaches 0.
            while (iPhotoLoadingState > 0) {
            	Log.i("msg", "ThreadPhotoLoading:"+iPhotoLoadingState);
                try {
                    Thread.sleep(150);
                    if (iPhotoLoadingState >= 1) {
                        if (iPhotoLoadingState > 7) {
                            iPhotoLoadingState = 1;
                        }
                        Message message = new Message();
                        message.what = LOADING_PHOTO_UPDATE;
                        myHandler.sendMessage(message);
                        Thread.sleep(150);
                        if (iPhotoLoadingState >= 1) {
                            iPhotoLoadingState++;
                            if (iPhotoLoadingState > 7) {
                            	iPhotoLoadingState = 1;
                            }
                        } else {
                            break;
                        }

                    } else {
                        break;
                    }
                } catch (Exception e) {
                    iPhotoLoadingState = 0;
                    e.printStackTrace();
                }
            }
            // A last redraw after the loop shows the bitmap or the failure image.
            Message message = new Message();
            message.what = LOADING_PHOTO_END;
            myHandler.sendMessage(message);
        }

    }
    
    class ThreadUpdateReplyState extends Thread {
        public void run() {
            try {
                String strNetCmd = "";
                // Command 11 sends allowreply 0 and 12 sends 1. The request is retried once if the
                // reply is under 4 characters, and any longer reply is taken as success.
                if (iNetCmdType == 11) {
                    strNetCmd = "[action=replystate][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][queidx="
                            + strQueIdx + "][allowreply=" + 0 + "]" + "[quetime=" + strQueTime + "]";
                } else if (iNetCmdType == 12) {
                    strNetCmd = "[action=replystate][accountname=" + UtilModule.strAccountName + "][accountpswd=" + UtilModule.strAccountPswd + "][queidx="
                            + strQueIdx + "][allowreply=" + 1 + "]" + "[quetime=" + strQueTime + "]";
                }

                DataProcess dtProcess = new DataProcess();
                String strTemp = dtProcess.NetConnection(2,strNetCmd, UtilModule.strUserId, 2);
                if(strTemp.length() < 4)
                	strTemp = dtProcess.NetConnection(2,strNetCmd, UtilModule.strUserId, 2);
                
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                if (strTemp.length() > 3) {
                    Message message = new Message();
                    message.what = UPDATE_REPLYSTATE_OK;
                    myHandler.sendMessage(message);

                } else {
                    Message message = new Message();
                    message.what = NETWORK_FAILED;
                    myHandler.sendMessage(message);
                }
                
                isUpdateReplyState = false;

            } catch (Exception e) {
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                isUpdateReplyState = false;
                e.printStackTrace();

            }
        }

    }
    
    // Returns the input if it addresses a known answerer with the reply prefix, name and ':', else ""
    public String getReplyStyle() {
    	
    	// Example: a text of the prefix, "acct1", ": " and more is returned whole when row 1 or
    	// later has account or nickname "acct1". The prefix is 3 characters, so the name starts at
    	// index 3, and a ':' before index 4 leaves no room for a name. Row 0, the question, is not
    	// searched.
    	String strInput = etAnsInput.getText().toString();
    	Log.d("test", "AnswerActivity.getReplyStyle,strInput"+strInput);
    	if(strInput.startsWith("\u56de\u590d@")){
    		if(strInput.indexOf(":")>=4){
	    		String strAccountname = strInput.substring(0, strInput.indexOf(":"));
	    		strAccountname = strAccountname.substring(3, strAccountname.length());
	    		for (int i = 1; i < ParseQueAns.listUserAnswer.size(); i++) {
	    			if(strAccountname.equals(ParseQueAns.listUserAnswer.get(i).get("accountname")) ||
	    					strAccountname.equals(ParseQueAns.listUserAnswer.get(i).get("nickname"))) {
	    				return strInput;
	    			}
	    		}
    		}
    	}
    	return "";
    }
    
	/**
	 * Nothing is done when the iflytek session ends.
	 */
	public void onEnd(SpeechError arg0) {
				
	}
	
    
    public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
    	// Joins and trims the results of this callback, then inserts them at the cursor; isLast is
    	// not checked, so each callback inserts its own text. With the cursor at 0 a space is put
    	// before the old text first: "abc" with "hi" becomes "hi abc", cursor at 2.
    	StringBuilder builder = new StringBuilder();
		
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		
		Log.i("msg", builder.toString());
		int iPos = etAnsInput.getSelectionStart();
		String strOrigin = "";
		String strTrimmed = builder.toString().trim();
		
		if(iPos > -1){
			if(iPos>0){
				strOrigin = etAnsInput.getText().toString();
	           
			}else{
				strOrigin = " "+etAnsInput.getText().toString();
			}		
		}
		
		Log.v("msg", "AskHelpActivity,onResults,str: "+strTrimmed);
		
		String strInsert = strTrimmed;
		StringBuffer sb = new StringBuffer(strOrigin);
		sb = sb.insert(iPos, strInsert);
		etAnsInput.setText(sb.toString());
		Selection.setSelection(etAnsInput.getText(), strInsert.length()+iPos);
		

				
	}
	public void showIatDialog(){
		// Plays the start sound, then opens the iflytek dialog with the "sms" engine and the
		// sample rate stored under iat_rate, 16k by default; an unknown stored value leaves the
		// dialog's rate unchanged.
		MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.begin);
		mMediaPlayer.start();

		iatDialog.setEngine("sms", null, null);
		String rate =mSharedPreferences.getString("iat_rate","rate16k");
		if(rate.equals("rate8k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		}else if(rate.equals("rate11k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		}else if(rate.equals("rate16k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);			
		}else if(rate.equals("rate22k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		iatDialog.show();
	}
	/**
	 * Empty ICDActivity hooks; loading runs through onResume and refreshAnswerActivity.
	 */
	@Override
	public void init() {
		
	}
	@Override
	public void refresh(Object... param) {
		
	}
	
	public void switchTheme(int iThemeType) {
        // Theme 0 uses the light resources and any other value the night ones. Only the panel of
        // the current vote type is restyled, so panels of other types keep their old background.
        // Row text colours are applied in getView, hence the final notifyDataSetChanged.
        if (iThemeType == 0) {
        	tvTitleBar.setBackgroundResource(R.drawable.bg_main_title);
        	ll_answer.setBackgroundResource(R.drawable.bg_roid_ui);
            lvAnswer.setDivider(getResources().getDrawable(R.drawable.list_divider));
            btnVoteSubmit.setBackgroundResource(R.drawable.btn_style_zero_normal);
            btnSubmitAnswer.setBackgroundResource(R.drawable.btn_style_zero_normal);
            
            lvAnswer.setBackgroundResource(R.drawable.bg_roid_ui);

            if (iQueVoteType == 1) {
            	ll_three.setBackgroundResource(R.drawable.bg_user_info);
            } else if (iQueVoteType == 2) {
            	ll_four_single.setBackgroundResource(R.drawable.bg_user_info);
            } else if(iQueVoteType==3) {
            	ll_four_mutiple.setBackgroundResource(R.drawable.bg_user_info);
            }
            ((TextView) foot.findViewById(R.id.tv_more_foot)).setTextColor(0xff404040);
            
        } else {
        	tvTitleBar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
        	ll_answer.setBackgroundResource(R.drawable.global_background_nightmode);
            lvAnswer.setDivider(getResources().getDrawable(R.drawable.divide_line));
            lvAnswer.setBackgroundResource(R.drawable.global_background_nightmode);
            btnSubmitAnswer.setBackgroundResource(R.drawable.btn_confirm_nor);
			btnVoteSubmit.setBackgroundResource(R.drawable.btn_confirm_nor);


            if (iQueVoteType == 1) {
            	ll_three.setBackgroundResource(R.drawable.bg_detail_box2);
            } else if (iQueVoteType == 2) {
            	ll_four_single.setBackgroundResource(R.drawable.bg_detail_box2);
            } else if(iQueVoteType==3) {
            	ll_four_mutiple.setBackgroundResource(R.drawable.bg_detail_box2);
            }

            ((TextView) foot.findViewById(R.id.tv_more_foot)).setTextColor(0xffb3cbe5);
        }
        listItemAdapter.notifyDataSetChanged();
    }

}
