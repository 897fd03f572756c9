/*
 * Shows a scrollable menu screen whose seven rows each open another screen, a share chooser or a
 * contact dialog. Each row has its own touch listener: touch-down shows a pressed background,
 * cancel or release restores the normal one, and only release runs the row's action. The normal
 * backgrounds and text colours depend on the shared static MainActivity.iThemeType. A value of 0
 * selects the plain drawables and any other value selects the ones suffixed 1. onResume reapplies
 * the theme through refresh each time the screen comes to the front, so a theme changed elsewhere
 * shows up here.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.MainActivity;
import com.dortaren.R;
import com.dortaren.logic.ICDActivity;
import com.dortaren.logic.MainService;
import com.dortaren.util.UtilModule;

/**
 * Registers itself with MainService under the key MoreActivity in onCreate; init does nothing, and
 * refresh is the only ICDActivity method here with behaviour.
 */
public class MoreActivity extends Activity implements ICDActivity {

	/*
	 * 各列表项布局
	 */
	private RelativeLayout relsettingActivity, relAdviseActivity,
			relHelpActivity, relAdviseToFriends, relContactUs, relAboutCD,rlPointDetails;

	/**
	 * Only its background is changed here, in refresh, so that it follows the theme.
	 */
	private ScrollView sc_view_more;

