/*
 * Lets the user edit nickname, signature, gender and avatar, then sends them to the server and
 * copies the result into the local "cduserinfo" table. initAccountEditUI loads the stored values
 * into working fields (strCurNickname, strCurSignature, iCurUserGender, strCurPortraitId) and
 * wires touch handlers that change only those fields and the labels. An avatar comes from the
 * built-in picker (reported back through ShowHeadPortraitActivity.savePortrait in onResume), the
 * gallery or the camera. The gallery and camera routes pass through a crop activity and leave the
 * file to upload in strQueImagePath. The save button runs ThreadUpdateAccount off the UI thread,
 * which posts one outcome code to myHandler, and only UPDATEINFO_OK writes the database and closes
 * the screen.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.db.Database;
import com.dortaren.http.DataProcess;
import com.dortaren.util.UtilModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 管理用户资料编辑页面
 * **/
public class AccountInfoEditActivity extends Activity
{

	/**
	 * Static, so it outlives this instance; set true only after a successful save in myHandler.
	 */
	public static boolean isSaveAccountInfo = false; // 是否成功保存个人资料
	/**
	 * Set true whenever an avatar source is chosen in SelPhotoType, even when the camera branch
	 * finds no storage.
	 */
	public static boolean isSaveportrait = false;	//是否头像图片被更改
	private Context context;
	private TextView tv_title;
	private RelativeLayout rl_all_edit, relNickname, relSignature, relUserPhoto;
	private ImageView ivShowPhotoUser,titleBack;
	private EditText etNickname, etSignature;
	private TextView tvNickname, tvSignature,tvSaveInfo;
	private RadioGroup rgGender;
	/**
	 * Assigned in onCreate as external storage plus "/dortaren"; camera shots and cropped images
	 * are written here.
	 */
	private String strFileDir = "";
	private int iCurUserGender = 1;	//1:男，2：女
	private String strCameraFilePath = "";
	private String strCameraCutedFilePath = "";
	private String strCurNickname = "";
	private String strCurGender = "";
	private String strCurSignature = "";
	/**
	 * Path of the image to upload on save; while it is empty, ThreadUpdateAccount sends
	 * strCurPortraitId unchanged.
	 */
	private String strQueImagePath = "";
	public String strUploadFileName = "";
	/**
	 * This initial value is replaced by the stored portrait id in initAccountEditUI.
	 */
	private String strCurPortraitId = "portrait_sys_at01";
	private Dialog dialog = null;	
	/**
	 * Crop output file; startPhotoZoom creates the File and the PHOTORESULT branch writes the
	 * returned bitmap into it.
	 */
	private File tempFile;	//临时头像圧缩图文件
	/**
	 * Codes 272 to 276 are posted by ThreadUpdateAccount and handled in myHandler; 277 to 279 are
	 * request codes for startActivityForResult.
	 */
	protected static final int UPDATEINFO_OK = 272;
	protected static final int NETWORK_FAILED = 273;
	protected static final int UPDATEINFO_EXCEPTION = 274;
	protected static final int NICKNAME_EXCEPTION = 275;
	protected static final int UPLOAD_PORTRAIT_FAILED = 276;
	protected static final int ALBUM = 277;		//选择本地相册方式获取图片
	protected static final int PHOTOGRAPH = 278;	//拍照方式获取图片
	protected static final int PHOTORESULT = 279;	//裁剪图片
	public static final String IMAGE_UNSPECIFIED = "image/*";	
	/**
	 * Compared against resultCode in onActivityResult; a result equal to it is ignored.
	 */
	public static final int NONE = 280;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.ac_my_info_edit);
		// This context is what Database and UtilModule.SaveAccountInfo receive for the whole life
		// of the screen.
		context = getBaseContext();
		strFileDir = Environment.getExternalStorageDirectory()+ "/dortaren";
		// One loading dialog is built here and reused: the save button shows it, and
		// ThreadUpdateAccount dismisses it or myHandler hides it after an upload failure.
		dialog = new Dialog(this,R.style.dialog_style);
		dialog.setContentView(R.layout.loading_dialog);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//设置对话框背景透明
		initAccountEditUI();
		Log.i("msg", "AccountInfoEditActivity oncreate: "+UtilModule.headPortraitId);
	}

	/***
	 * 初始化UI
	 * 
	 * **/
	public void initAccountEditUI()
	{
		// The same Database stays open for every read below and is closed only after the gender
		// read, so any new read must come before dbClose.
		Database db = new Database(context);
		ivShowPhotoUser = (ImageView) findViewById(R.id.iv_photo_user);
		tv_title = (TextView)findViewById(R.id.tv_account_edit_title);
		rl_all_edit = (RelativeLayout) findViewById(R.id.rl_all_edit);
		titleBack =  (ImageView) findViewById(R.id.iv_account_edit_back);
		// Swaps the back image on press and release and closes the screen on release; returning
		// false leaves the event unconsumed.
		titleBack.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					titleBack.setBackgroundResource(R.drawable.title_back_selected);
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					titleBack.setBackgroundResource(R.drawable.title_back_normal);
					AccountInfoEditActivity.this.finish();
				}
				return false;
			}
		});
		
		//获取显示昵称
		UtilModule.strNickName = db.sqlRead("cduserinfo", "nickname");
		// Working copy; the stored value stays in UtilModule.strNickName so that an empty entry
		// can fall back to it.
		strCurNickname = UtilModule.strNickName;
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvNickname.setText(strCurNickname);
		relNickname = (RelativeLayout) findViewById(R.id.rel_nickname);
		relNickname.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN ) {
					relNickname.setBackgroundResource(R.drawable.list_above_sel);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relNickname.setBackgroundResource(R.drawable.list_above_nor);
					} else {
						relNickname.setBackgroundResource(R.drawable.list_above_nor1);
					}
					// A fresh EditText each time, prefilled with the pending nickname, so a second
					// edit continues from the last accepted value.
					etNickname = new EditText(AccountInfoEditActivity.this);
					if ("".equals(strCurNickname)) {
						etNickname.setHint("请输入昵称，让更多的人认识你。");
					} else {
						etNickname.setText(strCurNickname);
						etNickname.setSelection(strCurNickname.length());
					}
					new AlertDialog.Builder(AccountInfoEditActivity.this)
					.setTitle("输入昵称").setIcon(R.drawable.icon_edit).setView(etNickname)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						 				 
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							 
							String strTempNickname= etNickname.getText().toString().trim()
									.replace("\n", "");	//过滤换行符
							// getStrNum weighs a Chinese character as 2, so "张三ab" counts 6 and is
							// accepted, while nine Chinese characters count 18 and exceed 16. An
							// empty or whitespace-only entry counts 0 and restores the stored
							// nickname, and an over-long one keeps the previous pending value.
							if (getStrNum(strTempNickname)<1) {
								strCurNickname = UtilModule.strNickName;
							} else if (getStrNum(strTempNickname) >16) {
								UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "昵称不能超过8个汉字或者16个字符", Toast.LENGTH_SHORT);
							} else {
								strCurNickname = strTempNickname;
							}
							tvNickname.setText(strCurNickname);	//显示将要保存的昵称
							 
						} 
					}).setNegativeButton("取消",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int whichButton)
								{
								}
							}).show();
				}
				
				return false;
			}
		});
		
		relSignature = (RelativeLayout) findViewById(R.id.rel_signature);
		tvSignature = (TextView) findViewById(R.id.tv_signature);
		UtilModule.strSignature = db.sqlRead("cduserinfo", "signature");
		Log.v("test", "UtilModule.strSignature: " + UtilModule.strSignature);
		// The signature follows the nickname pattern: stored copy in UtilModule, working copy
		// here.
		strCurSignature = UtilModule.strSignature;
		tvSignature.setText(strCurSignature);
		relSignature.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN ) {
					relSignature.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relSignature.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relSignature.setBackgroundResource(R.drawable.list_mid_nor1);
					}
					etSignature = new EditText(AccountInfoEditActivity.this);
					if ("".equals(strCurSignature)) {
						etSignature.setHint("请输入签名，让更多的人认识你。");
					} else {
						etSignature.setText(strCurSignature);
						etSignature.setSelection(strCurSignature.length());
					}
					new AlertDialog.Builder(AccountInfoEditActivity.this)
					.setTitle("输入签名").setIcon(R.drawable.icon_edit).setView(etSignature)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						 				 
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							 
							String strTempSignature= etSignature.getText().toString().trim()
									.replace("\n", "");
							// Same rules as the nickname with a limit of 64 weighted units, e.g.
							// 32 Chinese characters.
							if (getStrNum(strTempSignature)<1) {
								strCurSignature = UtilModule.strSignature;
							} else if (getStrNum(strTempSignature) >64) {
								UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "昵称不能超过64个汉字或者128个字符", Toast.LENGTH_SHORT);
							} else {
								strCurSignature = strTempSignature;
							}
							tvSignature.setText(strCurSignature);	//显示将要保存的签名
							 
							 
						} 
					}).setNegativeButton("取消",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int whichButton)
								{
								}
							}).show();
				}
				
				return false;
			}
		});
		
		//获取用户头像
		relUserPhoto = (RelativeLayout) findViewById(R.id.rel_photo_user);
		// Portrait ids shorter than two characters count as unset; the fallback picks a built-in
		// image by the gender already held in UtilModule, because the database gender is only read
		// further down.
		UtilModule.headPortraitId = db.sqlRead("cduserinfo", "portrait");
		strCurPortraitId = UtilModule.headPortraitId;
		if (strCurPortraitId.length() < 2) {
			if (UtilModule.strUserGender.endsWith("1")) {
				strCurPortraitId =  ShowHeadPortraitActivity.strImageIds[0];
			}else {
				strCurPortraitId = ShowHeadPortraitActivity.strImageIds[1];
			}
			
		}
		Log.i("msg", "accountedit:"+strCurPortraitId);
		// Ids containing "_p." name an uploaded image file in the dortaren folder; any other id is
		// looked up as a drawable name, and getIdentifier yields 0 when no such drawable exists.
		if (strCurPortraitId.indexOf("_p.")>-1 ) {//使用本地上传的头像
			ivShowPhotoUser.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+ "/dortaren/"+strCurPortraitId));
		} else{//使用内部的头像
			int id = getResources().getIdentifier(strCurPortraitId, "drawable", getPackageName());
			ivShowPhotoUser.setBackgroundResource(id);
		}
		relUserPhoto.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relUserPhoto.setBackgroundResource(R.drawable.list_below_sel);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relUserPhoto.setBackgroundResource(R.drawable.list_below_nor);
					} else {
						relUserPhoto.setBackgroundResource(R.drawable.list_below_nor1);
					}
					// Choosing an avatar changes only pending state; nothing is sent until the
					// save button is released.
					SelPhotoType();		//选择头像类型
					
				}
				
				return false;
			}
		});

		//获取用户性别，1:男，2：女
		UtilModule.strUserGender = db.sqlRead("cduserinfo", "gender");
		// Closed here because this is the last read; myHandler opens its own Database when saving.
		db.dbClose();
		// The stored gender must be numeric text, otherwise parseInt throws and the screen fails
		// to start.
		iCurUserGender = Integer.parseInt(UtilModule.strUserGender);	//1:男，2：女
		rgGender = (RadioGroup) findViewById(R.id.rg_gender);
		
        switch (Integer.parseInt(UtilModule.strUserGender)) {
		case 1:
			rgGender.check(R.id.rb_male);
			break;
		case 2:
			rgGender.check(R.id.rb_female);
			break;

		// Any other value leaves both radio buttons unchecked while iCurUserGender keeps the
		// parsed number.
		default:
			break;
		}
        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Gender is taken from the checked button's label: exactly "男" gives 1, any other
				// label gives 2.
				RadioButton radioButton = (RadioButton)findViewById(checkedId);
				strCurGender =radioButton.getText().toString();
				if (strCurGender.equals("男")) {
					iCurUserGender = 1;
				}else {
					iCurUserGender = 2;
				}
			}
		});
		
		//保存个人资料
		tvSaveInfo = (TextView) findViewById(R.id.iv_account_info_save);
		tvSaveInfo.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tvSaveInfo.setBackgroundResource(R.drawable.bg_persons_sel);
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					tvSaveInfo.setBackgroundResource(R.drawable.bg_persons_nor);
					// Shown on the UI thread before the worker starts, so it covers both the
					// upload and the update request.
					dialog.show();
					new Thread(new ThreadUpdateAccount()).start();
				}
				return false;
			}
		});
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The layout already uses the day drawables, so only a non-zero theme needs switchTheme
		// here.
		if (MainActivity.iThemeType != 0) {
			switchTheme();
		}
	}
	
	/**
	 * 切换主题
	 */
	public void switchTheme() {
		// iThemeType 0 selects the day drawables and any other value the night ones; the row touch
		// handlers follow the same rule when restoring backgrounds.
		if (MainActivity.iThemeType == 0) {
			rl_all_edit.setBackgroundResource(R.drawable.bg_roid_ui);
			tv_title.setBackgroundResource(R.drawable.bg_main_title);
			relNickname.setBackgroundResource(R.drawable.list_above_nor);
			relUserPhoto.setBackgroundResource(R.drawable.list_below_nor);
			relSignature.setBackgroundResource(R.drawable.list_mid_nor);
		} else {
			tv_title.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
			rl_all_edit.setBackgroundResource(R.drawable.global_background_nightmode);
			relNickname.setBackgroundResource(R.drawable.list_above_nor1);
			relUserPhoto.setBackgroundResource(R.drawable.list_below_nor1);
			relSignature.setBackgroundResource(R.drawable.list_mid_nor1);
		}
	}
	

	/**
	 * 拍照，图片剪切
	 * 
	 * */ 
	public void startPhotoZoom(Uri uri)
	{ 
		// The folder is created before the path is built; the timestamp in names like
		// cdUserPortrait<millis>cuted.jpg gives each crop a new file.
		UtilModule.CreateFolderDir(strFileDir);
		strCameraCutedFilePath = strFileDir + "/cdUserPortrait" + System.currentTimeMillis()+ "cuted" + ".jpg";
		// Set before the crop runs; the ALBUM branch overwrites it right after this call, and a
		// successful crop sets it back to the crop file.
		strQueImagePath = strCameraCutedFilePath;
		tempFile = new File(strCameraCutedFilePath);   
		Intent intent = new Intent("com.android.camera.action.CROP");      
		intent.setDataAndType(uri, "image/*"); 
		intent.putExtra("crop", "true"); 
		intent.putExtra("aspectX", 1); 
		intent.putExtra("aspectY", 1); 
		// Requests a square 120 by 120 image, written to tempFile and also returned as a bitmap in
		// the "data" extra because return-data is true.
		intent.putExtra("outputX", 120); //120
		intent.putExtra("outputY", 120);  //120
		intent.putExtra("output", Uri.fromFile(tempFile));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESULT); 
	}
	
	 /**
     * 获取剪裁图片
     * */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera writes the photo to the file it was given and may return no intent.
		if (resultCode == NONE || data == null && (requestCode != PHOTOGRAPH || resultCode != RESULT_OK))
			 
			return;	

		// Past the guard, resultCode is not NONE and data is non-null except for a successful
		// camera result; e.g. a crop that returns no intent ends at the guard.
		if (requestCode == ALBUM) {//相册方式获取图片
			try {
				Uri uri = data.getData();
				// The crop starts before the lookup, so the gallery file path read below replaces
				// the crop path in strQueImagePath until a crop result arrives.
				startPhotoZoom(uri);
				
				String[] proj = { MediaStore.Images.Media.DATA };
				// Turns the picked content Uri into a file path through the MediaStore DATA
				// column; any failure here is only logged.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst(); 
				strQueImagePath = cursor.getString(column_index);
				Log.i("msg", "277:"+strQueImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if (requestCode == PHOTOGRAPH) { // 拍照方式获取图片
			try {
				 
				// strCameraFilePath was fixed in SelPhotoType before the camera was launched, and
				// the camera writes the full image there.
				File picture = new File(strCameraFilePath);
				  
				startPhotoZoom(Uri.fromFile(picture));
				
				Log.i("msg", "278:"+strQueImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if (requestCode == PHOTORESULT) {	//图片裁剪
			try {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					// The upload path switches to the crop file only when a bitmap arrived; any
					// exception from the write below is caught and logged.
					if (bitmap != null && strCameraCutedFilePath.length()>0) {
						strQueImagePath = tempFile.getAbsolutePath();

					}
					FileOutputStream iStream = new FileOutputStream(tempFile); 
					// Written as PNG despite the .jpg name; PNG is lossless, so the quality
					// argument has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, iStream);
					iStream.close();
				 
					Log.i("msg", "278:"+strQueImagePath +":"+tempFile.exists());
					ivShowPhotoUser.setImageBitmap(bitmap);
					
					 
				
				}
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 选择头像类型，弹出对话框
	 * **/
	public void SelPhotoType() {
		// Index 0 opens the built-in picker, 1 the gallery and 2 the camera.
		final CharSequence[] picItems = {"系统头像", "本地图片", "拍照"};
		AlertDialog dlg = new AlertDialog.Builder(AccountInfoEditActivity.this)
				.setTitle("选择图片类型").setItems(picItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int picItem) {
						
						if (picItem == 0) { 	//选择系统头像
							// Started without a request code; the choice comes back through
							// ShowHeadPortraitActivity.savePortrait, which onResume reads.
							Intent intent = new Intent();	
	                		intent.setClass(AccountInfoEditActivity.this, 
	                				ShowHeadPortraitActivity.class);
	                		startActivity(intent);
	                		isSaveportrait =true;
                        } else if  (picItem == 1){	//从相册中选择图片
                        	Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);	
							startActivityForResult(intent, ALBUM);
							isSaveportrait =true;
                        }else{
                        	// Camera mode needs the storage folder; without it a toast is shown
                        	// and no activity starts.
                        	if (UtilModule.CreateFolderDir(strFileDir)) { 	//判断文件夹
        						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        						strCameraFilePath = strFileDir + "/portarit" + System.currentTimeMillis()+ ".jpg";
        						File file = new File(strCameraFilePath);
        						Uri uri = Uri.fromFile(file);
        						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        						startActivityForResult(intent,PHOTOGRAPH);
	        				} else {
	        					UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "没找到存储卡，暂不能使用拍照模式！ ^_^", Toast.LENGTH_SHORT);
	        				}
                        	isSaveportrait =true;
						}
					}
				}).create();
		dlg.show();

	}
	
	/**
	 * 获取输入字符串的长度
	 * 汉字计为2，英文字母、数字及其他字符计为1。
	 * **/
	public static int getStrNum(String strSource) {
		// Null and empty input both weigh 0. The three patterns together match every character
		// exactly once, so the result is twice the CJK count plus all other characters; e.g.
		// "李a1!" gives 2+1+1+1 = 5.
		if (strSource != null && strSource.length() >= 1) {
			String regexCHN = "[\\u4e00-\\u9fa5]"; // 汉字
			String regexENG = "[A-Za-z0-9]"; // 英文字母、数字
			String regexOther = "[^A-Za-z0-9\\u4e00-\\u9fa5]"; // 其他字符

			int iCountCHN = 0, iCountENG = 0, iCountOther = 0;

			Pattern pCHN = Pattern.compile(regexCHN);
			Pattern pENG = Pattern.compile(regexENG);
			Pattern pOther = Pattern.compile(regexOther);
			Matcher mCHN = pCHN.matcher(strSource);
			Matcher mENG = pENG.matcher(strSource);
			Matcher mOther = pOther.matcher(strSource);

			while (mCHN.find()) {
				iCountCHN++;
			}
			while (mENG.find()) {
				iCountENG++;
			}
			while (mOther.find()) {
				iCountOther++;
			}
			return iCountCHN * 2 + iCountENG + iCountOther;

		} else {
			return 0;
		}

	}

	/**
	 * 修改账号个人信息的更新结果提示
	 * **/
	Handler myHandler = new Handler()
	{
		// The handler is created as a field on the UI thread, so this runs there and may touch
		// views and show dialogs for codes posted by ThreadUpdateAccount.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATEINFO_OK:
				// Only on this path are the pending values written to cduserinfo and copied to the
				// UtilModule statics; ThreadUpdateAccount set iPortraitType to 2 after an upload
				// and to 1 otherwise.
				Database db = new Database(context);
				//更改性别
				db.sqlUpdate("cduserinfo", "gender", ""+ iCurUserGender);
				UtilModule.strUserGender = ""+iCurUserGender;
				//更改昵称
				db.sqlUpdate("cduserinfo", "nickname", ""+ strCurNickname);
				UtilModule.strNickName = ""+ strCurNickname;
				//更改头像
				db.sqlUpdate("cduserinfo", "portrait", "" + strCurPortraitId);
				UtilModule.headPortraitId = strCurPortraitId;
				
				//保存个人签名
				db.sqlUpdate("cduserinfo", "signature", ""+ strCurSignature);
				if (UtilModule.iPortraitType == 2) {
					db.sqlUpdate("cduserinfo", "iportraittype", "2");
				} else {
					db.sqlUpdate("cduserinfo", "iportraittype", "1");
				}
				
				Log.i("msg", "UPDATEINFO_OK:"+strCurPortraitId+":"+isSaveportrait);
				
				db.dbClose();
				isSaveAccountInfo = true;
				UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "修改个人资料成功", Toast.LENGTH_SHORT);
				// Adds a "success" marker to the shared UtilModule list before the screen
				// finishes.
				UtilModule.strSaveUserInfo.add("success");
				AccountInfoEditActivity.this.finish();
				break;

			case NICKNAME_EXCEPTION:

				// Reopens the nickname prompt with the displayed name; confirming only updates the
				// pending nickname, so the user must press save again to resend.
				etNickname = new EditText(AccountInfoEditActivity.this);
				etNickname.setText(tvNickname.getText().toString());
				new AlertDialog.Builder(AccountInfoEditActivity.this)
						.setTitle("昵称已存在，请重新输入！").setIcon(R.drawable.icon_edit)
						.setView(etNickname)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
 
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								 
								String strTempNickname= etNickname.getText().toString().trim()
										.replace("\n", "");
								if (getStrNum(strTempNickname)<1) {
									strCurNickname = UtilModule.strNickName;
								} else if (getStrNum(strTempNickname) >16) {
									UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "昵称不能超过8个汉字或者16个字符", Toast.LENGTH_SHORT);
								} else {
									strCurNickname = strTempNickname;
								}
								tvNickname.setText(strCurNickname);
								// Inside this listener, dialog is the DialogInterface parameter,
								// so the name prompt itself is dismissed, not the loading dialog.
								if (AccountInfoEditActivity.this == null
										|| AccountInfoEditActivity.this.isFinishing()) {
									return;
									} else {

										dialog.dismiss();
											}
								
								 
								 
							} 
						}).setNegativeButton("取消",new DialogInterface.OnClickListener()
	                    	{
							@Override
							public void onClick(DialogInterface dialog,int whichButton)
							{
							}
	                    }).show();
				break;
				
			// For this code and NETWORK_FAILED, the worker thread already dismissed the loading
			// dialog before posting.
			case UPDATEINFO_EXCEPTION:
				UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "数据更新存在异常，请将该问题反馈给我们，谢谢！", Toast.LENGTH_SHORT);
				break;
				
			case NETWORK_FAILED:
				UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "无法连接到网络，请检查网路配置", Toast.LENGTH_SHORT);
				break;
				
			case UPLOAD_PORTRAIT_FAILED:
				UtilModule.initToast(AccountInfoEditActivity.this, R.layout.my_toast, "头像修改失败，导致无法修改个人资料", Toast.LENGTH_SHORT);
				// The upload-failure path returns before the thread's own dismiss, so the loading
				// dialog is hidden here instead.
				dialog.hide();
				break;
			
			}
		}
	};

	/**
	 * 更新账号已存在的信息
	 * 
	 * **/
	class ThreadUpdateAccount extends Thread {

		@Override
		public void run()
		{
			// Holds first the upload status and then the server reply.
			String strTemp = "";
			try {
				DataProcess dtProcess= new DataProcess();
				Message message =new Message();
				
				String strNetCmd ="";
				Log.i("msg","ThreadUpdateAccount+strQueImagePath:"+strQueImagePath);
				// A non-empty strQueImagePath means a gallery or camera image was chosen. Only
				// upload names longer than four characters with a dot after the first character
				// are uploaded, and any status other than "200" stops the save.
				if (strQueImagePath.length() > 0) {//上传新头像
					strUploadFileName = UtilModule.GetUploadFileName(strQueImagePath,1);
					if (strUploadFileName.length() > 4 && strUploadFileName.indexOf(".") > 0)
					{	
						strTemp= dtProcess.UploadFile(strQueImagePath, strUploadFileName, 1);
						if (!strTemp.equals("200")) {	//上传文件失败
							message.what = UPLOAD_PORTRAIT_FAILED; 	//提示上传头像失败，导致无法修改个人资料
							myHandler.sendMessage(message);
							return;
						} 	
					}
					// Both branches send the same bracketed key=value command and differ only in
					// the portrait value.
					strNetCmd = "[action=update][accountname="+UtilModule.strAccountName+
								"][accountpswd="+UtilModule.strAccountPswd+"][nickname="+
								strCurNickname+"][gender="+iCurUserGender+
								"][portrait="+strUploadFileName+"][signature="+strCurSignature+"]";
					// The uploaded name becomes the pending portrait id that myHandler stores.
					strCurPortraitId = strUploadFileName;
					UtilModule.iPortraitType =2;
				} else{//使用系统默认头像
					strNetCmd = "[action=update][accountname="+UtilModule.strAccountName+
								"][accountpswd="+UtilModule.strAccountPswd+"][nickname="+
								strCurNickname+"][gender="+iCurUserGender+
								"][portrait="+strCurPortraitId+"][signature="+strCurSignature+"]";
					UtilModule.iPortraitType =1;	//表示使用系统默认头像
				}
				Log.i("msg","ThreadUpdateAccount:"+iCurUserGender);
				Log.v("msg", "strNetCmd: [action=update][accountname=" + UtilModule.strAccountName + "]");
				// A reply shorter than four characters counts as a failed connection and is
				// retried exactly once.
				strTemp =dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				if (strTemp.length() < 4) {
					strTemp =dtProcess.NetConnection(2,strNetCmd,UtilModule.strUserId,2);
				}
				Log.v("msg", "NetConnection,strTemp: " + strTemp);
				if (dialog != null) {
					dialog.dismiss();
				}
				// A longer reply counts as a server answer: UtilModule.SaveAccountInfo decides
				// success, and otherwise the state tag with value 1 marks a nickname that is
				// already taken.
				if (strTemp.length()>3) {//操作成功
					if (UtilModule.SaveAccountInfo(context, strTemp)) {	//成功写入数据库
						message.what = UPDATEINFO_OK;
					} else{
						if (strTemp.indexOf("<cd.state>1</cd.state>")>-1) {//昵称已存在
							message.what =NICKNAME_EXCEPTION;
						} else{//其他错误
							message.what =UPDATEINFO_EXCEPTION;
						}
						
					}
				} else{	//网络异常
					message.what = NETWORK_FAILED;
				}
				myHandler.sendMessage(message);
				
 
				
			} catch (Exception e) {
				// On an exception no message is posted, so the user only sees the loading dialog
				// close.
				if (dialog != null) {
					dialog.dismiss();
				}
				e.printStackTrace();
			}
		
			
		}
	
	}
	
	@Override
	protected void onResume() {
		// ShowHeadPortraitActivity puts "changePortrait" first in this list when a built-in avatar
		// is picked; the list is cleared afterwards, so the change is applied once.
		if (ShowHeadPortraitActivity.savePortrait.size()>0) {
			if (ShowHeadPortraitActivity.savePortrait.get(0).equals(
					"changePortrait")) {
				// 开启Drawing Cache
				ivShowPhotoUser.setDrawingCacheEnabled(true);
				// 从ImageView中获取Bitmap
				Bitmap bitmap = Bitmap.createBitmap(ivShowPhotoUser.getDrawingCache());
				if (bitmap != null) {
					// The image layer is cleared so that the drawable set as background below
					// shows instead of an earlier cropped bitmap.
					ivShowPhotoUser.setImageBitmap(null);
				}
				ivShowPhotoUser.setBackgroundResource(getResources().getIdentifier(
						UtilModule.headPortraitId, "drawable", getPackageName()));// 显示系统头像
				// The built-in id becomes pending, but strQueImagePath is left as it is, and when
				// it is non-empty the save uploads that file instead.
				strCurPortraitId = UtilModule.headPortraitId;
				Log.i("msg", "onResume:" + UtilModule.headPortraitId);
			}
			ShowHeadPortraitActivity.savePortrait.clear();
		}
		super.onResume();
	}
	
}
