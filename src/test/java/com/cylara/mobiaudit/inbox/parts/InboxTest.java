/*
 * Exercises the inbox against a seeded local audit server: the survey cards and their buttons, the
 * inbox screen's banners and empty messages, the start dialog, and making a new survey from a
 * template. Setup seeds one survey for each card state, all for the same user, proto and location,
 * builds the only profile with company contacts, starts the main screen and syncs, so each test
 * reads its cards straight from the list adapter. Cards are built fresh from the adapter for every
 * check, and dialogs are looked up by fragment tag after idling. Changes the app sends back are
 * awaited on the server's recorded data, and any sync still running is awaited before the server
 * stops.
 */
package com.cylara.mobiaudit.inbox.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import auditserver.AuditData;
import auditserver.AuditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The inbox cards, the inbox screen and the start dialog, with the surveys of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * One day in milliseconds, used to put W1's due date three days ahead and L1's one day behind.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private AuditServer server;
    private Profile profile;
    private MobiAudit main;

    /**
     * Formats in UTC with a fixed US locale, so the seeded times have the same form whatever the
     * machine's zone is.
     */
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * Expected labels come from the app's localization table, so the asserts follow its wording
     * instead of fixed strings.
     */
    private static String text(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    @Before
    public void syncInbox() throws Exception {
        server = AuditServers.start();
        // Fields shared by every seeded survey; each entry below adds its own id, name and state
        // flags.
        String survey = "\"user\": \"alice\", \"protoid\": \"P1\", \"location\": \"Harbour 2\", \"LocationName\": \"Harbour 2\", \"locid\": \"7\", ";
        // C1 needs two certifications, A1 needs acceptance, R1 is returned, D1 is complete, W1 is
        // started with practice mode, a logo and one custom property and is planned for today, L1
        // is overdue and needs both certification and acceptance, and F1 is a template whose start
        // lies far in the future.
        server.seed("{\"instances\": ["
                + "{" + survey + "\"id\": \"C1\", \"name\": \"Certified\", \"CertificationRequired\": \"1\", \"CertIDsCSV\": \"4,5\"},"
                + "{" + survey + "\"id\": \"A1\", \"name\": \"Offered\", \"AcceptanceRequired\": \"1\"},"
                + "{" + survey + "\"id\": \"R1\", \"name\": \"Returned\", \"isReturnedToShopper\": \"1\"},"
                + "{" + survey + "\"id\": \"D1\", \"name\": \"Done\", \"stat\": \"complete\"},"
                + "{" + survey + "\"id\": \"W1\", \"name\": \"Started\", \"work\": \"1\", \"AllowPracticeMode\": \"1\","
                + " \"LocationLogo\": \"/logos/store.png\", \"customProps\": [{\"name\": \"Floor\", \"value\": \"2\"}],"
                + " \"dueUtc\": \"" + utc(System.currentTimeMillis() + 3 * DAY) + "\", \"PlannedDate\": \""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + "\"},"
                + "{" + survey + "\"id\": \"L1\", \"name\": \"Late\", \"CertificationRequired\": \"1\", \"AcceptanceRequired\": \"1\","
                + " \"AllowSendIncomplete\": \"1\", \"stat\": \"incomplete\", \"dueUtc\": \"" + utc(System.currentTimeMillis() - DAY) + "\"},"
                + "{" + survey + "\"id\": \"F1\", \"name\": \"Later\", \"IsTemplate\": \"1\", \"startUtc\": \"2099-01-01 00:00:00\"}]}");
        profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // The phone and email that the card's call and mail buttons use.
        profile.setMspPhone("555-0100");
        profile.setMspEmail("msp@localhost");
        main = Ui.startMain();
        AuditServers.sync();
    }

    @After
    public void stopServer() throws Exception {
        // Any sync still running is awaited so it does not talk to a server that has already
        // stopped.
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        // System properties outlive a single test, so the hosts setting is cleared here.
        System.clearProperty("mobiaudit.hosts");
        server.stop();
    }

    private ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    /**
     * The adapter builds a new view of the matching survey on every call, so a check made after a
     * model change sees the new state; an unknown id fails the test.
     */
    private View card(String id) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((Survey) list.getAdapter().getItem(i)).getId())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no card " + id);
    }

    /**
     * Only VISIBLE counts as shown; both GONE and INVISIBLE read as hidden.
     */
    private static boolean shown(View card, int id) {
        return card.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets pending fragment transactions commit; the result is null when no
        // fragment has that tag.
        Ui.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean shown(String dialogTag) {
        DialogFragment dialog = dialog(dialogTag);
        // A dialog counts as shown only when its fragment exists and its window is showing.
        return dialog != null && dialog.getDialog().isShowing();
    }

    @Test
    public void cardsShowTheActionThatAppliesAndTheirButtonsReachTheirActions() throws Exception {
        View cert = card("C1");
        assertTrue(shown(cert, R.id.surveyCertificationRequiredContainer));
        // The count comes from the cert ids: "4,5" gives 2, and a card needing certification hides
        // its open button.
        assertTrue(text(cert, R.id.surveyCertificationRequired).contains("2"));
        assertFalse(shown(cert, R.id.surveyOpen));
        assertTrue(shown(card("A1"), R.id.acceptanceRequiredContainer));
        assertTrue(shown(card("T1"), R.id.createNewContainer));
        assertTrue(shown(card("R1"), R.id.returnedContainer));
        View done = card("D1");
        // A complete survey offers submit together with the completed message.
        assertTrue(shown(done, R.id.surveySubmit) && shown(done, R.id.completedMessageContainer));
        assertEquals(text("ma_maj_button_survey_open"), text(done, R.id.surveyOpen));

        View started = card("W1");
        // W1 has work, so its open button reads as resume; being planned for today shows the today
        // label, and a due date three days out fills %days% with 3.
        assertEquals(text("ma_button_resume"), text(started, R.id.surveyOpen));
        assertEquals(text("ma_label_today"), text(started, R.id.surveyStartDate));
        assertEquals(text("ma_label_due_in_n_days").replace("%days%", "3"), text(started, R.id.surveyDueDate));
        // The one custom property is shown as "name: value".
        assertEquals("Floor: 2", text(started, R.id.customProperties));
        assertTrue(shown(started, R.id.locationLogo));
        // The more area starts hidden; tapping the card shows it and stores the flag on the survey
        // in the inbox model.
        assertFalse(shown(started, R.id.moreArea));
        started.findViewById(R.id.card).performClick();
        assertTrue(shown(started, R.id.moreArea));
        assertTrue(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("W1").isMoreVisible());

        started.findViewById(R.id.companyPhone).performClick();
        assertEquals("tel:555-0100", nextStarted().getDataString());
        started.findViewById(R.id.companyEmail).performClick();
        Intent mail = nextStarted();
        assertEquals("mailto:msp@localhost", mail.getDataString());
        // The mail subject joins the job id, the location id and the location name.
        assertEquals("Job ID: W1: 7-Harbour 2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        started.findViewById(R.id.buttonLocation).performClick();
        assertTrue(nextStarted().getDataString().startsWith("geo:"));

        // Accept and decline are sent to the server in the background, so both flags are awaited.
        card("A1").findViewById(R.id.surveyAccept).performClick();
        started.findViewById(R.id.declineButton).performClick();
        Ui.waitFor(() -> server.data.instances.get("A1").accepted && server.data.instances.get("W1").declined);
    }

    @Test
    public void inboxScreenRefreshesOnPullAndShowsItsBannersAndEmptyViewsInOrder() throws Exception {
        assertEquals(View.GONE, main.findViewById(R.id.breadcrumbs_area).getVisibility());
        assertEquals("0", main.pendingCountBadge.getText().toString()); // the filters action of the menu
        View submitAll = main.findViewById(R.id.messageSubmitAll);
        assertEquals(View.VISIBLE, submitAll.getVisibility());
        // Hide removes the submit-all banner, yet the submit-all action still opens the SUBMIT_ALL
        // dialog.
        main.findViewById(R.id.messageSubmitAllButtonHide).performClick();
        assertEquals(View.GONE, submitAll.getVisibility());
        main.findViewById(R.id.messageSubmitAllButton).performClick();
        assertTrue(shown("SUBMIT_ALL"));

        // Setting the flag and refreshing the sync status shows the conflict banner; its button
        // clears the flag and starts a sync, which is awaited before the next step.
        SyncManager.getInstance().conflictPending = true;
        main.updateSyncNavStatus();
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageVersionConflict).getVisibility());
        main.findViewById(R.id.messageVersionConflictButton).performClick();
        assertFalse(SyncManager.getInstance().conflictPending);
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);

        // pulling the list down syncs; a wrong password ends in the sync-errors banner
        profile.setPassword("wrong");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its refresh listener in a private field, so it is read by
        // reflection and called the way a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner stays on until the failing sync ends and the main thread has been idled.
        assertTrue(swipe.isRefreshing());
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        Ui.idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageSyncErrors).getVisibility());
        main.findViewById(R.id.messageSyncErrorsButton).performClick();
        assertTrue(shown("ErrorsDialog"));

        // empty views: a plain empty inbox, then syncing, then no active profile, then no profile
        InboxBaseFragment inbox = main.currentInboxPart;
        TextView empty = (TextView) main.findViewById(R.id.inbox_empty_message);
        inbox.updateEmptyView();
        // The expected text has runs of spaces collapsed and is trimmed, because that is how the
        // screen shows it.
        assertEquals(text("R.string.message_inbox_empty_no_tour_mode").replaceAll(" +", " ").trim(), empty.getText().toString());
        SyncManager.getInstance().syncing = true;
        inbox.updateEmptyView();
        // The flag is reset right after the update so later steps see no sync, while the text set
        // during it stays.
        SyncManager.getInstance().syncing = false;
        assertEquals(text("R.string.message_syncronizing"), empty.getText().toString());
        // Toggling flips the only profile to inactive, which changes the message and shows the
        // edit-profiles button.
        ProfileManager.getInstance().toggleActive(profile.getId());
        inbox.updateEmptyView();
        assertEquals(text("R.string.message_active_profile"), empty.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_edit_profiles).getVisibility());
        // With no profile left, the add button replaces the edit button.
        ProfileManager.getInstance().removeProfile(profile.getId());
        inbox.updateEmptyView();
        assertEquals(text("R.string.message_inbox_no_profile"), empty.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_add_profile).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_edit_profiles).getVisibility());
    }

    @Test
    public void startDialogStartsAsMobiAuditPassesOnAndWarnsInstead() throws Exception {
        // Opening the started W1 offers resume; choosing practice and confirming starts the survey
        // screen for a result with the survey id and the practice flag, and closes the dialog.
        card("W1").findViewById(R.id.surveyOpen).performClick();
        DialogFragment start = dialog("START_SURVEY_DIALOG");
        assertEquals(text("ma_button_resume"), ((TextView) start.getDialog().findViewById(R.id.buttonStart)).getText().toString());
        start.getDialog().findViewById(R.id.buttonPractice).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult practice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("W1", practice.intent.getStringExtra("EXTRAKEY_SURVEY_ID"));
        assertTrue(practice.intent.getBooleanExtra("EXTRAKEY_PRACTICE", false));
        assertNull(dialog("START_SURVEY_DIALOG"));

        Survey started = InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("W1");
        // Neither the survey being synced nor a survey already removed from the inbox opens the
        // start dialog.
        SyncManager.getInstance().syncingSurveyKey = started.getKey();
        main.currentInboxPart.openSurvey(started);
        SyncManager.getInstance().syncingSurveyKey = null;
        InboxManager.getInstance().getInbox(profile.getId()).removeSurvey(started);
        main.currentInboxPart.openSurvey(started);
        assertNull(dialog("START_SURVEY_DIALOG"));

        // Surveys that need certification or acceptance get their own warning instead of the start
        // dialog.
        main.currentInboxPart.openSurvey(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("C1"));
        assertTrue(shown("SURVEY_CERTIFICATION_WARNING"));
        main.currentInboxPart.openSurvey(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("A1"));
        assertTrue(shown("SURVEY_ACCEPT_WARNING"));
        assertNull(dialog("START_SURVEY_DIALOG"));
    }

    /** Template T1's card: NEW, then Start; the survey screen opens on the survey it started. */
    private SurveyActivity startFromTemplate() {
        card("T1").findViewById(R.id.surveyCreateNew).performClick();
        dialog("START_SURVEY_DIALOG").getDialog().findViewById(R.id.buttonStart).performClick();
        Ui.idle();
        // Robolectric records the started screen without launching it, so the screen is built from
        // the recorded intent and set up here.
        return Robolectric.buildActivity(SurveyActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private static Object bridge(SurveyActivity screen, String name) {
        // Returns the object the survey screen registered on its web view under this JavaScript
        // name.
        return shadowOf((WebView) screen.findViewById(R.id.webView1)).getJavascriptInterface(name);
    }

    @Test
    public void startingATemplateMakesANewSurveyThatTheSyncCreatesOnTheServer() throws Exception {
        Inbox inbox = InboxManager.getInstance().getInbox(profile.getId());
        SurveyActivity first = startFromTemplate();
        Survey created = first.survey;
        // The new survey is temporary rather than a template, remembers the template it came from
        // and keeps the template's proto.
        assertTrue(created.isTemp() && !created.isTemplate());
        assertEquals("T1", created.getTempleteSurveyId());
        assertEquals("P1", created.getProtoId());
        MobiAuditJSStuff answers = (MobiAuditJSStuff) bridge(first, "MobiAudit");
        // Answers go in through the same bridge the page uses; marking the survey saved, saving
        // the inbox and finishing is what the sync that follows uploads.
        answers.appendViewState("{\"Q1\":\"walk-in\"}");
        ((Survey) bridge(first, "MobiAuditSurvey")).setSaved(true);
        answers.saveInbox();
        answers.finish();
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        AuditServers.sync();

        // The server's copy is found by a record id ending in the local survey id; the last match
        // found wins.
        AuditData.Instance made = null;
        for (AuditData.Instance in : server.data.instances.values()) {
            made = in.rid != null && in.rid.endsWith(created.getId()) ? in : made;
        }
        assertEquals("{\"Q1\":\"walk-in\"}", made.viewState);
        // The template itself gets no view state and stays a template in the inbox.
        assertNull(server.data.instances.get("T1").viewState);
        assertTrue(inbox.getSurveyById("T1").isTemplate());
        // After the sync, the local survey's inbox id starts with the server's id followed by " -
        // ".
        assertTrue(inbox.getSurveyById(created.getId()).getIdForInbox().startsWith(made.id() + " - "));

        // A second start makes another survey with an empty view state, and discarding it removes
        // that survey from the inbox.
        SurveyActivity second = startFromTemplate();
        assertFalse(created.getId().equals(second.survey.getId()));
        assertEquals("", ((MobiAuditJSStuff) bridge(second, "MobiAudit")).getViewState());
        ((MobiAuditJSStuff) bridge(second, "MobiAudit")).discard();
        Ui.idle();
        assertNull(inbox.getSurveyById(second.survey.getId()));
    }

    @Test
    public void cardAndStartRulesOverdueFirstActionSubmittingAndFutureTemplates() throws Exception {
        View late = card("L1");
        // L1 is overdue; of its two requirements only the certification one is shown, and submit
        // shows for this incomplete survey that allows incomplete sending.
        assertEquals(text("ma_label_overdue"), text(late, R.id.surveyDueDate));
        assertTrue(shown(late, R.id.surveyCertificationRequiredContainer));
        assertFalse(shown(late, R.id.acceptanceRequiredContainer));
        assertTrue(shown(late, R.id.surveySubmit));
        // A survey being submitted loses its submit button, so a freshly built card is needed to
        // see that.
        InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("L1").submitting = true;
        assertFalse(shown(card("L1"), R.id.surveySubmit));

        // A template that starts in the future shows a warning, and the start dialog's start
        // button is disabled.
        main.currentInboxPart.openSurvey(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("F1"));
        assertTrue(shown("SURVEY_START_DATE_FUTURE"));
        assertFalse(dialog("START_SURVEY_DIALOG").getDialog().findViewById(R.id.buttonStart).isEnabled());
    }
}
