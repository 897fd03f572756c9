package com.dortaren.answer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dortaren.AppTestBase;
import com.dortaren.R;
import com.dortaren.http.DataProcess;
import com.dortaren.ui.AnswerActivity;
import com.dortaren.util.JavaUtil;
import com.dortaren.util.ParseQueAns;
import com.dortaren.util.UtilModule;

import org.junit.Before;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

/** Set-up shared by the answer, photo, message and notification tests: their statics, a question opened as its list opens it. */
public abstract class AnswerTestBase extends AppTestBase {

	@Before
	public void answerIds() {
		ids();
	}

	/** Fills the list as QuestionActivity does (type 1 own questions, 2 random), taps row idx and waits for the answers. */
	protected static AnswerActivity openQuestion(int listType, int idx) {
		return loaded(tapQuestion(listType, idx));
	}

	protected static AnswerActivity tapQuestion(int listType, int idx) {
		String reply = send(listType == 1 ? "[action=selmyque][accountname=" + UtilModule.strAccountName + "][accountpswd=" + PSWD + "]"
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
