/*
 * Parses tag-delimited server replies into shared static lists of question and answer maps, and
 * keeps a small photo cache and reply counters beside them. ParseQuestionList fills one question
 * list per type code, and allList lets the other methods reach its seven lists by type minus one.
 * ParseAnswerList rebuilds listUserAnswer starting with a header that addQuestionToAnswer builds
 * from the chosen question, so that question must already be in its list; addAnswerItem then slots
 * new answers right after that header. ParseQueNewReply records reply counts only for questions
 * already in listUserQuestion or listMyAnsQuestion, so those lists must be parsed first. All state
 * lives in static fields shared by every caller.
 */
package com.dortaren.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dortaren.db.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds only static members; every method reads or writes the shared lists below rather than
 * instance state.
 */
public class ParseQueAns {
	public static ArrayList<HashMap<String,String>> listUserQuestion = new ArrayList<HashMap<String,String>>();//记录历史发表问题	
	public static ArrayList<HashMap<String,String>> listRandQuestion = new ArrayList<HashMap<String,String>>();
	public static ArrayList<HashMap<String,String>> listMyAnsQuestion = new ArrayList<HashMap<String,String>>();
	public static ArrayList<HashMap<String,String>> listLocalQuestion = new ArrayList<HashMap<String,String>>();	
	public static ArrayList<HashMap<String,String>> listHotQuestion = new ArrayList<HashMap<String,String>>();	
	public static ArrayList<HashMap<String,String>> listSpecialQuestion = new ArrayList<HashMap<String,String>>();	
	public static ArrayList<HashMap<String,String>> listUserAnswer = new ArrayList<HashMap<String,String>>();
	/**
	 * Indexed by question type minus one: 0 user, 1 random, 2 my-answered, 3 local, 4 hot, 5
	 * special, 6 complaint lists, as added in the static block; listOtherUserQuestion and
	 * listUserAnswer are not reachable through it.
	 */
	public static ArrayList<ArrayList<HashMap<String,String>>> allList = new ArrayList<ArrayList<HashMap<String,String>>>();
	public static ArrayList<HashMap<String,String>> listOtherUserQuestion = new ArrayList<HashMap<String,String>>();	
	public static ArrayList<HashMap<String,String>> listComplaintedQuestion=new ArrayList<HashMap<String,String>>();
	public static boolean isUpdateQueList = false;
	
	static{
		// The add order fixes the index mapping that addQueToMyAnsQue and addQuestionToAnswer use
		// through allList.get(iType-1); reordering these lines makes them read the wrong list.
		allList.add(listUserQuestion);
		allList.add(listRandQuestion);
		allList.add(listMyAnsQuestion);
		allList.add(listLocalQuestion);
		allList.add(listHotQuestion);
		allList.add(listSpecialQuestion);
		allList.add(listComplaintedQuestion);
	}
	
	/**
	 * Parallel lists filled by ParseQueNewReply with type 0: entry k of arrayReplyQueId is a
	 * question id and entry k of arrayReplyAnsNum is its reply count.
	 */
	public static ArrayList<Integer> arrayReplyQueId = new ArrayList<Integer>();	
	public static ArrayList<Integer> arrayReplyAnsNum = new ArrayList<Integer>();
	/**
	 * Same pairing as above, filled by ParseQueNewReply with type 1 for questions found in
	 * listMyAnsQuestion.
	 */
	public static ArrayList<Integer> arrayAnsReplyQueId = new ArrayList<Integer>();	
	public static ArrayList<Integer> arrayAnsReplyAnsNum = new ArrayList<Integer>();
	
	public static boolean isFromAnswerUi = false;

	/**
	 * FIFO of maps with keys que_idx (question id string) and que_bmp (Drawable), capped at 10 by
	 * AddPhotoToQueue.
	 */
	public static LinkedList<HashMap<String,Object>> queueQuePhoto = new LinkedList<HashMap<String,Object>>();
	
	/**
	 * At 10 entries the oldest map is polled and cleared before the new one is added, so the queue
	 * never grows past 10. Adding an id already present creates a second entry rather than
	 * replacing the first.
	 */
	public static void AddPhotoToQueue(String strQueIdx,Drawable bmpSource){
		final int MAX_LINKLIST_NUM = 10;		
		HashMap<String,Object> mapItem = new HashMap<String,Object>();
		mapItem.put("que_idx", strQueIdx);
		mapItem.put("que_bmp", bmpSource); 
		if(queueQuePhoto.size()>=MAX_LINKLIST_NUM){
			queueQuePhoto.poll().clear();
		}			
		queueQuePhoto.add(mapItem);
	}
	