	/*
	 * 标题栏与列表项文字
	 */
	private TextView tv_title_bar, tv_setting, tv_help, tv_points_detatils,
			tv_advice, tv_contect_us, tv_recommend, tv_about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens before the views are looked up, so the fields that refresh uses are
		// still null until initMoreItemUI has run.
		MainService.addActivity("MoreActivity", this);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moreactivity);
		// Looks up the views without applying any theme; the first onResume right after this calls
		// refresh to paint them.
		initMoreItemUI();

	}

	/**
	 * Uses findViewById on the current layout, so it only works after setContentView; each row's
	 * listener captures its own field and picks its drawables by position: above for the settings
	 * row, below for the about row, mid for the rest.
	 */
	public void initMoreItemUI() {
		tv_title_bar = (TextView) MoreActivity.this
				.findViewById(R.id.tv_title_bar);
		sc_view_more = (ScrollView) MoreActivity.this
				.findViewById(R.id.sc_view_more);
		tv_setting = (TextView) MoreActivity.this
				.findViewById(R.id.tv_setting);
		tv_help = (TextView) MoreActivity.this.findViewById(R.id.tv_help);
		tv_points_detatils = (TextView) MoreActivity.this
				.findViewById(R.id.tv_points_detatils);
		tv_advice = (TextView) MoreActivity.this.findViewById(R.id.tv_advice);
		tv_contect_us = (TextView) MoreActivity.this
				.findViewById(R.id.tv_contect_us);
		tv_recommend = (TextView) MoreActivity.this
				.findViewById(R.id.tv_recommend);
		tv_about = (TextView) MoreActivity.this.findViewById(R.id.tv_about);

		relsettingActivity = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_settingActivity);
		// The pressed drawable is the same in both themes, but the normal one is chosen from
		// iThemeType at the moment of release, so it matches what refresh set.
		relsettingActivity.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relsettingActivity
							.setBackgroundResource(R.drawable.list_above_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// A cancel, for example when the parent ScrollView takes over the gesture as a
					// scroll, restores the normal background and opens nothing.
					if (MainActivity.iThemeType == 0) {
						relsettingActivity
								.setBackgroundResource(R.drawable.list_above_nor);
					} else {
						relsettingActivity
								.setBackgroundResource(R.drawable.list_above_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relsettingActivity
								.setBackgroundResource(R.drawable.list_above_nor);
					} else {
						relsettingActivity
								.setBackgroundResource(R.drawable.list_above_nor1);
					}
					// Navigation starts only on release, after the background has been reset, so
					// the row is not left looking pressed.
					Intent setIntent = new Intent();
					setIntent.setClass(MoreActivity.this, SettingActivity.class);
					startActivity(setIntent);
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs after this listener.
				return false;
			}
		});

		relAdviseActivity = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_feedbackActivity);
		// Same down, cancel and release pattern as the settings row, using the mid drawables, and
		// release opens AdviseActivity.
		relAdviseActivity.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relAdviseActivity
							.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relAdviseActivity
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relAdviseActivity
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relAdviseActivity
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relAdviseActivity
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}

					Intent adviseIntent = new Intent();
					adviseIntent.setClass(MoreActivity.this, AdviseActivity.class);
					startActivity(adviseIntent);
				}
				return false;
			}
		});

		// 点击触摸事件
		relHelpActivity = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_helpActivity);
		// Same pattern with the mid drawables; release opens HelpActivity.
		relHelpActivity.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relHelpActivity
							.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relHelpActivity
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relHelpActivity
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relHelpActivity
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relHelpActivity
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}

					Intent helpIntent = new Intent();
					helpIntent.setClass(MoreActivity.this, HelpActivity.class);
					startActivity(helpIntent);
				}
				return false;
			}
		});

		relContactUs = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_contact_us);
		// Same pattern, but release opens the contact dialog on this screen instead of starting
		// another activity.
		relContactUs.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relContactUs.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relContactUs
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relContactUs
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relContactUs
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relContactUs
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
					PopupMenuContact();
				}
				return false;
			}
		});

		relAdviseToFriends = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_advise_to_friends);
		// Same pattern; release hands a text message to a share chooser.
		relAdviseToFriends.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relAdviseToFriends
							.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relAdviseToFriends
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relAdviseToFriends
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relAdviseToFriends
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						relAdviseToFriends
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}

					// The message is a fixed string; the subject extra is also set, for receiving
					// apps that read it.
					String strTip = "嗨，我在玩虫洞，一款非常强大的即时求助问答软件，赶快到 http://app.example/cd.apk 下载吧！ ^_^";
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐虫洞给好友");
					shareIntent.putExtra(Intent.EXTRA_TEXT, strTip);
					// Wrapping the intent in createChooser makes the system show the app list each
					// time rather than reuse a default app.
					startActivity(Intent.createChooser(shareIntent, "推荐虫洞给好友"));
				}
				return false;
			}
		});

		relAboutCD = (RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_about_cd);
		// Bottom row, so it uses the below drawables; release opens AboutCDActivity.
		relAboutCD.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					relAboutCD.setBackgroundResource(R.drawable.list_below_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						relAboutCD
								.setBackgroundResource(R.drawable.list_below_nor);
					} else {
						relAboutCD
								.setBackgroundResource(R.drawable.list_below_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						relAboutCD
								.setBackgroundResource(R.drawable.list_below_nor);
					} else {
						relAboutCD
								.setBackgroundResource(R.drawable.list_below_nor1);
					}

					Intent AboutCDIntent = new Intent();
					AboutCDIntent
							.setClass(MoreActivity.this, AboutCDActivity.class);
					startActivity(AboutCDIntent);
				}
				return false;
			}
		});
		rlPointDetails =(RelativeLayout) MoreActivity.this
				.findViewById(R.id.rl_point_details_Activity);
		// Same pattern with the mid drawables; release opens PointDetailsActivity.
		rlPointDetails.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rlPointDetails
							.setBackgroundResource(R.drawable.list_mid_sel);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (MainActivity.iThemeType == 0) {
						rlPointDetails
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						rlPointDetails
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (MainActivity.iThemeType == 0) {
						rlPointDetails
								.setBackgroundResource(R.drawable.list_mid_nor);
					} else {
						rlPointDetails
								.setBackgroundResource(R.drawable.list_mid_nor1);
					}

					Intent pointDetailsIntent = new Intent();
					pointDetailsIntent.setClass(MoreActivity.this, PointDetailsActivity.class);
					startActivity(pointDetailsIntent);
				}
				return false;
			}
		});
	}

	/**
	 * Shows a dialog whose list rows come from UtilModule.GetContactAdapter. The clicked row's
	 * position selects a case in the switch, so the adapter's item order must line up with cases 0
	 * to 5. A position outside that range does nothing.
	 */
	public void PopupMenuContact() {

		new AlertDialog.Builder(this).setIcon(R.drawable.icon_menu_contact)
				.setTitle("联系我们").setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Nothing to do here, because AlertDialog dismisses itself when one of
							// its buttons is clicked.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setAdapter(
						UtilModule.GetContactAdapter(MoreActivity.this),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {

								// Positions 0 to 3 each open a fixed web address through
								// ACTION_VIEW in whatever app handles it; 4 starts an email
								// chooser; 5 only shows a toast.
								switch (item) {
								case 0:
									Uri uriUzoo = Uri.parse("http://www.app.example");
									Intent uzooIntent = new Intent(
											Intent.ACTION_VIEW, uriUzoo);
									startActivity(uzooIntent);
									break;
								case 1:
									Uri uriWapUzoo = Uri.parse("http://app.example");
									Intent uzooWapIntent = new Intent(
											Intent.ACTION_VIEW, uriWapUzoo);
									startActivity(uzooWapIntent);
									break;
								case 2:
									Uri uriSinaWeibo = Uri
											.parse("http://t.sina.com.cn/appteam");
									Intent intentSinaWeibo = new Intent(
											Intent.ACTION_VIEW, uriSinaWeibo);
									startActivity(intentSinaWeibo);
									break;

								case 3:
									Uri uriQQWeibo = Uri
											.parse("http://t.qq.com/appteam");
									Intent intentQQWeibo = new Intent(
											Intent.ACTION_VIEW, uriQQWeibo);
									startActivity(intentQQWeibo);
									break;
								case 4:
									// The recipient is wrapped in a one-element array because
									// EXTRA_EMAIL expects a String[]; the body carries only an
									// opening greeting for the user to continue.
									Intent intent = new Intent(
											android.content.Intent.ACTION_SEND);
									intent.setType("plain/text");
									String strEmailReciver = "appteam@mail.example";
									String strEmailBody = "致虫洞：\n";
									intent.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { strEmailReciver });
									intent.putExtra(
											android.content.Intent.EXTRA_TEXT,
											strEmailBody);
									startActivity(Intent.createChooser(intent,
											"联系虫洞"));
									break;
								case 5:
									// Shows the custom my_toast layout through UtilModule with a
									// short duration and starts nothing.
									UtilModule.initToast(MoreActivity.this,
											R.layout.my_toast, "请加入虫洞QQ交流群，谢谢！",
											Toast.LENGTH_SHORT);
									break;
								}
							}
						}).create().show();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first one right after onCreate, so the theme is
		// applied at startup and rechecked whenever the user returns from another screen.
		super.onResume();
		refresh("THEME_CHANGE");
	}

	@Override
	public void init() {
	}

	/**
	 * Expects at least one argument whose first element is a String: an empty call fails at
	 * param[0], and a non-String fails on the cast. Only THEME_CHANGE changes anything; any other
	 * value is just logged.
	 */
	@Override
	public void refresh(Object... param) {
		Log.i("msg", "MoreActivity:" + param[0]);

		// 换肤操作
		if (((String) param[0]).equals("THEME_CHANGE")) {
			// With 0 this applies the default title and page backgrounds and black row text. Any
			// other value applies maintab_toolbar_bg2, global_background_nightmode, the drawables
			// suffixed 1 and the text colour 0xff7A8D9F.
			if (MainActivity.iThemeType == 0) {
				tv_title_bar.setBackgroundResource(R.drawable.bg_main_title);
				sc_view_more.setBackgroundResource(R.drawable.bg_roid_ui);

				// These row backgrounds must match the ones the touch listeners restore on
				// release, or a tapped row would change its look afterwards.
				relsettingActivity
						.setBackgroundResource(R.drawable.list_above_nor);
				relHelpActivity.setBackgroundResource(R.drawable.list_mid_nor);
				rlPointDetails.setBackgroundResource(R.drawable.list_mid_nor);
				relAdviseActivity
						.setBackgroundResource(R.drawable.list_mid_nor);
				relContactUs.setBackgroundResource(R.drawable.list_mid_nor);
				relAdviseToFriends
						.setBackgroundResource(R.drawable.list_mid_nor);
				relAboutCD.setBackgroundResource(R.drawable.list_below_nor);
				rlPointDetails.setBackgroundResource(R.drawable.list_mid_nor);
				
				tv_setting.setTextColor(Color.BLACK);
				tv_help.setTextColor(Color.BLACK);
				tv_points_detatils.setTextColor(Color.BLACK);
				tv_advice.setTextColor(Color.BLACK);
				tv_contect_us.setTextColor(Color.BLACK);
				tv_recommend.setTextColor(Color.BLACK);
				tv_about.setTextColor(Color.BLACK);

			} else {
				tv_title_bar
						.setBackgroundResource(R.drawable.maintab_toolbar_bg2);
				sc_view_more
						.setBackgroundResource(R.drawable.global_background_nightmode);

				relsettingActivity
						.setBackgroundResource(R.drawable.list_above_nor1);
				relHelpActivity
						.setBackgroundResource(R.drawable.list_mid_nor1);
				relAdviseActivity
						.setBackgroundResource(R.drawable.list_mid_nor1);
				relContactUs.setBackgroundResource(R.drawable.list_mid_nor1);
				relAdviseToFriends
						.setBackgroundResource(R.drawable.list_mid_nor1);
				relAboutCD.setBackgroundResource(R.drawable.list_below_nor1);
				rlPointDetails.setBackgroundResource(R.drawable.list_mid_nor1);
				
				tv_setting.setTextColor(0xff7A8D9F);
				tv_help.setTextColor(0xff7A8D9F);
				tv_points_detatils.setTextColor(0xff7A8D9F);
				tv_advice.setTextColor(0xff7A8D9F);
				tv_contect_us.setTextColor(0xff7A8D9F);
				tv_recommend.setTextColor(0xff7A8D9F);
				tv_about.setTextColor(0xff7A8D9F);
			}
		}
	}
}
