/*
 * Shows each survey of a SurveyList as a card in a list view and sends the card's button clicks to
 * one shared InboxActionListener. getView inflates a row or reuses a recycled one through a
 * ViewHolder stored as the row's tag. bindLabels fills the translated labels that do not depend on
 * the survey, once per inflated row. bindSurvey then sets every survey-dependent view on each
 * bind, choosing one state action, styling the dates and wiring the click handlers. Each action
 * button carries the survey as its tag, so the listener can tell which survey was clicked. When
 * StateNotifier reports a data change, the multiple-profiles flag is refreshed before the list is
 * redrawn.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxActionListener;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.StateNotifier;
import com.cylara.mobiaudit.model.SurveyList;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * List adapter whose rows are cards built from inbox_list_item; it also listens for data changes
 * so it can redraw itself.
 */
public class SurveyInboxAdapter extends BaseAdapter implements StateNotifier.DataChangeListener
{
    /**
     * Used only in getView to create a new row when no recycled view is passed in.
     */
    protected LayoutInflater inflater;

    /**
     * Backing data read directly by getCount and getItem, so a list position is an index into this
     * list.
     */
    private SurveyList surveyList;

    /**
     * Receives the clicks of every action button and supplies the resources, the phone and email
     * actions and the empty-view refresh.
     */
    protected InboxActionListener listener;

    /**
     * Caches the child views of one inflated row so they are looked up only once; getView stores
     * it as the row's tag.
     */
    static class ViewHolder
    {
        TextView title;
        TextView location;
        TextView dueDate;
        TextView startDate;
        TextView profile;
        TextView companyOffering;
        ImageView logo;
        View logoSeparator;
        Button submitButton;
        ImageButton locationButton;
        Button acceptButton;
        TextView returnedToShopperText;
        TextView returnedDetailsText;
        View returnedContainer;
        TextView customProperties;
        View certRequiredContainer;
        TextView certRequiredText;
        View card;
        Button createNewButton;
        View createNewContainer;
        TextView createNewLabel;
        Button openButton;
        Button openReturnedButton;
        View acceptanceContainer;
        TextView acceptanceText;
        View completedContainer;
        TextView completedText;
        View titleContainer;
        View titleDivider;
        Button certOpenButton;
        View ornamentBlue;
        ImageButton moreButton;
        View moreArea;

        TextView jobIdLabel;
        TextView jobIdText;
        TextView filesAttachedLabel;
        TextView filesAttachedText;
        TextView compensationLabel;
        TextView compensationText;
        TextView reimbursementLabel;
        TextView reimbursementText;
        TextView packageIdLabel;
        TextView packageIdText;
        Button declineButton;
        TextView companyPhone;
        TextView companyEmail;
    }

    /**
     * Default text color, put back on the date views by the reset methods and used for the profile
     * text.
     */
    protected int titleColor;
    /**
     * Set in bindLabels, so it is written again each time a new row is inflated.
     */
    private String overdueText;
    /**
     * The OR sets the alpha byte to 0xFF, making the 24-bit literal an opaque ARGB color; without
     * it the text would be fully transparent.
     */
    private final int greenColor = 0x92C542 | 0xFF000000;
    private final int redColor = 0xF35A54 | 0xFF000000;
    protected int errorColor;
    private final int blueColor;
    /**
     * One instance of each icon is shared by every row and set as a compound drawable on several
     * TextViews.
     */
    private final Drawable todayIcon;
    private final Drawable overdueIcon;
    /**
     * A pixel size from the dimension resource, cast to int wherever it is used as a compound
     * drawable padding.
     */
    private final float iconPadding;
    private final Drawable triangleDrawable;

    /**
     * Three tinted copies of the triangle background, used as the title container background to
     * mark the card's state.
     */
    private final Drawable warningTriangle;
    private final Drawable errorTriangle;
    private final Drawable greenTriangle;

