/*
 * Shows a modal card for one inbox survey with Start, Practice and Cancel actions, and passes the
 * chosen mode back to the inbox fragment. The caller must set the survey and the listener before
 * the dialog is shown. onCreateDialog sizes the window. onCreateView fills in the client, name,
 * location and id, then adjusts the buttons. Every start path ends in startSurvey, which calls the
 * listener and then dismisses; Practice first goes through a confirmation dialog.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.StringUtil;

public class StartSurveyDialog extends DialogFragment {
    /**
     * Set through setSurvey, not through the fragment arguments, so a fragment the system
     * recreates has this null and onCreateView closes it.
     */
    private Survey survey;
    /**
     * startSurvey dereferences this without a check, so it must be set before any button is
     * pressed.
     */
    private InboxBaseFragment listener;

    private String localize(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * Button texts come from LocalizationManager keys rather than from the layout. onCreateView
     * calls this before it may swap the Start label to Resume, so reversing that order would lose
     * the Resume label.
     */
    private void bindButtonLabels(View v) {
        ((Button) v.findViewById(R.id.buttonStart)).setText(localize("R.string.button_start"));
        ((Button) v.findViewById(R.id.buttonPractice)).setText(localize("R.string.button_practice"));
        ((Button) v.findViewById(R.id.buttonCancel)).setText(localize("R.string.button_cancel"));
    }

    protected void confirmPractice() {
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(localize("R.string.title_warning"));
        dialog.setMessage(localize("R.string.message_enter_practice"));
        dialog.setPositiveButtonText(localize("R.string.button_ok"));
        dialog.setNegativeButtonText(localize("R.string.button_cancel"));
        // The callback is registered through a static setter on ConfirmDialog, not on the
        // instance. When it fires, the survey starts in practice mode and this dialog closes.
        ConfirmDialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSurvey(true);
            }
        });
        dialog.show(getFragmentManager(), "CONFIRM_PRACTICE");
    }


    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public void setListener(InboxBaseFragment listener) {
        this.listener = listener;
    }

    /**
     * This dialog always passes null as the third argument. Dismissing after the hand-off closes
     * the card whichever button led here.
     */
    protected void startSurvey(boolean isPractice) {
        listener.startSurvey(survey, isPractice, null);
        StartSurveyDialog.this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MobiAuditApplication.clearBackgrounded();
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

        // 90% of the window width, capped at the maximum dialog width
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        double width = getActivity().getWindow().getDecorView().getWidth() * 0.9;
        // Example: a 1080 px wide decor view gives 972. With a 900 px cap the dialog is 900 wide;
        // with a 1000 px cap it stays 972.
        int dialogWidth = (int) width <= maxWidth ? (int) width : maxWidth;
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // If the theme still supplies a title view, it is hidden so only the inflated content
        // shows.
        View title = dialog.findViewById(R.id.title);
        if (title != null) {
            title.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a survey there is nothing to show, so the dialog closes itself and returns no
        // view.
        if (survey == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.start_survey_dialog, container, false);
        bindButtonLabels(view);
        TextView projectTitle = (TextView) view.findViewById(R.id.projectTitle);
        TextView surveyTitle = (TextView) view.findViewById(R.id.surveyTitle);
        TextView surveyLocation = (TextView) view.findViewById(R.id.surveyLocation);
        TextView surveyID = (TextView) view.findViewById(R.id.surveyID);
        // The client name passes through StringUtil.decodeAndEncode, while name and location use
        // the survey's escaped getters. All three go through Html.fromHtml, so markup in them is
        // interpreted.
        projectTitle.setText(
            Html.fromHtml(
                StringUtil.decodeAndEncode(survey.getClientName())
            )
        );
        surveyTitle.setText(Html.fromHtml(survey.getEscapedName()));
        surveyLocation.setText(Html.fromHtml(survey.getLocid() + " - " + survey.getEscapedLocation()));
        surveyID.setText(survey.getIdForInbox());
        Button btnStart = (Button) view.findViewById(R.id.buttonStart);
        Button btnPractice = (Button) view.findViewById(R.id.buttonPractice);
        // Only a template survey whose start date hasn't passed is blocked: Start is disabled and
        // a warning with the formatted start date is shown on the activity's fragment manager.
        // Practice still follows the check below.
        if (survey.isTemplate()) {
            if (!survey.isStartDatePassed()) {
                btnStart.setEnabled(false);
                MessageDialog dialog = MessageDialog.newInstance();
                dialog.setTitle(localize("R.string.title_warning"));
                dialog.setMessage(String.format(localize("R.string.message_future_start_date"), DateFormatter.formatDate(survey.getStartUtcDate())));
                dialog.setButtonText(localize("R.string.button_ok"));
                dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE");
            }
        }
        // The same work value "1" makes the inbox row show an interview status. Only the label
        // changes; the click still calls startSurvey(false).
        if ("1".equals(survey.getWork())) {
            btnStart.setText(localize("R.string.button_resume"));
        }
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons keep their
        // positions.
        if (!survey.isAllowPracticeMode()) {
            btnPractice.setVisibility(View.INVISIBLE);
        }
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSurvey(false);
            }
        });
        btnPractice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmPractice();
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StartSurveyDialog.this.dismiss();
            }
        });

        return view;
    }
}
