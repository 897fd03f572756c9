/*
 * Runs a background Android service that drains a shared static task queue on its own thread and
 * polls a server for new replies and system messages. Callers register screens with addActivity
 * and queue work with addNewTask. The task thread wakes every 1.5 seconds and runs the head task
 * through doTask, which for task 257 starts a ThreadUpdate that fetches and parses a question
 * list. onStart starts the task thread once, restarts the ThreadSysMsg poller and queues a list
 * fetch for a logged-in account with an empty list. The poller turns server replies into
 * notifications through notifys, whose tap intents open the answer or chat screen.
 */
package com.dortaren.logic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.CommunicationActivity;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.NetStatusBroadcast;
import com.dortaren.util.ParseCommunicationMsg;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import java.util.ArrayList;
import java.util.HashMap;

public class MainService extends Service implements Runnable {
    
	/**
	 * Set by both the constructor and onStart, giving static callers the live service instance.
	 */
	public static  MainService mainService;
	/**
	 * Guards the task thread: onStart starts it only while false, and onDestroy clearing it ends
	 * the loop after the current sleep.
	 */
	public static boolean isrun=false;
	/**
	 * Pending tasks in arrival order; addNewTask and run lock the list itself, so other access
	 * should take the same lock.
	 */
	public static ArrayList<Task> allTask = new ArrayList<Task>();
	/**
	 * addActivity replaces an earlier entry whose class name contains the same key; exitApp
	 * finishes and clears them all.
	 */
	public static ArrayList<ICDActivity> allActivity = new ArrayList<ICDActivity>();
	public static boolean isNetThreadUpt = true;
	private Notification notification;
	private NotificationManager notificationManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	public MainService() {
		mainService = this;
	}
	
	/**
	 * Only the last entry found by the substring lookup is removed, so a key that matches several
	 * classes leaves the others in place.
	 */
	public static void addActivity(String str, ICDActivity ac){
		ICDActivity ia = getActivityByName(str);
		if(ia != null){
			allActivity.remove(ia);
		}
		allActivity.add(ac);
	}
	
	/**
	 * Matches by substring of the fully qualified class name, not equality, and keeps scanning, so
	 * the result is the last match in list order, or null when none match or the list is empty.
	 */
	public static ICDActivity getActivityByName(String classname){
		ICDActivity ia = null;
		for (ICDActivity ac : allActivity) {
			if(ac.getClass().getName().indexOf(classname) >= 0){
				ia = ac;
			}
		}
		return ia;
	}
	