    /**
     * Holds a view at half opacity as soon as it starts, because the start and end alpha are both
     * 0.5.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(.5F, .5F);

    {
        // Zero duration with fill-after keeps the 0.5 alpha applied once the animation starts;
        // this initializer runs before the constructor body.
        fadeAnimation.setDuration(0);
        fadeAnimation.setFillAfter(true);
    }

    /**
     * Decides whether bindSurvey shows the profile and company-offering views; updated by
     * updateMultipleProfiles.
     */
    protected boolean multipleProfiles = false;

    /**
     * Needs a non-null listener, since every color, drawable and dimension is read from its
     * resources; the profile flag is set before any row can be bound.
     */
    @SuppressWarnings("deprecation")
    public SurveyInboxAdapter(LayoutInflater inflater, SurveyList surveyList, InboxActionListener listener)
    {
        this.inflater = inflater;
        this.surveyList = surveyList;
        this.listener = listener;

        updateMultipleProfiles();

        titleColor = listener.getResources().getColor(R.color.inbox_title);
        errorColor = listener.getResources().getColor(R.color.color_maj_error_bg);
        blueColor = listener.getResources().getColor(R.color.color_maj_blue_bg);

        todayIcon = listener.getResources().getDrawable(R.drawable.date_today);
        overdueIcon = listener.getResources().getDrawable(R.drawable.date_overdue);

        iconPadding = listener.getResources().getDimension(R.dimen.date_icon_padding);

        // The tinted copies below are made from this drawable's constant state, so it is never
        // tinted itself.
        Drawable baseTriangle = listener.getResources().getDrawable(R.drawable.bg_triangle);
        triangleDrawable = listener.getResources().getDrawable(R.drawable.bg_triangle);

        // mutate gives each copy its own state, so the color filter tints only that copy and not
        // the other drawables made from the same resource.
        warningTriangle = baseTriangle.getConstantState().newDrawable().mutate();
        warningTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_warning_bg), PorterDuff.Mode.SRC_IN);

        errorTriangle = baseTriangle.getConstantState().newDrawable().mutate();
        errorTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_error_bg), PorterDuff.Mode.SRC_IN);

        greenTriangle = baseTriangle.getConstantState().newDrawable().mutate();
        greenTriangle.setColorFilter(listener.getResources().getColor(R.color.color_maj_green_bg), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turns a relative logo path into a full URL by prefixing the profile URL, hashes it with md5
     * and uses the hash as the file name in the inboxLogos folder on external storage. For
     * example, logo "img/a.png" with profile URL P becomes md5(P + "img/a.png"). Bitmaps are
     * looked up in the shared cache by file path before decoding. It returns null when the file is
     * missing or cannot be decoded; it only reads files and never downloads them.
     */
    public static Bitmap loadLogo(Profile profile, String logo)
    {
        // Absolute http or https URLs are hashed as they are; any other value is treated as
        // relative to the profile URL.
        if (!logo.startsWith("http://") && !logo.startsWith("https://"))
        {
            logo = profile.getUrl() + logo;
        }

        // The hash gives a file name of fixed form, whatever characters the URL contains.
        logo = StringUtil.md5(logo);

        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MobiAuditApplication.getDataDirectory() + "inboxLogos/" + logo;

        Bitmap bitmap = MobiAuditApplication.bitmapCache.getIfPresent(path);
        if (bitmap == null)
        {
            bitmap = BitmapFactory.decodeFile(path);
            // Only successful decodes are cached, so a missing file is tried again on every call.
            if (bitmap != null)
            {
                MobiAuditApplication.bitmapCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Looks up a localized string for a key through the LocalizationManager singleton.
     */
    private String translate(String key)
    {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * Shows the logo view and its separator together, or hides both. A null or blank URL, or a
     * file that does not decode, leaves both hidden.
     */
    private void showLogo(ImageView logoView, View logoSep, Profile profile, String logoUrl)
    {
        if (logoUrl == null || logoUrl.trim().equals(""))
        {
            hideLogo(logoView, logoSep, profile, logoUrl);
            return;
        }

        // Made visible before loading because a recycled row may still have them hidden from an
        // earlier survey.
        logoView.setVisibility(View.VISIBLE);
        logoSep.setVisibility(View.VISIBLE);

        Bitmap bmp = loadLogo(profile, logoUrl);

        if (bmp != null)
        {
            BitmapDrawable drawable = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bmp);

            logoView.setImageDrawable(drawable);
            drawable.getBitmap().getWidth();
            drawable.getBitmap().getHeight();
            // Scales the bitmap to fit inside the view while keeping its aspect ratio.
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else
        {
            hideLogo(logoView, logoSep, profile, logoUrl);
        }
    }

    /**
     * Restores the plain due-date look, because a recycled row may still carry the overdue or
     * today color and icon.
     */
    private void resetDueDateStyle(ViewHolder holder)
    {
        holder.dueDate.setTextColor(titleColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueDate.setCompoundDrawablePadding(0);
    }

    /**
     * Called once per newly inflated row from getView, since none of these texts depend on the
     * survey. The four header labels are reached through the row because the holder does not keep
     * them; their text is upper-cased with the default locale.
     */
    private void bindLabels(final ViewHolder holder, View row)
    {
        holder.certOpenButton.setText(translate("ma_button_certifications_go"));
        holder.openReturnedButton.setText(translate("ma_button_resume"));
        holder.returnedToShopperText.setText(translate("ma_maj_message_returned_to_shoopper_short"));
        holder.returnedDetailsText.setText(translate("ma_maj_message_returned_to_shoopper_details"));
        holder.certRequiredText.setText(translate("ma_maj_certifications_required"));
        holder.submitButton.setText(translate("R.string.button_submit"));
        holder.acceptButton.setText(translate("ma_button_accept_focused"));
        ((TextView) row.findViewById(R.id.label_due_date)).setText(translate("label_survey_due_in").toUpperCase());
        ((TextView) row.findViewById(R.id.label_start_date)).setText(translate("ma_label_start_date").toUpperCase());
        ((TextView) row.findViewById(R.id.label_company_offering)).setText(translate("ma_label_company_offering").toUpperCase());
        ((TextView) row.findViewById(R.id.lableAddress)).setText(translate("ma_maj_label_address").toUpperCase());
        holder.createNewButton.setText(translate("ma_button_create_survey_short"));
        holder.completedText.setText(Html.fromHtml(translate("ma_maj_message_completed")));

        holder.jobIdLabel.setText(translate("ma_label_job_id"));
        holder.filesAttachedLabel.setText(translate("ma_label_files_attached"));
        holder.compensationLabel.setText(translate("ma_label_compensation"));
        holder.reimbursementLabel.setText(translate("ma_lable_reimbursement"));
        holder.packageIdLabel.setText(translate("ma_label_package_id"));
        holder.declineButton.setText(translate("button_decline"));
        holder.createNewLabel.setText(translate("ma_message_create_survey"));

        overdueText = translate("ma_maj_overdue");
    }

    @SuppressLint("NewApi")
    private void bindSurvey(final View row, final ViewHolder holder, final Survey survey)
    {
        // A null survey returns at once and leaves whatever the row showed before.
        if (survey == null)
        {
            return;
        }

        // set once a state-specific action is shown; the plain open button is shown only otherwise
        boolean stateActionShown = false;

        // Certification has the highest priority; its message puts the number of certificate IDs
        // in place of %count%, for example 2 certificates give the text with "2" in it.
        if (survey.isCertificationRequired())
        {
            holder.certRequiredContainer.setVisibility(View.VISIBLE);
            holder.certOpenButton.setOnClickListener(listener);
            holder.certOpenButton.setTag(survey);
            holder.certRequiredText.setText(translate("ma_maj_certifications_required_short").replace("%count%", survey.getCertIDsCount() + ""));

            holder.titleContainer.setBackground(warningTriangle);
            stateActionShown = true;
        }
        else
        {
            holder.certOpenButton.setOnClickListener(null);
            holder.certOpenButton.setTag(null);

            holder.certRequiredContainer.setVisibility(View.GONE);
        }

        // Checked only when no certification block is shown; the message puts the profile's inbox
        // string in place of %company%.
        if (!stateActionShown && survey.isAcceptanceRequired())
        {
            holder.acceptButton.setOnClickListener(listener);
            holder.acceptButton.setTag(survey);
            holder.acceptanceContainer.setVisibility(View.VISIBLE);

            holder.titleContainer.setBackground(errorTriangle);

            holder.acceptanceText.setText(translate("ma_maj_message_accept_required_short").replace(
                    "%company%", survey.getProfile().getProfileStringInbox()));
            stateActionShown = true;
        }
        else
        {
            holder.acceptanceContainer.setVisibility(View.GONE);

            holder.acceptButton.setOnClickListener(null);
            holder.acceptButton.setTag(null);
        }

        // A template survey gets the create-new button, unless a higher-priority action was
        // already shown.
        if (!stateActionShown && survey.isTemplate())
        {
            holder.createNewButton.setVisibility(View.VISIBLE);
            holder.createNewButton.setOnClickListener(listener);
            holder.createNewButton.setTag(survey);
            holder.createNewContainer.setVisibility(View.VISIBLE);

            holder.titleContainer.setBackground(greenTriangle);
            stateActionShown = true;
        }
        else
        {
            holder.createNewButton.setOnClickListener(null);
            holder.createNewButton.setTag(null);
            holder.createNewContainer.setVisibility(View.GONE);
        }

        // Returned-to-shopper has the lowest priority among the state actions.
        if (!stateActionShown && survey.isReturnedToShopper())
        {
            holder.returnedToShopperText.setVisibility(View.VISIBLE);
            holder.returnedContainer.setVisibility(View.VISIBLE);
            holder.openReturnedButton.setOnClickListener(listener);
            holder.openReturnedButton.setTag(survey);

            holder.titleContainer.setBackground(errorTriangle);
            stateActionShown = true;
        }
        else
        {
            holder.openReturnedButton.setOnClickListener(null);
            holder.openReturnedButton.setTag(null);
            holder.returnedContainer.setVisibility(View.GONE);
        }

        // Submit shows when stat is non-null and either equals "complete", or allowSendIncomplete
        // is "1" and stat is not empty, and the survey is not already submitting. For example,
        // stat "started" with allowSendIncomplete "1" shows it, and stat "" hides it. This block
        // ignores stateActionShown, and because it runs after the others its green background
        // replaces any triangle set above.
        if (survey.getStat() != null && (survey.getStat().equals("complete") || ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) && !survey.submitting)
        {
            holder.submitButton.setVisibility(View.VISIBLE);
            holder.submitButton.setOnClickListener(listener);
            holder.submitButton.setTag(survey);

            holder.completedContainer.setVisibility(View.VISIBLE);
            holder.titleContainer.setBackground(greenTriangle);
        }
        else
        {
            holder.submitButton.setVisibility(View.GONE);
            holder.completedContainer.setVisibility(View.GONE);
        }

        // Rendered through Html.fromHtml so that the entities in the escaped name display as
        // characters.
        holder.title.setText(Html.fromHtml(survey.getEscapedName()));

        // The open button is labelled resume when getWork is "1", otherwise open.
        if (!stateActionShown)
        {
            holder.openButton.setVisibility(View.VISIBLE);
            holder.openButton.setOnClickListener(listener);
            holder.openButton.setTag(survey);

            if ("1".equals(survey.getWork()))
            {
                holder.openButton.setText(translate("ma_button_resume"));
            }
            else
            {
                holder.openButton.setText(translate("ma_maj_button_survey_open"));
            }
            // setBackgroundColor replaces any triangle drawable left on a recycled row.
            holder.titleContainer.setBackgroundColor(blueColor);
            holder.titleDivider.setVisibility(View.GONE);
            holder.ornamentBlue.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ornamentBlue.setVisibility(View.GONE);
            holder.openButton.setVisibility(View.GONE);
            holder.titleDivider.setVisibility(View.VISIBLE);
        }

        // The logo comes from the survey's location and is resolved against its profile.
        showLogo(holder.logo, holder.logoSeparator, survey.getProfile(), survey.getLocationLogoUnescaped());

        // The location button is wired for every survey, whatever its state.
        holder.locationButton.setOnClickListener(listener);
        holder.locationButton.setTag(survey);

        List<CustomProperty> customProperties = survey.getCustomProperties();

        // Custom properties are shown only when the list is non-empty and the formatted string is
        // non-null; in every other case the view is hidden.
        if (customProperties != null && customProperties.size() > 0)
        {
            String text = survey.getCustomPropertiesString();

            if (text != null)
            {
                holder.customProperties.setVisibility(View.VISIBLE);
                holder.customProperties.setText(Html.fromHtml(text));
            }
            else
            {
                holder.customProperties.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.customProperties.setVisibility(View.GONE);
        }

        // The planned, due and current dates are truncated to midnight with DateUtils.truncate, so
        // that the comparisons below are by calendar day.
        Date plannedDate = survey.getPlannedDate();
        Date plannedDateDay = null;

        if (plannedDate != null)
        {
            plannedDateDay = org.apache.commons.lang3.time.DateUtils.truncate(plannedDate, Calendar.DATE);
        }

        Date dueDate = survey.getDueUtcDate();
        Date dueDateDay = null;

        if (dueDate != null)
        {
            dueDateDay = org.apache.commons.lang3.time.DateUtils.truncate(dueDate, Calendar.DATE);
        }

        Date currentDate = new Date();
        currentDate = org.apache.commons.lang3.time.DateUtils.truncate(currentDate, Calendar.DATE);

        // A start date of today gets the today style. An earlier start date shows its text and
        // turns red only if the full due timestamp has already passed; any other start date shows
        // plain text.
        if (plannedDateDay != null && plannedDateDay.equals(currentDate))
        { // start date today
            setTodayPlannedDate(holder);
        }
        else if (plannedDateDay != null && plannedDateDay.before(currentDate))
        { // overdue start date
            holder.startDate.setText(survey.getPlannedForInbox());

            if (dueDate != null && dueDate.before(new Date()))
            {
                setOverduePlannedDate(holder);
            }
            else
            {
                clearPlannedStyle(holder);
            }
        }
        else
        {
            holder.startDate.setText(survey.getPlannedForInbox());

            clearPlannedStyle(holder);
        }

        // A survey without a due date shows "-" with the default style.
        if (dueDate == null)
        {
            holder.dueDate.setText("-");
            resetDueDateStyle(holder);
        }
        else
        {
            // The day gap is the negated result of DateFormatter.daysBetween; a value of 1 picks
            // the singular text, and any other value replaces %days%.
            int diff = -DateFormatter.daysBetween(currentDate, dueDateDay);

            // Overdue is tested on the full timestamp before the day test. So with the current
            // time at 14:00, a due time of 09:00 today shows overdue, while a due time of 18:00
            // today shows today.
            if (dueDate.getTime() < (new Date()).getTime())
            { // overdue
                setOverdueDueDate(holder);
            }
            else if (dueDateDay.equals(currentDate))
            { // due today
                setTodayDueDate(holder);
            }
            else
            {
                // due soon
                holder.dueDate.setText(diff == 1 ?
                        translate("ma_label_due_in_one_day") :
                        translate("ma_label_due_in_n_days").replace("%days%", String.format("%d", diff)));

                // When the start date is still in the future, or there is none, the due text keeps
                // the default color; once the start day is today or earlier, it turns green.
                if (plannedDateDay == null || !(plannedDateDay.equals(currentDate) || plannedDateDay.before(currentDate)))
                { // start date not reached yet
                    resetDueDateStyle(holder);
                }
                else
                { // start date today or earlier
                    applyNeutralDueDate(holder);
                }
            }
        }

        // The expanded state is kept on the survey, so it survives row recycling and is restored
        // here without animation.
        if (survey.isMoreVisible())
        {
            holder.moreArea.setVisibility(View.VISIBLE);
            holder.moreButton.setImageResource(R.drawable.more_up);
        }
        else
        {
            holder.moreArea.setVisibility(View.GONE);
            holder.moreButton.setImageResource(R.drawable.more_down);
        }

        // Flips the survey's expanded flag and animates the more area to match; it is attached to
        // both the arrow button and the whole card.
        View.OnClickListener toggleMore = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                survey.setMoreVisible(!survey.isMoreVisible());

                if (!survey.isMoreVisible())
                {
                    ViewSlideAnimator.collapse(holder.moreArea);
                    holder.moreButton.setImageResource(R.drawable.more_down);
                }
                else
                {
                    ViewSlideAnimator.expand(holder.moreArea);
                    holder.moreButton.setImageResource(R.drawable.more_up);
                }
            }
        };

        holder.moreButton.setOnClickListener(toggleMore);
        holder.card.setOnClickListener(toggleMore);

        // The file count is formatted with %d, so it is printed as a plain integer.
        holder.jobIdText.setText(survey.getIdForInbox());
        holder.filesAttachedText.setText(String.format("%d", survey.getImageCount()));

        // The profile name and the company-offering label show only when there are several active
        // profiles and the survey has a profile.
        if (multipleProfiles && survey.getProfile() != null)
        {
            holder.profile.setVisibility(View.VISIBLE);
            holder.companyOffering.setVisibility(View.VISIBLE);

            String profileStr = survey.getProfile().getProfileStringInbox();

            holder.profile.setText(Html.fromHtml(profileStr));
            holder.profile.setTextColor(titleColor);
        }
        else
        {
            holder.profile.setOnClickListener(null);
            holder.profile.setVisibility(View.GONE);
            holder.companyOffering.setVisibility(View.GONE);
        }

        // A non-empty phone number is shown underlined, and a click passes the captured number to
        // the listener.
        final String phone = survey.getProfile().getMspPhone();

        if (phone != null && !phone.isEmpty())
        {
            holder.companyPhone.setVisibility(View.VISIBLE);
            holder.companyPhone.setText(Html.fromHtml("<u>" + phone + "</u>"));

            holder.companyPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.callPhone(phone);
                }
            });
        }
        else
        {
            holder.companyPhone.setOnClickListener(null);
            holder.companyPhone.setVisibility(View.GONE);
        }

        // The email click builds the subject from the survey ID, the location ID and the location
        // name, and starts the body with a greeting line.
        final String email = survey.getProfile().getMspEmail();

        if (email != null && !email.isEmpty())
        {
            holder.companyEmail.setVisibility(View.VISIBLE);
            holder.companyEmail.setText(Html.fromHtml("<u>" + email + "</u>"));

            holder.companyEmail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.sendEmail(email, "Job ID: " + survey.getId() + ": " + survey.getLocid() + "-" + survey.getLocationName(), "Hello, \n");
                }
            });
        }
        else
        {
            holder.companyEmail.setOnClickListener(null);
            holder.companyEmail.setVisibility(View.GONE);
        }

        // The pay rate is formatted as a number and followed by the survey currency; null or empty
        // shows "-".
        String payRate = survey.getPayRate();

        if (payRate != null && !payRate.equals(""))
        {
            holder.compensationText.setText(StringUtil.formatNumber(payRate) + " " + survey.payCurrency);
        }
        else
        {
            holder.compensationText.setText("-");
        }

        String reimbursement = survey.getPayReimbursement();

        if (reimbursement != null && !reimbursement.equals(""))
        {
            // Reimbursement gets a translated prefix before the formatted amount and the currency.
            holder.reimbursementText.setText(translate("ma_lable_reimbursement_up_to") + " " + StringUtil.formatNumber(reimbursement) + " " + survey.payCurrency);
        }
        else
        {
            holder.reimbursementText.setText("-");
        }

        String packageId = survey.getPackageID();

        if (packageId != null && !packageId.equals(""))
        {
            holder.packageIdText.setText(packageId);
        }
        else
        {
            holder.packageIdText.setText("-");
        }

        // Decline is wired for every survey, whatever its state.
        holder.declineButton.setOnClickListener(listener);
        holder.declineButton.setTag(survey);

        // Location text is bound last; the method is protected so that subclasses can change how
        // the location is shown.
        bindLocation(row, holder, survey);
    }

    /**
     * Hides the logo and its separator; the profile and URL arguments are not used.
     */
    private void hideLogo(ImageView logoView, View logoSep, Profile profile, String logoUrl)
    {
        logoView.setVisibility(View.GONE);
        logoSep.setVisibility(View.GONE);
    }

    /**
     * Green due text without an icon, used when the due date is in the future and the start day
     * has been reached.
     */
    private void applyNeutralDueDate(ViewHolder holder)
    {
        holder.dueDate.setTextColor(greenColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueDate.setCompoundDrawablePadding(0);
    }

    /**
     * Sets the overdue text together with the red color and the overdue icon, so a recycled row
     * shows no leftover style.
     */
    private void setOverdueDueDate(ViewHolder holder)
    {
        holder.dueDate.setText(translate("ma_label_overdue"));
        holder.dueDate.setTextColor(redColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.dueDate.setCompoundDrawablePadding((int) iconPadding);
    }

    private void setTodayDueDate(ViewHolder holder)
    {
        holder.dueDate.setText(translate("ma_label_today"));
        holder.dueDate.setTextColor(greenColor);
        holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.dueDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Replaces the start-date text with the translated "today" and adds the green color and today
     * icon.
     */
    private void setTodayPlannedDate(ViewHolder holder)
    {
        holder.startDate.setText(translate("ma_label_today"));
        holder.startDate.setTextColor(greenColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.startDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * Restores the default start-date color and removes the icon; the caller has already set the
     * text.
     */
    private void clearPlannedStyle(ViewHolder holder)
    {
        holder.startDate.setTextColor(titleColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.startDate.setCompoundDrawablePadding(0);
    }

    /**
     * Changes only the color and the icon; the caller has already set the start-date text.
     */
    private void setOverduePlannedDate(ViewHolder holder)
    {
        holder.startDate.setTextColor(redColor);
        holder.startDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.startDate.setCompoundDrawablePadding((int) iconPadding);
    }

    /**
     * The profile flag is refreshed before notifyDataSetChanged, so the rebound rows use the new
     * value; an empty list asks the listener to update its empty view.
     */
    @Override
    public void onDataChanged()
    {
        updateMultipleProfiles();

        this.notifyDataSetChanged();
        if (getCount() == 0)
        {
            listener.updateEmptyView();
        }
    }

    /**
     * Shows the escaped location as HTML.
     */
    protected void bindLocation(View view, ViewHolder holder, Survey item)
    {
        holder.location.setText(Html.fromHtml(item.getEscapedLocation()));
    }

    /**
     * Sets the flag when more than one profile is active; when there is one profile or none, the
     * flag keeps its current value.
     */
    public void updateMultipleProfiles()
    {
        if (ProfileManager.getInstance().getActiveProfiles().size() > 1)
        {
            multipleProfiles = true;
        }
    }

    @Override
    public int getCount()
    {
        return surveyList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return surveyList.get(position);
    }

    /**
     * The ID is the position, so IDs shift when surveys are added or removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A recycled view already holds its ViewHolder as its tag. A new view is inflated, its
     * children are looked up, the static labels are filled once and the holder is stored. Every
     * call then binds the survey at this position.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewgroup)
    {
        ViewHolder holder;

        if (view != null)
        {
            holder = (ViewHolder) view.getTag();
        }
        else
        {
            // Inflated with no parent; the row is added to the list by the adapter view itself.
            view = inflater.inflate(R.layout.inbox_list_item, null);
            holder = new ViewHolder();

            holder.title = (TextView) view.findViewById(R.id.surveyTitle);
            holder.location = (TextView) view.findViewById(R.id.surveyLocation);
            holder.dueDate = (TextView) view.findViewById(R.id.surveyDueDate);
            holder.startDate = (TextView) view.findViewById(R.id.surveyStartDate);
            holder.profile = (TextView) view.findViewById(R.id.surveyProfile);
            holder.companyOffering = (TextView) view.findViewById(R.id.label_company_offering);
            holder.logo = (ImageView) view.findViewById(R.id.locationLogo);
            holder.logoSeparator = view.findViewById(R.id.locationLogoSep);
            holder.submitButton = (Button) view.findViewById(R.id.surveySubmit);
            holder.locationButton = ((ImageButton) view.findViewById(R.id.buttonLocation));
            holder.acceptButton = ((Button) view.findViewById(R.id.surveyAccept));
            holder.returnedToShopperText = ((TextView) view.findViewById(R.id.surveyReturnedToShopper));
            holder.returnedDetailsText = ((TextView) view.findViewById(R.id.surveyReturnedToShopperDetails));
            holder.returnedContainer = view.findViewById(R.id.returnedContainer);
            holder.certRequiredText = ((TextView) view.findViewById(R.id.surveyCertificationRequired));
            holder.certRequiredContainer = view.findViewById(R.id.surveyCertificationRequiredContainer);
            holder.customProperties = ((TextView) view.findViewById(R.id.customProperties));
            holder.card = view.findViewById(R.id.card);
            holder.acceptanceContainer = view.findViewById(R.id.acceptanceRequiredContainer);
            holder.acceptanceText = ((TextView) view.findViewById(R.id.acceptanceRequired));
            holder.openButton = ((Button) view.findViewById(R.id.surveyOpen));
            holder.createNewButton = ((Button) view.findViewById(R.id.surveyCreateNew));
            holder.createNewContainer = view.findViewById(R.id.createNewContainer);
            holder.createNewLabel = ((TextView) view.findViewById(R.id.labelSurveyCreateNew));
            holder.openReturnedButton = ((Button) view.findViewById(R.id.surveyOpenReturned));
            holder.completedContainer = view.findViewById(R.id.completedMessageContainer);
            holder.completedText = ((TextView) view.findViewById(R.id.completedMessage));

            holder.titleDivider = view.findViewById(R.id.surveyTitleDevider);
            holder.titleContainer = view.findViewById(R.id.surveyTitleContainer);
            holder.certOpenButton = ((Button) view.findViewById(R.id.buttonCertOpen));

            holder.ornamentBlue = view.findViewById(R.id.ornamentBLue);

            holder.moreButton = ((ImageButton) view.findViewById(R.id.inboxMore));
            holder.moreArea = view.findViewById(R.id.moreArea);

            holder.jobIdLabel = ((TextView) view.findViewById(R.id.labelJobId));
            holder.jobIdText = ((TextView) view.findViewById(R.id.jobId));
            holder.filesAttachedLabel = ((TextView) view.findViewById(R.id.labelFilesAttached));
            holder.filesAttachedText = ((TextView) view.findViewById(R.id.filesAttached));
            holder.compensationLabel = ((TextView) view.findViewById(R.id.labelCompensation));
            holder.compensationText = ((TextView) view.findViewById(R.id.compensation));
            holder.reimbursementLabel = ((TextView) view.findViewById(R.id.labelReimbursement));
            holder.reimbursementText = ((TextView) view.findViewById(R.id.reimbursement));
            holder.packageIdLabel = ((TextView) view.findViewById(R.id.labelPackageId));
            holder.packageIdText = ((TextView) view.findViewById(R.id.packageId));
            holder.declineButton = ((Button) view.findViewById(R.id.declineButton));
            holder.card = view.findViewById(R.id.card);
            holder.companyPhone = ((TextView) view.findViewById(R.id.companyPhone));
            holder.companyEmail = ((TextView) view.findViewById(R.id.companyEmail));

            // Labels are filled only for new rows, because recycled rows keep their label text.
            bindLabels(holder, view);

            // Storing the holder lets a later recycled call skip the lookups.
            view.setTag(holder);
        }
        bindSurvey(view, holder, (Survey) getItem(position));
        return view;
    }
}
