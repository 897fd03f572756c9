/*
 * Lets a user either register a new account by email or log in, with one screen that switches
 * between the two modes. onCreate picks the starting mode from the launching intent and changeUI
 * relabels the controls. A release on the main button validates the fields, shows a progress
 * dialog and starts accountLoginThread, which talks to the server off the UI thread. The thread
 * posts one of the message codes below to myHandler, which shows the outcome on the UI thread. The
 * static iLoginType is shared by the buttons, the thread, the handler and the email autocomplete,
 * so switching modes changes how all of them behave.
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
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.logic.MainService;
import com.dortaren.logic.Task;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import java.util.HashMap;

public class LoginOrRegisActivity extends Activity implements TextWatcher {

	private Button btnChangeType,btnLoginOrRegis; 
	private EditText edPassword;
	private AutoCompleteTextView edUsername;
	private TextView tvUserAgreement,tv_Titlebar;
	private ImageView ivPswd,ivUserAgreement,ivTitleBack;
	private RelativeLayout relAgreement;
	private ScrollView sv_login;
	
	private ProgressDialog loadDialog;
	
	/**
	 * Set by the worker thread while a request is in flight; a release on the main button only
	 * starts a new thread while this is false.
	 */
	private boolean isNetworking = false;
	/**
	 * Tracks the agreement checkbox; in register mode the main button's listener ignores touches
	 * until this is true.
	 */
	private boolean isAgreed = false;
	private boolean isPswdVisible = false;
	
	private String strUsername = "";
	private String strPassword = "";
	
	/**
	 * Text of the username field just before the latest edit, recorded by beforeTextChanged and
	 * compared in afterTextChanged.
	 */
	private String preInput="";  
	/**
	 * Domains appended to the typed username to build the autocomplete list, in this order.
	 */
	private String[] email = {"qq.com", "126.com", "163.com", "yahoo.cn", "yahoo.com.cn", "sina.com", "sina.cn", "sina.com.cn", "vip.sina.com", "3g.sina.cn", "139.com", "189.cn", "hotmail.com", "gmail.com", "sohu.com","wo.com.cn"};
	
    /**
     * Message codes the worker thread sends to myHandler, one per server outcome.
     */
    protected static final int NETWORK_OK = 0x110;
    protected static final int NETWORK_FAILED = 0x111;
    protected static final int ACCOUNT_EXIST = 0x112;
    protected static final int NETWORK_BUSY = 0x113;
    protected static final int GETINFO_EXCEPTION = 0x114;
    protected static final int NAME_PSWD_ERROR = 0x115;
    
	/**
	 * Mode flag: 1 means register and 2 means login, as changeUI shows. Being static, it keeps its
	 * value across instances of this activity.
	 */
	private static int iLoginType = 1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_login_regis);
        
        initUI();
        
        try{
        	Bundle b = new Bundle();
            // The extra "login_type" is read as a String and parsed. If it is absent or not a
            // number the exception is caught and iLoginType keeps its current static value, which
            // is 1 unless an earlier instance changed it.
            b = this.getIntent().getExtras();
         
            if(b!=null)
            {
            	iLoginType = Integer.parseInt(b.getString("login_type"));
            	
            }
        }catch (Exception e) {
        	e.printStackTrace();
        }
        
        changeUI(iLoginType);
    }
    
    /**
     * Only the values 1 and 2 change anything; any other value leaves the labels and hints as they
     * are.
     */
    public void changeUI(int iLoginType){
    	if(iLoginType == 1){
    		btnLoginOrRegis.setText("注册");
    		btnChangeType.setText("登录");
    		relAgreement.setVisibility(View.VISIBLE);
    		edUsername.setHint("邮箱");
    		edPassword.setHint("至少6位");
    	}else if(iLoginType == 2){
    		btnLoginOrRegis.setText("登录");
    		btnChangeType.setText("注册");
    		relAgreement.setVisibility(View.GONE);
    		edUsername.setHint("虫洞号/邮箱");
    		edPassword.setHint("密码");
    	}
    }
    
    public void initUI(){
    	relAgreement = (RelativeLayout)findViewById(R.id.rel_agreement);
    	
    	ivTitleBack = (ImageView)findViewById(R.id.iv_titleback);
    	tvUserAgreement = (TextView)findViewById(R.id.tv_user_agreement);
    	ivPswd = (ImageView)findViewById(R.id.iv_pswd);
    	ivUserAgreement = (ImageView)findViewById(R.id.iv_user_agreement);
    	
    	edUsername = (AutoCompleteTextView)findViewById(R.id.ed_username);
    	edPassword = (EditText)findViewById(R.id.ed_password);
    	
    	btnChangeType = (Button)findViewById(R.id.btn_change_type);
    	btnLoginOrRegis = (Button)findViewById(R.id.btn_login_or_regis);
    	
    	tv_Titlebar = (TextView)findViewById(R.id.titlebar);
    	sv_login = (ScrollView)findViewById(R.id.sv_login);
    	
    	// Starts the password hidden; ivPswd toggles this later.
    	edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    	// The activity itself is the watcher, so edits to the username drive the email suggestions
    	// in afterTextChanged.
    	edUsername.addTextChangedListener(this);
    	
    	// Swaps the back arrow's background on press and cancel, and on release hides the soft
    	// keyboard before closing the activity.
    	ivTitleBack.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					 ivTitleBack.setBackgroundResource(R.drawable.title_back_selected); 
				 } 
				 if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					 ivTitleBack.setBackgroundResource(R.drawable.title_back_normal); 
				 } 
				 if (event.getAction() == MotionEvent.ACTION_UP) {
					 ivTitleBack.setBackgroundResource(R.drawable.title_back_normal); 
					 
					 try{
			    			View curView = getCurrentFocus();  
			    			if(curView !=null)  
			    			{  
			    				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			    				inputMethodManager.hideSoftInputFromWindow(curView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
			    			}  
			    		}catch (Exception e) {
			    			e.printStackTrace();
			    		}
			    	
					 // The keyboard is hidden first because the focused view's window token is
					 // needed, and that focus is gone once the activity finishes.
					 finish();
				 } 
				// Returning false leaves the event to the view's default handling.
				return false;
			}
		});
    	
    	ivPswd.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The length is read before the input type changes so the cursor can be put back
				// at the end; changing the input type alone can move it.
				int pswdLength = edPassword.getText().toString().length(); 
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
                 
                    if (isPswdVisible) {  
                    	ivPswd.setImageResource(R.drawable.btn1_check_off);  
                    	isPswdVisible = false;  
                    	edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
                    	edPassword.setSelection(pswdLength);
                    } else {  
                    	ivPswd.setImageResource(R.drawable.btn1_check_on);  
                    	isPswdVisible = true;
                    	edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  
                    	edPassword.setSelection(pswdLength);
                    }  
                   
                }  
				return false;
			}
		});
    	
    	// Each press flips the agreement flag and makes the main button clickable and styled, or
    	// unclickable and grey.
    	ivUserAgreement.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	                 
                    if (isAgreed) {  
                    	ivUserAgreement.setImageResource(R.drawable.btn1_check_off);  
                    	isAgreed = false;  
                    	btnLoginOrRegis.setClickable(false);
         			    btnLoginOrRegis.setBackgroundColor(0xFF808080);
                    } else {  
                    	ivUserAgreement.setImageResource(R.drawable.btn1_check_on);  
                    	isAgreed = true;  
                    	btnLoginOrRegis.setClickable(true);
          			    btnLoginOrRegis.setBackgroundResource(R.drawable.btn_style_zero_normal);
                    }  
                   
                }  
				return false;
			}
		});
        
        // On release the mode flips between 1 and 2 and the labels follow. Press and cancel only
        // change the background.
        btnChangeType.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action){
				 case MotionEvent.ACTION_DOWN:  
					 btnChangeType.setBackgroundResource(R.drawable.bg_persons_sel);
					break;
				 case MotionEvent.ACTION_CANCEL:
					 btnChangeType.setBackgroundResource(R.drawable.bg_persons_nor);
					break;
				 case MotionEvent.ACTION_UP :
					 btnChangeType.setBackgroundResource(R.drawable.bg_persons_nor);
					 if(iLoginType == 1){
						 iLoginType = 2;
						 changeUI(iLoginType);
					 }else if(iLoginType == 2){
						 iLoginType = 1;
						 changeUI(iLoginType);
					 }
					break;
				}
				return false;
			}
		});
        
       
	     btnLoginOrRegis.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In register mode, without agreement, the touch is ignored before any press
				// styling or validation happens.
				if(iLoginType == 1 && !isAgreed){	//未同意用户协议时注册按钮不可用
					return false;
				}
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					btnLoginOrRegis.setBackgroundResource(R.drawable.btn_style_zero_pressed);
					
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					btnLoginOrRegis.setBackgroundResource(R.drawable.btn_style_zero_normal);
					
					strUsername = edUsername.getText().toString().trim();
					strPassword = edPassword.getText().toString().trim();
					
					if(iLoginType == 1){
						// checkRegis returns a code, and each code from 1 to 4 gets its own toast:
						// empty email, invalid email, empty password, password shorter than 6
						// characters. Any other value lets registration go ahead.
						int intCheckRegisValue = UtilModule.checkRegis(strUsername, strPassword);
						
						if(intCheckRegisValue == 1){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "邮箱不能为空",Toast.LENGTH_SHORT );
							return false;
						}else if(intCheckRegisValue == 2){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "邮箱不合法",Toast.LENGTH_SHORT );
							return false;
						}else if(intCheckRegisValue == 3){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "密码不能为空",Toast.LENGTH_SHORT );
							return false;
						}else if(intCheckRegisValue == 4){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "密码不能少于6位",Toast.LENGTH_SHORT );
							return false;
						}
					}else if(iLoginType == 2){
						// Login mode only checks that both fields are non-empty after trimming.
						if("".equals(strUsername)){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "请填写用户名",Toast.LENGTH_SHORT );
							return false;
						}else if("".equals(strPassword)){
							UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "请填写密码",Toast.LENGTH_SHORT );
							return false;
						}
						
					}
					
					// The dialog is shown even when a request is already running; the worker
					// thread later dismisses it.
					createDialog();
					
					if(!isNetworking){
						new Thread(new accountLoginThread()).start();
					}
					
				}
				return false;
			}
		});
	     
		tvUserAgreement.setText(Html.fromHtml("<u>我已阅读用户使用协议</u>")); 
		tvUserAgreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//进入用户协议
				AlertDialog.Builder ab=new AlertDialog.Builder(LoginOrRegisActivity.this);
				ab.setIcon(R.drawable.icon_alert);
				ab.setTitle("虫洞用户使用协议");
				ab.setMessage("1、用户必须遵守国家有关的政策和法律，不得使用本软件进行违反国家法律制度的行为。\n2、用户应加强个人资料的保护意识，以免对个人生活造成不必要的骚扰。\n3、盗取他人用户号码或利用网络通讯骚扰他人，均属于非法行为。用户布的采用测试、欺骗等任何非法手段，盗取其他用户号码和对他们进行骚扰。\n4、蓝鲸示例网络重视用户的隐私保护，保证软件产品不含任何跟踪、监视用户计算机或操作行为的功能代码，不会监控网上、网下的行为或泄漏用户隐私。\n5、蓝鲸示例网络特别提醒用户注意，为了保障公司业务发展和调整的自主权，公司拥有随时修改或中断服务而不需要通知用户的权利，用户必须在同意本条款的前提下，蓝鲸示例网络才开始对用户提供服务。\n6、蓝鲸示例网络郑重提醒用户注意本协议中免除蓝鲸示例网络的责任和加重用户义务的条款，请用户仔细阅读，自主考虑风险。未成年人应在法定监护人的陪同下阅读本协议。以上各项条款内容的最终解释权及修改权归蓝鲸示例网络所有。\n7、本软件上面所有言论仅代表该用户本人的观点，不代表蓝鲸示例网络的言论，由此产生的责任和连带责任均与蓝鲸示例网络无关。");
				ab.setPositiveButton("确定",new DialogInterface.OnClickListener() 
				{//设置对话框中按钮的事件和显示 

				public void onClick(DialogInterface dialog, int which) 
				{
				} 
				}); 
				ab.create().show();//创建和显示对话框 
			}
			
		});
    }
    
	/**
	 * Reuses the current dialog only while it is showing. Otherwise it builds a new cancelable,
	 * indeterminate dialog whose message depends on the mode.
	 */
	public void createDialog() {
		
		if(loadDialog!=null){
			if(!loadDialog.isShowing()){
				loadDialog = new ProgressDialog(this);  
				loadDialog.setIndeterminate(true);  
				if(iLoginType == 1){
					loadDialog.setMessage("在线激活中，请您稍候！ ^_^");  
				}else{
					loadDialog.setMessage("登录中，请您稍候！ ^_^");  
				}
				loadDialog.setCancelable(true);  
				loadDialog.show();
			}
		}else{
			loadDialog = new ProgressDialog(this);  
			loadDialog.setIndeterminate(true);  
			if(iLoginType == 1){
				loadDialog.setMessage("在线激活中，请您稍候！ ^_^");  
			}else{
				loadDialog.setMessage("登录中，请您稍候！ ^_^");  
			}
			
			loadDialog.setCancelable(true);  
			loadDialog.show();
		}
		
	}
	
	/**
	 * Runs on the thread that created the activity, so the worker thread's results can touch views
	 * and show dialogs here.
	 */
	Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// In login mode, marks the question lists for refresh, empties the cached reply and
			// question data, and queues two fetch tasks before the credentials are stored and the
			// screen closes.
			case NETWORK_OK:
				
				if(iLoginType == 1){
					UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "恭喜您，账户注册成功！", Toast.LENGTH_SHORT);
				}else{
					UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "恭喜您，登录虫洞成功！", Toast.LENGTH_SHORT);
					
					UtilModule.isUpdtMyAnsList = true;
					UtilModule.isUpdtMyQueList = true;
					
					ParseQueAns.arrayReplyQueId.clear();
					ParseQueAns.arrayReplyAnsNum.clear();
					ParseQueAns.arrayAnsReplyQueId.clear();
					ParseQueAns.arrayAnsReplyAnsNum.clear();
					ParseQueAns.listMyAnsQuestion.clear();
					ParseQueAns.listUserQuestion.clear();
					
					HashMap<String, String> param = new HashMap<String, String>();
					
					//请求获取我的提问
					param.put("strNetCmd",
							"[action=selmyque][accountname="+UtilModule.strAccountName+"][accountpswd=" + UtilModule.strAccountPswd + "]");
					// iType tells the two queued fetches apart: "0" is sent with the selmyque
					// command and "2" with selmyansque.
					param.put("iType", "0");
					MainService.addNewTask(new Task(257,param));
					
					//请求获取给我的提问
					HashMap<String, String> param1 = new HashMap<String, String>();
					param1.put("strNetCmd",
							"[action=selmyansque][accountname="+UtilModule.strAccountName+"][accountpswd=" + UtilModule.strAccountPswd + "]");
					param1.put("iType", "2");
					MainService.addNewTask(new Task(257,param1));
					Log.v("main","LoginAC,allTask:"+MainService.allTask);
					
				}
				// Both modes store the username and password in the cduserinfo table before the
				// activity finishes.
				Database myDB = new Database(LoginOrRegisActivity.this);
				myDB.sqlUpdate("cduserinfo", "accountname", strUsername);
				myDB.sqlUpdate("cduserinfo", "accountpswd", strPassword);
				myDB.dbClose();
				
				LoginOrRegisActivity.this.finish();
				
				// Called after finish so the slide animation applies to this exit.
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				
				break;
			case NETWORK_FAILED:
				new AlertDialog.Builder(LoginOrRegisActivity.this).setIcon(
		                R.drawable.icon_failed).setTitle("联网失败").setMessage(
		                		"连接网络失败，请确保网络连接正常！")
		                .setPositiveButton(R.string.btn_know,
		                    new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int whichButton) {
		                            }
		                    })
		                   .show();
				break;
			case ACCOUNT_EXIST:
				new AlertDialog.Builder(LoginOrRegisActivity.this).setIcon(
		                R.drawable.icon_failed).setTitle("账户重名").setMessage(
		                		"您输入的账户名称已经存在，请调整！  ^_^")
		                .setPositiveButton(R.string.btn_know,
		                    new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int whichButton) {
		                            }
		                    })
		                   .show();
				break;
			case NETWORK_BUSY:
				new AlertDialog.Builder(LoginOrRegisActivity.this).setIcon(
		                R.drawable.icon_failed).setTitle("网络繁忙").setMessage(
		                		"网络繁忙，请您稍候再试！  ^_^")
		                .setPositiveButton(R.string.btn_know,
		                    new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int whichButton) {
		                            }
		                    })
		                   .show();
				break;
			case GETINFO_EXCEPTION:
				// Sent when the server reports state 0 but SaveAccountInfo returns false; the
				// screen stays open.
				UtilModule.initToast(LoginOrRegisActivity.this, R.layout.my_toast, "数据更新存在异常，请将该问题反馈给我们，谢谢！", Toast.LENGTH_SHORT);
				break;
			case NAME_PSWD_ERROR:
				new AlertDialog.Builder(LoginOrRegisActivity.this).setIcon(
		                R.drawable.icon_failed).setTitle("账户名或密码错误").setMessage(
		                		"账户名或密码错误，请重试！")
		                .setPositiveButton(R.string.btn_know,
		                    new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int whichButton) {
		                            }
		                    })
		                   .show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Builds the command, sends it, decides the outcome from the reply text and posts exactly one
     * message code to myHandler.
     */
    class accountLoginThread extends Thread{
    	public void run(){
    		try{
    			isNetworking = true;
    			
    			DataProcess dtProcess = new DataProcess();
    			String strNetCmd;
    			if(iLoginType == 1){
    				strNetCmd = "[action=regist][accountname="+strUsername+"][accountpswd="+strPassword+"]";
    			}else{
    				strNetCmd = "[action=login][accountname="+strUsername+"][accountpswd="+strPassword+"]";
    			}
    			
    			//带上版本号
				strNetCmd += "[versinfo="+UtilModule.strVersion+"/"+UtilModule.strProductModel+"/"+UtilModule.strReleaseVersion+"]";
	    		
	    		String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
	    			
	    		// A reply shorter than 4 characters counts as a failed connection and is retried
	    		// once. A second short reply leads to NETWORK_FAILED below.
	    		if(strTemp.length()<4){
	    			//连接服务器失败，重新请求一次
	    			strTemp=dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
	    		}
	    		Log.i("msg", "strTemp:"+strTemp);
	    		
	    		loadDialog.dismiss(); 
	    		
	    		if(strTemp.length()>3){
    				// The outcome comes from substring matches on the reply: state 0 is success, 1
    				// means the account exists, 2 means a wrong name or password, and any other
    				// reply counts as busy.
    				if(strTemp.indexOf("<cd.state>0</cd.state>")>=0){
    				    // The session fields are set only after SaveAccountInfo returns true, so a
    				    // failed save leaves them unchanged.
    				    if(UtilModule.SaveAccountInfo(LoginOrRegisActivity.this,strTemp)){
    				    	
    				    	UtilModule.isAccountLogin = true;
    						UtilModule.strAccountName = strUsername;
    						UtilModule.strAccountPswd = strPassword;
    						
    						ParseQueAns.isUpdateQueList = true;
    				    	
							UtilModule.SaveAccountHistory(LoginOrRegisActivity.this, UtilModule.strAccountName, UtilModule.strAccountPswd);
    				   
    	    			    // Raised before NETWORK_OK is posted.
    	    			    AccountInfoEditActivity.isSaveAccountInfo = true;
    	    			    
    	    			    Message message = new Message();
							message.what = NETWORK_OK;
							myHandler.sendMessage(message);
    				    }else{
    				    	Message message = new Message();
							message.what = GETINFO_EXCEPTION;
							myHandler.sendMessage(message);
    				    }
    				}
    				else if(strTemp.indexOf("<cd.state>1</cd.state>")>=0){
    				    Message message = new Message();
						message.what = ACCOUNT_EXIST;
						myHandler.sendMessage(message);
    				}
    				else if(strTemp.indexOf("<cd.state>2</cd.state>")>=0){
    				    Message message = new Message();
						message.what = NAME_PSWD_ERROR;
						myHandler.sendMessage(message);
    				}else{
    				    Message message = new Message();
						message.what = NETWORK_BUSY;
						myHandler.sendMessage(message);
    				}
    			}else{
    				Message message = new Message();
					message.what = NETWORK_FAILED;
					myHandler.sendMessage(message);
    			}
	    		// Only cleared on the normal path. If an exception is thrown before this line,
	    		// isNetworking stays true and later presses show the dialog without sending a
	    		// request.
	    		isNetworking = false;
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Rebuilds the dropdown of full addresses when the text has really changed. Calling
     * setText(input) fires the watcher again, but beforeTextChanged then records the same text, so
     * the second pass sees preInput equal to input and stops.
     */
    @Override
	public void afterTextChanged(Editable s) {  
    	String input =s.toString();

        int len = email.length;

       Log.i("msg", "afterTextChanged:"+s+":"+input.lastIndexOf("@")+":"+(input.length()-1));

       if(!preInput.equals(input)){  
    	  
           if(iLoginType == 2 &&(input.lastIndexOf("@") == (input.length()-1))){
              
               String[] arr = new String[len];

               for (int i = 0; i < len; i++) { //将获得的邮箱类型和用户已经输入的内容构成字符数组，用于在autocomeText中显示，保持对一致
                   arr[i] = s + email[i];
               }
               ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                       arr);
               
               edUsername.setAdapter(adapter);//为autoCompleteTextView添加邮箱类型数据
               edUsername.setText(input);
               edUsername.setSelection(input.length());
               
           }else if(iLoginType == 1){
        	   String[] arr = new String[len];

               for (int i = 0; i < len; i++) { //将获得的邮箱类型和用户已经输入的内容构成字符数组，用于在autocomeText中显示，保持对一致
                   arr[i] = s + "@" + email[i];
               }
               
               ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                       arr);
               Log.i("msg", ""+arr[0]);
               edUsername.setAdapter(adapter);//为autoCompleteTextView添加邮箱类型数据
               // Resetting the text and putting the cursor at the end lets the dropdown filter
               // against the new adapter.
               edUsername.setText(input);
               edUsername.setSelection(input.length());
           }
       }


    }

    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.i("msg", "beforeTextChanged:"+s);
        // Runs before each change, so preInput holds the text as it was before the edit.
        preInput = s.toString();
	}

    @Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {  
    	Log.i("msg", "onTextChanged:"+s);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	 // Runs in onStart, so the theme is checked again each time the screen becomes visible,
    	 // not only on creation.
    	 switchTheme();
    }
    
    public void switchTheme(){
    	// Any non-zero theme type gets the night backgrounds.
    	if(MainActivity.iThemeType != 0){
    		tv_Titlebar.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
        	sv_login.setBackgroundResource(R.drawable.global_background_nightmode);
    	}
     }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Hides the keyboard on Back, then the default handling runs and closes the activity as
    	// usual.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		try{
    			View curView = getCurrentFocus();  
    			if(curView !=null)  
    			{  
    				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
    				inputMethodManager.hideSoftInputFromWindow(curView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
    			}  
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}  
    	return super.onKeyDown(keyCode, event);
    }
    
}