	/**
	 * Handles at most one task per pass: the head task runs while the queue is locked, then the
	 * thread sleeps 1.5 seconds, so three queued tasks take about three passes, roughly 4.5
	 * seconds.
	 */
	@Override
	public void run() {
		Log.d("main", "TaskThread run()");
		while (isrun){
			synchronized (allTask) {
				if (allTask.size() > 0) {
					Log.v("main", "allTask.size():" + allTask.size());
					doTask(allTask.get(0));
				}			
			}
			
			try{
				Thread.sleep(1500);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Kept so onStart can interrupt, join and replace a running poller.
	 */
	Thread threadMsg ;
	Thread threadNetUpt ;
	 
	/**
	 * Only ID 257 does work; any other ID falls through the switch and is just dequeued. The task
	 * is removed even when reading its parameters throws, such as a non-numeric iType, so a bad
	 * task cannot stall the queue.
	 */
	public void doTask(Task task) {
		Log.v("main", "doTask" + task.getTaskID());
		myHandler.obtainMessage();
		
		try {
			switch (task.getTaskID()) {
			// network request task
			case 257: {
				
				// Task 257 expects the command string under "strNetCmd" and the list type as a
				// decimal string under "iType".
				String strNetCmd = (String) task.getTaskParam().get("strNetCmd");
				
				int iType = Integer.parseInt((String) task.getTaskParam().get("iType"));
				Log.v("main", "iType: " + iType);
				// The request runs on its own thread, so the task loop does not wait on the
				// network.
				threadNetUpt = new ThreadUpdate(strNetCmd, iType);
				threadNetUpt.start();
				break;
			}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		allTask.remove(task);
	}
	
	public NetStatusBroadcast netReceiver = new NetStatusBroadcast();
	
	/**
	 * Messages 1 and 2 only look up the registered activity by name and log; the lookup result is
	 * discarded.
	 */
	public Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				getActivityByName("AskHelpActivity");
				Log.d("mainService", "Handler.TASK_DYNAMIC_SCROLL_UNIT");
				break;
			case 2:
					getActivityByName("AskHelpActivity");
					Log.d("mainService", "Handler.TASK_DYNAMIC_SCROLL_INIT");
				
				
				
			}
		}

	};

	
	/**
	 * Every registered entry must be an Activity, since each is cast before finish(); the service
	 * is then stopped by its action name.
	 */
	public static void exitApp(Activity context) {
	
		for (int i = 0; i < allActivity.size(); i++) {
			((Activity) allActivity.get(i)).finish();
		}
		
		allActivity.clear();
		context.stopService(new Intent("com.dortaren.logic.MainService"));

	}
	
	/**
	 * Takes the same lock as run, so a task added mid-pass waits until the current doTask returns.
	 */
	public static void addNewTask(Task newTask) {
		synchronized (allTask) {
			allTask.add(newTask);
		}
	}
	
	/**
	 * Runs on every start request. An alive poller is told to stop, interrupted out of its sleep
	 * and joined, which leaves isStopInformServ true so the block below starts a fresh one.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mainService = this;
		if(!isrun)
		{
			isrun = true;
			Thread taskThread = new Thread(this);
			taskThread.start();
		}
		
		if(threadMsg != null && threadMsg.isAlive())
		{
			UtilModule.isStopInformServ = true;
			threadMsg.interrupt();
			try {
				threadMsg.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Clearing the flag before starting the new thread keeps that thread's loop running.
		if(UtilModule.isStopInformServ)
		{
			UtilModule.isStopInformServ = false;
			threadMsg = new Thread(new ThreadSysMsg());
			threadMsg.start();
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			// Queues a fetch of list type 0 when a logged-in account lacks either its question
			// list or its answered-question list.
			if(UtilModule.isAccountLogin && (ParseQueAns.listUserQuestion.size()<1 || ParseQueAns.listMyAnsQuestion.size()<1))
			{
				HashMap param = new HashMap();
				param.put("strNetCmd", "[action=selmyque][accountname=" + UtilModule.strAccountName +"]["
						+"accountpswd=" + UtilModule.strAccountPswd + "]");
				param.put("iType", "0");
				MainService.addNewTask(new Task(257, param));
			}
		}
	}

	/**
	 * Only signals the task thread to stop; the poller keeps running until isStopInformServ is set
	 * or it throws.
	 */
	@Override
	public void onDestroy() {
		isrun = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Types below 3 open AnswerActivity with the type in the bundle and in JavaUtil.iType; type 1
	 * uses the question-reply ID, other types below 3 the answer-reply ID. Types of 3 or more open
	 * CommunicationActivity for a fixed system account. notificationManager is set in onStart, so
	 * an earlier call throws into the catch.
	 */
	public void notifys(String mess, String strTitle, int iType)
	{
		try
		{
	        notification = new Notification(R.drawable.logo_uzoo, strTitle, System.currentTimeMillis());
	        notification.defaults = Notification.DEFAULT_ALL;
	        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

	        
	        Bundle bundle = new Bundle();

	        if(iType < 3)
	        {
	        	bundle.putString("cdsysservmsg", iType+"");
	    		JavaUtil.iType=iType+"";	
	
	    		Intent mainUiIntent = new Intent();
	    		mainUiIntent.setClass(MainService.this, AnswerActivity.class);
	    		mainUiIntent.putExtras(bundle);
    	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
    	        // activity and replaces its extras, so an older notification's tap gets the newest
    	        // bundle.
    	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,  mainUiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	        setLatestEventInfo(notification, strTitle, mess, contentIntent);
    	        if(iType == 1)
    	        {
    	        	notificationManager.notify(UtilModule.QUE_REPLY_INFORM_ID, notification);
    	        }
    	        else
    	        {
    	        	notificationManager.notify(UtilModule.ANS_REPLY_INFORM_ID, notification);
    	        } 	
	        }
	        else
	        {
	        	bundle.putString("accountname", "10000");
	    		bundle.putString("nickname", "虫洞系统");
	    		JavaUtil.accountname = "10000";
	    		JavaUtil.nickname = "虫洞系统";

	    		Intent msgIntent = new Intent();
	    		msgIntent.setClass(MainService.this, CommunicationActivity.class);
	    		msgIntent.putExtras(bundle);
	    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	        setLatestEventInfo(notification, strTitle, mess, contentIntent);
    	        notificationManager.notify(UtilModule.SYS_MSG_INFORM_ID, notification);
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	// the notification's title, text and tap intent, as the removed Notification.setLatestEventInfo set them
	private static void setLatestEventInfo(Notification notification, String strTitle, String mess, PendingIntent contentIntent)
	{
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, strTitle);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, mess);
		notification.contentIntent = contentIntent;
	}
	
	/**
	 * Each pass sleeps five seconds, checks only when logged in with at least one question and
	 * auto-reply on, then sleeps five more.
	 */
	class ThreadSysMsg extends Thread
	{
		@Override
		public void run() {
			DataProcess dtProcess = new DataProcess();
			String strNetCmd;
			String strTemp;
			String strReplyTip;
			
			while(!UtilModule.isStopInformServ)
			{
				try
				{	
					Thread.sleep(5000);
					if(UtilModule.isAccountLogin && (ParseQueAns.listUserQuestion.size()>0) && UtilModule.isAutoReply)
					{	
				    	strNetCmd = "[action=checkreply]"+"[accountname="+UtilModule.strAccountName+"]"+"[accountpswd="+UtilModule.strAccountPswd+"]";
				    	strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				    	
				    	// A reply shorter than four characters counts as a failure and is retried
				    	// once after another five seconds.
				    	if(strTemp.length()<4)
				    	{
				    		Thread.sleep(5000);
				    		strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
				    	}
				    	if (strTemp.length()>3) 
						{
							// Markers are tested in order, so a reply containing several is
							// handled by the first branch; indexOf > 0 ignores a marker at the
							// very start of the text.
							if (strTemp.indexOf("newreply") > 0)
							{   
								if(ParseQueAns.ParseQueNewReply(strTemp,0)>0)
								{
					    	    	int iReplyNum = 0;
					    	    	// Totals the per-question counts for the tip; counts of 2 and
					    	    	// 3 give 5 new replies.
					    	    	for(int k=0;k<ParseQueAns.arrayReplyAnsNum.size();k++)
					    	    	{
					    	    		iReplyNum += ParseQueAns.arrayReplyAnsNum.get(k);
					    	    	}
					    	    	strReplyTip= "您的"+ParseQueAns.arrayReplyQueId.size()+"求助有"+iReplyNum+"新回复";
					    	    	notifys(strReplyTip, "求助回复", UtilModule.QUE_REPLY_INFORM_ID);
					    	    	
								}
							}
							else if(strTemp.indexOf("sysmsg") > 0)
							{
								ParseCommunicationMsg.ParseSysMsg(strTemp);
								strReplyTip= "系统消息提示";
					    	    notifys(strReplyTip, "系统消息", UtilModule.SYS_MSG_INFORM_ID);
							}
							else if(strTemp.indexOf("ansreply") > 0)
							{	
								if(ParseQueAns.ParseQueNewReply(strTemp,1)>0)
								{
									
									int iReplyNum = 0;
					    	    	for(int k=0;k<ParseQueAns.arrayAnsReplyAnsNum.size();k++)
					    	    	{
					    	    		iReplyNum += ParseQueAns.arrayAnsReplyAnsNum.get(k);
					    	    	}
					    	    	strReplyTip= "您的"+ParseQueAns.arrayAnsReplyQueId.size()+"回复有"+iReplyNum+"新回复";
					    	    	notifys(strReplyTip, "收到评论", UtilModule.ANS_REPLY_INFORM_ID);
									
								}
								// This log call runs the parser a second time on the same reply.
								Log.d("notice", "MainService,ThreadSysMsg,"+ParseQueAns.ParseQueNewReply(strTemp,1));

							}
						}
					}

					Thread.sleep(5000);
				}
				catch (Exception e) {
					e.printStackTrace();
					UtilModule.isStopInformServ = true;
					Thread.currentThread().interrupt();
				}
			}
			
		}
	}
	
		
	/**
	 * Sends one command, retrying at once if the reply is under four characters, then parses it;
	 * the resulting status text is only logged.
	 */
	class ThreadUpdate extends Thread
	{
		String strNetCmd;
		int iType;
		public ThreadUpdate(String strNetCmd,int iType)
		{
			this.strNetCmd = strNetCmd;
			this.iType = iType;		
		}
		
		@Override
		public void run() {
			try
			{	
				DataProcess dtProcess = new DataProcess();		
		    	
			    Log.v("main", "ThreadUpdate,iType: " + iType);
		    	String strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
		    	if(strTemp.length()<4)
		    	{
		    		strTemp = dtProcess.NetConnection(2, strNetCmd, UtilModule.strUserId, 2);
		    	}
		    	Log.v("main", "ThreadUpdate,strTemp: " + strTemp);
		    	String str = dealNetResult(strTemp,iType);
		    	
		    	Log.v("main", "str: " + str);

				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Parses with type iType + 1 but checks allList at index iType, so for iType 0 the parse
		 * gets type 1 and the check reads allList.get(0). Returns one of four fixed texts: reply
		 * too short, empty list with state 0, empty list otherwise, or filled list.
		 */
		private String dealNetResult(String strRet,int iType)
		{
			
			String s;
			if (strRet.length()>3) 
			{
				ParseQueAns.ParseQuestionList(strRet,iType+1,false);
	    		if(ParseQueAns.allList.get(iType).size()<1)
	    		{
	    			if(strRet.indexOf("<cd.state>0</cd.state>")>-1)
	    			{
	    				s = "获取列表为空";
	    				
	    			}
	    			else
	    			{
	    				s= "获取列表异常";
	    			}
	    		}
	    		else
	    		{
	    			s="获取列表成功";
	    			
	    		}
			}
			else
			{
				s= "联网失败，请重试";
			}
			
			return s;
		}
		
	}
	
}