	/**
	 * Scans from oldest to newest and returns the first Drawable whose id matches, or null when
	 * none does, including after that entry was evicted.
	 */
	public static Drawable GetPhotoFromQueue(String strQueIdx){
		Drawable drawable = null;
		for(int k=0;k<queueQuePhoto.size();k++){
			String strTempQueIdx = (String)queueQuePhoto.get(k).get("que_idx");
			if(strTempQueIdx!=null && strTempQueIdx.equals(strQueIdx)){
				drawable = (Drawable)queueQuePhoto.get(k).get("que_bmp");				
				break;
			}
		}		
		return drawable;
	}	
	
	/**
	 * Returns 1 when the reply carries state 0 and no state 3, else 0. Field values live in locals
	 * declared outside the loop, so a tag missing from one question keeps the previous question's
	 * value; the tag count iCount is what stops such an entry from being stored.
	 */
	public static int ParseQuestionList(String strSource,int iQueType,boolean isGetMoreQue){
		String strQueIdx = "";
		String strAccountName = "";
		String strQueContent = "";
		String strQueType = "";
		String strRewardPoint = "";
		String strQueState = "";
		String strQueTime = "";
		String strVoteType = "";
		String strVoteStat = "";
		String strLocation = "";
		String strPhotoName = "";
		String strNickname = "";
		String strGender = "";
		String strAllowReply="";
		String strAccountLevel = "";
		String strPortrait = "";
		// A reply with state 3 or 0 clears the target list before parsing; type 2 with
		// isGetMoreQue keeps its list so the new page is appended. Type codes without a branch
		// here clear nothing.
		if(strSource.indexOf("<cd.state>3</cd.state>")<0
		&& strSource.indexOf("<cd.state>0</cd.state>")<0){
			return 0;
		}else if(iQueType==2){
			if(!isGetMoreQue)
				listRandQuestion.clear();
		}else if(iQueType==1){
			listUserQuestion.clear();
		}else if(iQueType==3){
			listMyAnsQuestion.clear();
		}else if(iQueType==4){
			listLocalQuestion.clear();
		}else if(iQueType==5){
			listHotQuestion.clear();
		}else if(iQueType==6){
			listSpecialQuestion.clear();
		}else if(iQueType==16){
			listOtherUserQuestion.clear();
		} else if (iQueType==17) {
			listComplaintedQuestion.clear();
		}		
		int iPos1 = 0;
		// Even after the clear above, a reply containing state 3 is not parsed and returns 0,
		// leaving the target list empty.
		if(strSource.indexOf("<cd.state>3</cd.state>")<0){
			int iPos2 = 0;
			int iPos3 = 0;
			int iPos4 = 0;
			int iCount = 0;
			// Each pass cuts out the text between one <question> and the next </question> and
			// searches only inside that unit, so a tag of a later question cannot be read here.
			while(true){
				iPos1 = strSource.indexOf("<question>", iPos1);
				if(iPos1<0)
					break;
				iPos2 = strSource.indexOf("</question>", iPos1);
				if(iPos2<0)
					break;
				String strUnit = strSource.substring(iPos1+"<question>".length(), iPos2);
				// Each tag found together with its closing tag adds 1; the total decides below
				// whether the question is stored.
				iCount = 0;
				iPos3 = strUnit.indexOf("<queidx>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</queidx>", iPos3+"<queidx>".length());
					// The closing-tag search starts past the opening tag, so a found position is
					// always above 0 and this test only checks that the closing tag exists.
					if(iPos4>0){
						strQueIdx = strUnit.substring(iPos3+"<queidx>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<accountname>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</accountname>", iPos3+"<accountname>".length());
					if(iPos4>0){
						strAccountName = strUnit.substring(iPos3+"<accountname>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<quecontent>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</quecontent>", iPos3+"<quecontent>".length());
					if(iPos4>0){
						strQueContent = strUnit.substring(iPos3+"<quecontent>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<quetype>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</quetype>", iPos3+"<quetype>".length());
					if(iPos4>0){
						strQueType = strUnit.substring(iPos3+"<quetype>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<rewardpoint>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</rewardpoint>", iPos3+"<rewardpoint>".length());
					if(iPos4>0){
						strRewardPoint = strUnit.substring(iPos3+"<rewardpoint>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<photoname>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</photoname>", iPos3+"<photoname>".length());
					if(iPos4>0){
						strPhotoName = strUnit.substring(iPos3+"<photoname>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<votetype>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</votetype>", iPos3+"<votetype>".length());
					if(iPos4>0){
						strVoteType = strUnit.substring(iPos3+"<votetype>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<votestat>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</votestat>", iPos3+"<votestat>".length());
					if(iPos4>0){
						strVoteStat = strUnit.substring(iPos3+"<votestat>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<questate>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</questate>", iPos3+"<questate>".length());
					if(iPos4>0){
						strQueState = strUnit.substring(iPos3+"<questate>".length(),iPos4);
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<location>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</location>", iPos3+"<location>".length());
					if(iPos4>0){
						strLocation = strUnit.substring(iPos3+"<location>".length(),iPos4);
						// Everything from the first '&' on is dropped, so A&B becomes A; an '&' at
						// index 0 stays because the test needs a position above 0.
						iPos4 = strLocation.indexOf("&");
						if(iPos4>0)
							strLocation = strLocation.substring(0, iPos4);						
						iCount++;
					}					
				}
				iPos3 = strUnit.indexOf("<quetime>");
				if(iPos3>=0){
					iPos4 = strUnit.indexOf("</quetime>", iPos3+"<quetime>".length());
					if(iPos4>0){
						strQueTime = strUnit.substring(iPos3+"<quetime>".length(),iPos4);
						iCount++;
					}					
				}
				// Types 2 to 6 and 17 read four author tags on top of the 11 common ones, for a
				// maximum of 15; other types read allowreply instead, for a maximum of 12.
				if((iQueType>1 && iQueType<7)||
						(iQueType==17)){
					//一般问题
					iPos3 = strUnit.indexOf("<nickname>");
					if(iPos3>=0){
						iPos4 = strUnit.indexOf("</nickname>", iPos3+"<nickname>".length());
						if(iPos4>0){
							strNickname = strUnit.substring(iPos3+"<nickname>".length(),iPos4);
							iCount++;
						}					
					}
					iPos3 = strUnit.indexOf("<gender>");
					if(iPos3>=0){
						iPos4 = strUnit.indexOf("</gender>", iPos3+"<gender>".length());
						if(iPos4>0){
							strGender = strUnit.substring(iPos3+"<gender>".length(),iPos4);
							iCount++;
						}					
					}
					iPos3 = strUnit.indexOf("<level>");
					if(iPos3>=0){
						iPos4 = strUnit.indexOf("</level>", iPos3+"<level>".length());
						if(iPos4>0){
							strAccountLevel = strUnit.substring(iPos3+"<level>".length(),iPos4);
							iCount++;
						}					
					}
					iPos3 = strUnit.indexOf("<portrait>");
					if(iPos3>=0){
						iPos4 = strUnit.indexOf("</portrait>", iPos3+"<portrait>".length());
						if(iPos4>0){
							strPortrait = strUnit.substring(iPos3+"<portrait>".length(),iPos4);
							iCount++;
						}					
					}
				}else{
					iPos3 = strUnit.indexOf("<allowreply>");
					if(iPos3>=0){
						iPos4 = strUnit.indexOf("</allowreply>", iPos3+"<allowreply>".length());
						if(iPos4>0){
							strAllowReply = strUnit.substring(iPos3+"<allowreply>".length(),iPos4);							
							iCount++;
						}					
					}
					// For these types the author fields come from the logged-in user in UtilModule
					// rather than the reply; strPortrait is not set on this path and keeps
					// whatever value it already had.
					strGender = UtilModule.strUserGender;
					strNickname = UtilModule.strNickName;
					strAccountLevel = UtilModule.strAccountLevel;
				}
				// An entry is kept when the type is 1 or 16 and all 12 tags were found, or when 15
				// were found. Example: a type 4 question missing <portrait> counts 14 and is
				// skipped.
				if(((iQueType==1 || iQueType==16)&&iCount==12) || iCount==15 ||
						(iQueType==17)&&iQueType>1 && iQueType<7){
					//发表的问题应包含12项内容，其他问题为15项	
					HashMap<String,String> mapItem = new HashMap<String,String>();
					mapItem.put("queidx", strQueIdx);
					mapItem.put("accountname", strAccountName);
					mapItem.put("quetype", strQueType);
					mapItem.put("quecontent", strQueContent);
					mapItem.put("rewardpoint", strRewardPoint);
					mapItem.put("questate", strQueState);
					mapItem.put("photoname", strPhotoName);	
					mapItem.put("votetype", strVoteType);
					mapItem.put("votestat", strVoteStat);					
					mapItem.put("location", strLocation);
					mapItem.put("quetime",strQueTime);
					mapItem.put("gender", strGender);
					mapItem.put("nickname", strNickname);
					mapItem.put("level", strAccountLevel);
					mapItem.put("portrait", strPortrait);
					// The map goes to the list matching the type; only type 16 and the final
					// branch also store allowreply.
					if(iQueType==2){
						listRandQuestion.add(mapItem);
					}else if(iQueType==3){
						listMyAnsQuestion.add(mapItem);
					}else if(iQueType==4){
						listLocalQuestion.add(mapItem);
					}else if(iQueType==5){
						listHotQuestion.add(mapItem);
					}else if(iQueType==6){
						listSpecialQuestion.add(mapItem);
					}else if (iQueType==16){
						mapItem.put("allowreply", strAllowReply);
						listOtherUserQuestion.add(mapItem);
					}else if(iQueType==17){
						listComplaintedQuestion.add(mapItem);	
					} else{
						mapItem.put("allowreply", strAllowReply);
						listUserQuestion.add(mapItem);
					}
				}				
				// Resume after the closing tag so the same question is not matched again.
				iPos1 = iPos2+"</question>".length();
			}
			Log.e("test", "ParseQueAns.ParseQuestionList\u7684\u5927\u5c0f\uff1a"+listComplaintedQuestion.size()+" \u5185\u5bb9\uff1a"+listComplaintedQuestion);
			return 1;
		}
		return 0;
	}
	
	//解析回答列表，返回值包含回答头
	public static int ParseAnswerList(String strSource,int iQueListIdx,int iType,int iQueVoteType,boolean isGetAnsMore){
		String strQueIdx = "";
		String strAccountName = "";
		String strGainPoint = "";
		String strAnsState = "";
		String strLocation = "";
		String strAnsTime = "";
		String strAnsContent = "";
		String strPhotoName = "";
		String strNickname = "";
		String strGender = "";
		String strAccountLevel = "";
		String strPortrait = "";
		String strAnsIdx = ""; 
		// The header is rebuilt before the state check, so a -1 result still leaves listUserAnswer
		// holding just the header. addQuestionToAnswer throws if iQueListIdx is out of range for
		// the list of iType.
		if(!isGetAnsMore){
			listUserAnswer.clear();
			addQuestionToAnswer(iQueListIdx,iType);//添加回答头
		}
		if(strSource.indexOf("<cd.state>0</cd.state>")<0
		&& strSource.indexOf("<cd.state>3</cd.state>")<0){
			return -1;
		}else{
			Log.v("test", "ParseAnswerList.strSource:"+strSource);
		}
		int iPos1 = 0;
		int iPos2 = 0;
		int iPos3 = 0;
		int iPos4 = 0;
		int iCount = 0;
		//下面为投票相关处理
		try {
			// iNewAnsNum is reset before parsing; if <ansnum> is not a number, the catch also
			// skips the reset of strNewVoteStat, which then keeps its value from the previous
			// call.
			iNewAnsNum = 0;
			iPos1 = strSource.indexOf("<ansnum>");
			if(iPos1>=0){
				iPos2 = strSource.indexOf("</ansnum>", iPos1+"<ansnum>".length());
				if(iPos2>0){
					String strTemp = strSource.substring(iPos1+"<ansnum>".length(),iPos2);
					iNewAnsNum = Integer.parseInt(strTemp);
				}						
			}	
			strNewVoteStat = "0|0|0|0";
			// Searches the whole reply rather than one answer unit, so the first votestat anywhere
			// wins; the default 0|0|0|0 stays when it is absent.
			iPos1 = strSource.indexOf("<votestat>");
			if(iPos1>=0){
				iPos2 = strSource.indexOf("</votestat>", iPos1+"<votestat>".length());
				if(iPos2>0){
					strNewVoteStat = strSource.substring(iPos1+"<votestat>".length(),iPos2);
				}						
			}
		} catch (Exception e) {
			e.printStackTrace();
		}if(iQueVoteType>0){
			return 0;
		}
		iPos1 = 0;
		//以下处理回答内容
		while(true){
			iPos1 = strSource.indexOf("<answer>", iPos1);
			if(iPos1<0)
				break;
			iPos2 = strSource.indexOf("</answer>", iPos1);
			if(iPos2<0)
				break;
			String strUnit = strSource.substring(iPos1+"<answer>".length(), iPos2);
			Log.i("msg", "strUnit:"+strUnit);
			iCount = 0;
			iPos3 = strUnit.indexOf("<queidx>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</queidx>", iPos3+"<queidx>".length());
				if(iPos4>0){
					strQueIdx = strUnit.substring(iPos3+"<queidx>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<ansaccountname>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</ansaccountname>", iPos3+"<ansaccountname>".length());
				if(iPos4>0){
					strAccountName = strUnit.substring(iPos3+"<ansaccountname>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<ansidx>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</ansidx>", iPos3+"<ansidx>".length());
				if(iPos4>0){
					strAnsIdx = strUnit.substring(iPos3+"<ansidx>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<gainpoint>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</gainpoint>", iPos3+"<gainpoint>".length());
				if(iPos4>0){
					strGainPoint = strUnit.substring(iPos3+"<gainpoint>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<ansstate>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</ansstate>", iPos3+"<ansstate>".length());
				if(iPos4>0){
					strAnsState = strUnit.substring(iPos3+"<ansstate>".length(),iPos4);
					iCount++;
				}					
			}			
			iPos3 = strUnit.indexOf("<photoname>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</photoname>", iPos3+"<photoname>".length());
				if(iPos4>0){
					strPhotoName = strUnit.substring(iPos3+"<photoname>".length(),iPos4);
					iCount++;
				}					
			}			
			iPos3 = strUnit.indexOf("<location>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</location>", iPos3+"<location>".length());
				if(iPos4>0){
					strLocation = strUnit.substring(iPos3+"<location>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<anstime>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</anstime>", iPos3+"<anstime>".length());
				if(iPos4>0){
					strAnsTime = strUnit.substring(iPos3+"<anstime>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<anscontent>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</anscontent>", iPos3+"<anscontent>".length());
				if(iPos4>0){
					strAnsContent = strUnit.substring(iPos3+"<anscontent>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<nickname>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</nickname>", iPos3+"<nickname>".length());
				if(iPos4>0){
					strNickname = strUnit.substring(iPos3+"<nickname>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<gender>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</gender>", iPos3+"<gender>".length());
				if(iPos4>0){
					strGender = strUnit.substring(iPos3+"<gender>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<level>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</level>", iPos3+"<level>".length());
				if(iPos4>0){
					strAccountLevel = strUnit.substring(iPos3+"<level>".length(),iPos4);
					iCount++;
				}					
			}
			iPos3 = strUnit.indexOf("<portrait>");
			if(iPos3>=0){
				iPos4 = strUnit.indexOf("</portrait>", iPos3+"<portrait>".length());
				if(iPos4>0){
					strPortrait = strUnit.substring(iPos3+"<portrait>".length(),iPos4);
					iCount++;
				}					
			}
			Log.i("msg", iPos3+"iCount:"+iCount+":"+strPortrait);
			// All 13 tags must be present; unlike the header, these maps carry no votetype and
			// location is not cut at '&'.
			if(iCount==13){//回答项目为13
				HashMap<String,String> mapItem = new HashMap<String,String>();
				mapItem.put("queidx", strQueIdx);
				mapItem.put("accountname", strAccountName);
				mapItem.put("gainpoint", strGainPoint);
				mapItem.put("ansstate", strAnsState);
				mapItem.put("photoname", strPhotoName);
				mapItem.put("location", strLocation);
				mapItem.put("anstime",strAnsTime);
				mapItem.put("anscontent",strAnsContent);
				mapItem.put("nickname", strNickname);
				mapItem.put("gender", strGender);
				mapItem.put("level", strAccountLevel);
				mapItem.put("portrait", strPortrait);
				mapItem.put("ansidx", strAnsIdx);
				listUserAnswer.add(mapItem);
			}
			iPos1 = iPos2+"</answer>".length();
		}
		Log.d("UtilModule.ParseAnswerList", "listUserAnswer: "+listUserAnswer);
		return 	listUserAnswer.size();
	}
	
	/**
	 * Copies the question at iQueListIdx of type iType to the front of the my-answered list
	 * (allList index 2) unless its queidx is already there. Type 3 returns at once because the
	 * source would be that same list. Any exception, such as an index out of range or a null
	 * queidx in the target list, is printed and nothing is added.
	 */
	public static void addQueToMyAnsQue(int iQueListIdx,int iType){
		if(iType==3)
			return;
		try {
			String strCurQueIdx = allList.get(iType-1).get(iQueListIdx).get("queidx");
			for(int k=0;k<allList.get(2).size();k++){
				String strQueIdx = allList.get(2).get(k).get("queidx");//我的回答集合
				if(strQueIdx.equals(strCurQueIdx))
					return;//重复的项不添加
			}		
			HashMap<String,String> mapItem = new HashMap<String,String>();
			mapItem.put("queidx", allList.get(iType-1).get(iQueListIdx).get("queidx"));
			mapItem.put("accountname", allList.get(iType-1).get(iQueListIdx).get("accountname"));
			mapItem.put("quetype", allList.get(iType-1).get(iQueListIdx).get("quetype"));
			mapItem.put("quecontent", allList.get(iType-1).get(iQueListIdx).get("quecontent"));
			mapItem.put("rewardpoint", allList.get(iType-1).get(iQueListIdx).get("rewardpoint"));
			mapItem.put("questate", allList.get(iType-1).get(iQueListIdx).get("questate"));
			mapItem.put("photoname", allList.get(iType-1).get(iQueListIdx).get("photoname"));	
			mapItem.put("votetype", allList.get(iType-1).get(iQueListIdx).get("votetype"));
			mapItem.put("votestat", allList.get(iType-1).get(iQueListIdx).get("votestat"));			
			mapItem.put("quetime", allList.get(iType-1).get(iQueListIdx).get("quetime"));
			mapItem.put("location", allList.get(iType-1).get(iQueListIdx).get("location"));	
			mapItem.put("nickname", allList.get(iType-1).get(iQueListIdx).get("nickname"));
			mapItem.put("gender", allList.get(iType-1).get(iQueListIdx).get("gender"));
			mapItem.put("level", allList.get(iType-1).get(iQueListIdx).get("level"));
			mapItem.put("portrait", allList.get(iType-1).get(iQueListIdx).get("portrait"));
			allList.get(2).add(0,mapItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the answer-list header from a question by renaming fields to answer keys: rewardpoint
	 * to gainpoint, questate to ansstate, quetime to anstime, quecontent to anscontent. Appended
	 * after ParseAnswerList's clear, it sits at index 0.
	 */
	public static void addQuestionToAnswer(int iQueListIdx,int iType){
		//回答消息头	
		HashMap<String,String> mapItem = new HashMap<String,String>();
		mapItem.put("queidx", allList.get(iType-1).get(iQueListIdx).get("queidx"));
		mapItem.put("accountname", allList.get(iType-1).get(iQueListIdx).get("accountname"));
		mapItem.put("gainpoint", allList.get(iType-1).get(iQueListIdx).get("rewardpoint"));
		mapItem.put("ansstate", allList.get(iType-1).get(iQueListIdx).get("questate"));
		mapItem.put("anstime", allList.get(iType-1).get(iQueListIdx).get("quetime"));				
		mapItem.put("anscontent", allList.get(iType-1).get(iQueListIdx).get("quecontent"));
		mapItem.put("votetype", allList.get(iType-1).get(iQueListIdx).get("votetype"));
		mapItem.put("location", allList.get(iType-1).get(iQueListIdx).get("location"));
		mapItem.put("nickname", allList.get(iType-1).get(iQueListIdx).get("nickname"));
		mapItem.put("gender", allList.get(iType-1).get(iQueListIdx).get("gender"));
		mapItem.put("level", allList.get(iType-1).get(iQueListIdx).get("level"));
		// Type 1 entries are parsed without a portrait tag, so the user's own portrait id from
		// UtilModule is used.
		if(iType==1){
			mapItem.put("portrait", UtilModule.headPortraitId);
		}else{
			mapItem.put("portrait", allList.get(iType-1).get(iQueListIdx).get("portrait"));
		}
		Log.d("UtilModule.addQuestionToAnswer", "mapItem: "+mapItem);
		listUserAnswer.add(mapItem);		
	}
	/**
	 * Inserts the user's new answer at index 1, after the header, so it shows first among answers;
	 * listUserAnswer must already hold the header or add(1, ...) throws. Types 1 to 5 take queidx
	 * from their list and other types leave it unset. Points and state start at 0, while time and
	 * location are taken now.
	 */
	public static void addAnswerItem(Context context,int iQueListIdx,String strAnswer,int iType){
		//新回答插入到回答头之后
		HashMap<String,String> mapItem = new HashMap<String,String>();
		if(iType==1){
			mapItem.put("queidx", listUserQuestion.get(iQueListIdx).get("queidx"));
			mapItem.put("nickname", UtilModule.GetTitleName());
			mapItem.put("gender",  UtilModule.strUserGender);
			mapItem.put("level", UtilModule.strAccountLevel);
			// An account name of 0 or 1 characters falls back to the user id.
			if(UtilModule.strAccountName.length()>1)
				mapItem.put("accountname", UtilModule.strAccountName);
			else
				mapItem.put("accountname", UtilModule.strUserId);
			mapItem.put("votetype", " ");
		}else{
			if(iType==2){
				mapItem.put("queidx", listRandQuestion.get(iQueListIdx).get("queidx"));					
			}else if(iType==3){
				mapItem.put("queidx", listMyAnsQuestion.get(iQueListIdx).get("queidx"));	
			}else if(iType==4){
				mapItem.put("queidx", listLocalQuestion.get(iQueListIdx).get("queidx"));	
			}else if(iType==5){
				mapItem.put("queidx", listHotQuestion.get(iQueListIdx).get("queidx"));	
			}
			mapItem.put("nickname", UtilModule.GetTitleName());
			mapItem.put("gender",  UtilModule.strUserGender);
			mapItem.put("level", UtilModule.strAccountLevel);
			if(UtilModule.strAccountName.length()>1)
				mapItem.put("accountname", UtilModule.strAccountName);
			else
				mapItem.put("accountname", UtilModule.strUserId);
			mapItem.put("votetype", " ");
		}
		mapItem.put("gainpoint", "0");
		mapItem.put("ansstate", "0");
		mapItem.put("location", UtilModule.GetUserLocation(context));	
		mapItem.put("anstime", UtilModule.getCurTime(2));
		mapItem.put("anscontent", strAnswer);
		mapItem.put("portrait", UtilModule.headPortraitId);
		listUserAnswer.add(1,mapItem);
		Log.d("test", "ParseQueAns,listUserAnswer,listUserAnswer"+listUserAnswer);
	}	
	/**
	 * A non-numeric id is caught and yields false. The == compares an Integer from the list with
	 * an int, so it unboxes and compares values.
	 */
	public static boolean QueExistNewReply(String strQueIdx){
		boolean isExist = false;
		try {
			int iQueIdx = Integer.parseInt(strQueIdx);
			for(int k=0;k<ParseQueAns.arrayReplyQueId.size();k++){
				if(ParseQueAns.arrayReplyQueId.get(k)==iQueIdx){
					isExist = true;
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isExist;
	}
	/**
	 * Type 0 reads <newreply> into the arrays for listUserQuestion and type 1 reads <ansreply>
	 * into those for listMyAnsQuestion, clearing that pair first. The body is id@count units each
	 * ended by '|'. Returns the number of ids kept, or 0 when the tag is missing or a unit fails
	 * to parse, though pairs added before the failure stay.
	 */
	public static int ParseQueNewReply(String strSource,int iType){
		String str="";
		if(iType==0){
			str = "newreply";
			arrayReplyQueId.clear();
			arrayReplyAnsNum.clear();
		}else if(iType==1){
			str = "ansreply";
			arrayAnsReplyQueId.clear();
			arrayAnsReplyAnsNum.clear();
		}
		int iSelListIdx = -1;
		Log.v("newreply", strSource);
		int iPos1 = strSource.indexOf("<"+str+">");
		if(iPos1<0)
			return 0;
		int iPos2 = strSource.indexOf("</"+str+">", iPos1);
		if(iPos2<0)
			return 0;
		String strNewReply = strSource.substring(iPos1+("<"+str+">").length(), iPos2);
		iPos1 = 0;
		// Example: 12@3|40@1| with only question 12 in listUserQuestion gives arrayReplyQueId [12]
		// and arrayReplyAnsNum [3] and returns 1. Text after the last '|' is ignored.
		while(true){
			iPos2 = strNewReply.indexOf("|", iPos1);
			if(iPos2<0)
				break;				
			String strUnit = strNewReply.substring(iPos1, iPos2);
			// iPos1 is reused as the '@' position and reset to just past '|' at the end of the
			// pass; units with no '@' or with '@' first are skipped.
			iPos1 = strUnit.indexOf("@");
			try {
				if(iPos1>0){	
					iSelListIdx = -1;
					int iTemp = Integer.parseInt(strUnit.substring(0,iPos1));
					if(iType==0){
						for(int q=0;q<ParseQueAns.listUserQuestion.size();q++){					
							int iQueIdx = Integer.parseInt(ParseQueAns.listUserQuestion.get(q).get("queidx"));
							if(iQueIdx==iTemp){
								iSelListIdx = q;
								break;
							}
						}
						// Ids absent from the local list are dropped, and each kept id adds one
						// count, so the two arrays stay the same length.
						if(iSelListIdx>=0){
							ParseQueAns.arrayReplyQueId.add(iTemp);
							iTemp = Integer.parseInt(strUnit.substring(iPos1+1));
							ParseQueAns.arrayReplyAnsNum.add(iTemp);
						}
					}else if(iType==1){
						for(int q=0;q<ParseQueAns.listMyAnsQuestion.size();q++){					
							int iQueIdx = Integer.parseInt(ParseQueAns.listMyAnsQuestion.get(q).get("queidx"));
							if(iQueIdx==iTemp){
								iSelListIdx = q;
								break;
							}
						}			
						if(iSelListIdx>=0){
							ParseQueAns.arrayAnsReplyQueId.add(iTemp);
							Log.d("test", "ParseQueAns.ParseQueNewReply,arrayAnsReplyQueId: "+arrayAnsReplyQueId);
							iTemp = Integer.parseInt(strUnit.substring(iPos1+1));
							ParseQueAns.arrayAnsReplyAnsNum.add(iTemp);
							Log.d("test", "ParseQueAns.ParseQueNewReply,arrayAnsReplyAnsNum: "+arrayAnsReplyAnsNum);
						}						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			iPos1 = iPos2+1;
		}
		if(iType==0)
			return ParseQueAns.arrayReplyQueId.size();
		else
			return ParseQueAns.arrayAnsReplyQueId.size();
	}	
	
	/**
	 * Written by ParseAnswerList from the latest answer reply: the answer count and the vote tally
	 * string.
	 */
	public static int iNewAnsNum = 0;
	public static String strNewVoteStat = "0|0|0|0";
	/**
	 * Keeps in setting anshistory a record of the form time|id|id|... and returns true when the id
	 * already appears twice in it. The record restarts when it is shorter than 2 characters or
	 * when characters 4 and 5 of its time prefix differ from those of the current time.
	 */
	public static boolean SaveAnswerHistory(Context context,String strQueIdx){
		boolean isRepeatAnswer = false;
		Database db = new Database(context);
		try {																									
			String strAnsHistory = db.sqlRead("cdsetting", "anshistory");
			String strTime = UtilModule.getCurTime(3);
			if(strAnsHistory.length()<2){
				strAnsHistory = strTime+"|"+strQueIdx+"|";
			}else if(strAnsHistory.substring(4,6).equals(strTime.subSequence(4, 6))){
				String strUnit = "|"+strQueIdx+"|";
				int iPos1 = strAnsHistory.indexOf(strUnit);
				int iPos2 = strAnsHistory.lastIndexOf(strUnit);
				// indexOf and lastIndexOf differ only when |id| occurs twice, and the leading '|'
				// keeps 7 from matching inside 17. Example: T|7| with id 7 becomes T|7|7| and
				// returns false; a further call with 7 returns true and appends nothing.
				if(iPos1>0 && iPos2>0 && iPos1!=iPos2){
					isRepeatAnswer = true;
				}else{
					strAnsHistory += (strQueIdx+"|");
				}
			}else{
				strAnsHistory = strTime+"|"+strQueIdx+"|";
			}				
			// The record is written back on every path, unchanged for a repeat.
			db.sqlUpdate("cdsetting", "anshistory", strAnsHistory);
			db.dbClose();
		} catch (Exception e) {
			// Any failure, such as a stored record of 2 to 5 characters making substring(4,6)
			// throw, closes the database before the trace is printed and returns false.
			if(db!=null)
				db.dbClose();
			e.printStackTrace();
		}
		return isRepeatAnswer;
	}
}
