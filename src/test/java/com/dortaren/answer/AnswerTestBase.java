package com.dortaren.answer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.ui.AnswerImageActivity;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.ParseCommunicationMsg;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

/** Set-up shared by the answer, photo, message and notification tests: accounts, login and questions made through the app's own packets. */
public abstract class AnswerTestBase extends AppTestBase {

	@Before
	public void answerStatics() {
		UtilModule.strVerifyCode = "A7K2Q9ZX";
		UtilModule.strUserId = "0000012345";
		UtilModule.strNickName = "";
		UtilModule.complainnum = 0;
		UtilModule.isAutoReply = true;
		JavaUtil.iType = "";
		JavaUtil.from_answerimage = false;
		AnswerActivity.drawListItem = null;
		AnswerImageActivity.bitmap = null;
		AnswerImageActivity.strPhoto = "";
		ParseCommunicationMsg.listSysMsg.clear();
		ParseCommunicationMsg.listPrivateMsg.clear();
		ParseQueAns.arrayReplyQueId.clear();
		ParseQueAns.arrayReplyAnsNum.clear();
		ParseQueAns.arrayAnsReplyQueId.clear();
		ParseQueAns.arrayAnsReplyAnsNum.clear();
	}

	protected static String send(String cmd) {
		return new DataProcess().NetConnection(2, cmd, UtilModule.strUserId, 2);
	}

	protected static void account(String name) {
		send("[action=regist][accountname=" + name + "][accountpswd=secret1][versinfo=1.6.5/x/1]");
	}

	/** Logs in as the login screen does with the server's reply. */
	protected static void login(String name) {
		String reply = send("[action=login][accountname=" + name + "][accountpswd=secret1][versinfo=1.6.5/x/1]");
		UtilModule.SaveAccountInfo(RuntimeEnvironment.getApplication(), reply);
		UtilModule.isAccountLogin = true;
		UtilModule.strAccountName = name;
		UtilModule.strAccountPswd = "secret1";
	}

	protected static void ask(String owner, String text, int voteType, String photo) {
		send("[action=addque][accountname=" + owner + "][accountpswd=secret1][quecontent=" + text + "][votetype=" + voteType
				+ "][photoname=" + photo + "][location=]");
	}

	protected static void answer(String user, int queIdx, String text) {
		send("[action=addans][accountname=" + user + "][accountpswd=secret1][answer=" + text + "][queidx=" + queIdx
				+ "][gainpoint=0][quetime=][location=]");
	}

	/** Fills the list as QuestionActivity does (type 1 own questions, 2 random), taps row idx and waits for the answers. */
	protected static AnswerActivity openQuestion(int listType, int idx) {
		return loaded(tapQuestion(listType, idx));
	}

	protected static AnswerActivity tapQuestion(int listType, int idx) {
		String reply = send(listType == 1 ? "[action=selmyque][accountname=" + UtilModule.strAccountName + "][accountpswd=secret1]"
				: "[action=selrandque]");
		ParseQueAns.ParseQuestionList(reply, listType, false);
		HashMap<String, String> q = ParseQueAns.allList.get(listType - 1).get(idx);
		Bundle bundle = new Bundle();
		bundle.putString("que_list_type", listType + "");
		bundle.putString("que_list_idx", idx + "");
		bundle.putString("que_votestat", q.get("votestat"));
		bundle.putString("que_photoname", q.get("photoname"));
		JavaUtil.que_list_type = listType + "";
		JavaUtil.que_list_idx = idx + "";
		JavaUtil.que_votestat = q.get("votestat");
		JavaUtil.que_photoname = q.get("photoname");
		Intent intent = new Intent();
		intent.putExtras(bundle);
		return open(AnswerActivity.class, intent);
	}

	/** Waits until the screen's list shows the question row. */
	protected static AnswerActivity loaded(final AnswerActivity activity) {
		final ListView lv = activity.findViewById(R.id.list_user_answer);
		waitFor(() -> lv.getCount() > lv.getFooterViewsCount());
		return activity;
	}

	/** Uploads a PNG as the ask screen does and returns its name. */
	protected static String uploadPhoto(int w, int h) throws Exception {
		java.io.File f = java.io.File.createTempFile("photo", ".png");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(img, "png", f);
		String name = UtilModule.GetUploadFileName(f.getPath());
		assertEquals("200", new DataProcess().UploadFile(f.getPath(), name, 0));
		return name;
	}
}
