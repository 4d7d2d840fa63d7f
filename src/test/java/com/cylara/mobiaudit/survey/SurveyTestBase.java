package com.cylara.mobiaudit.survey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.SecureFileStore;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A survey as the sync leaves it on disk (profile, inbox file, script), opened in SurveyActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SurveyTestBase {

	Profile profile;
	ActivityController<SurveyActivity> controller;
	SurveyActivity activity;
	WebView webView;
	MobiAuditJSStuff bridge;

	/** A sync the screen started (closing it starts one) ends within the test: the next test starts with an empty main looper, without its end. */
	@After
	public void endSync() throws Exception {
		Ui.waitFor(() -> !SyncManager.getInstance().syncing);
	}

	/** Writes the inbox file with survey S1 (plus the given JSON fields), and its script P1. */
	void store(String surveyFields) {
		profile = Ui.onlyProfile("shopper", "secret", "http://127.0.0.1:1");
		String csv = MobiAuditApplication.getDataDirectory() + profile.getId() + "/Resources/R1.txt";
		AuditFileStore.writeData(profile.getId(), "{\"inboxJSONLocal\":{\"surveys\":[{\"id\":\"S1\",\"name\":\"Shop visit\","
				+ "\"protoid\":\"P1\"" + surveyFields + "},{\"id\":\"S2\",\"name\":\"Second shop\",\"protoid\":\"P1\"}],"
				+ "\"resources\":[{\"guid\":\"R1\",\"originalFilename\":\"stores.csv\",\"contentType\":\"text/csv\",\"filename\":\"" + csv + "\"},"
				+ "{\"guid\":\"D1\",\"originalFilename\":\"visits\",\"columns\":[{\"columnId\":1,\"name\":\"RecordID\"},{\"columnId\":2,\"name\":\"city\"}]}],"
				+ "\"inboxDetails\":{\"login\":\"ann1\",\"email\":\"ann@example.com\",\"fName\":\"Ann\",\"lName\":\"Lee\"},\"dbPassResources\":\"k\"}}");
		StorageFiles.writeTextFile(csv, "A1,Lisbon\nA2,Porto\nA3,Lisbon\n", false);
		writeData("Protos/P1.txt", "<survey><q id='1'>Rate the shop</q></survey>");
		InboxManager.resetInstance();
	}

	/** Writes a file of the profile's folder the way the app stores it (encrypted when the app encrypts). */
	void writeData(String name, String text) {
		String path = MobiAuditApplication.getDataDirectory() + profile.getId() + "/" + name;
		if (MobiAuditApplication.getInstance().isEncrypted()) {
			StorageFiles.writeBytesSafely(path, SecureFileStore.encryptText(text));
		} else {
			StorageFiles.writeTextFile(path, text, false);
		}
	}

	SurveyActivity open(boolean practice) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
				.putExtra("EXTRAKEY_SURVEY_ID", "S1").putExtra("EXTRAKEY_PROFILE_ID", profile.getId())
				.putExtra("EXTRAKEY_PROTO_ID", "P1").putExtra("EXTRAKEY_PRACTICE", practice).putExtra("EXTRAKEY_PRARAM", "param");
		controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		bridge = webView == null ? null : (MobiAuditJSStuff) shadowOf(webView).getJavascriptInterface("MobiAudit");
		return activity;
	}

	SurveyActivity open() {
		store("");
		return open(false);
	}

	/** The script the page was last given to run, with the bridge's escapes undone. */
	String js() {
		Ui.idle();
		return StringUtil.unescape(shadowOf(webView).getLastEvaluatedJavascript());
	}
}
