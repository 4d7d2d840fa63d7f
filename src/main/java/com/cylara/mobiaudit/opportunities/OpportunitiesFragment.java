/*
 * Shows the open opportunity rows held by OpportunitiesManager in a list, with one cell per row
 * showing title, location, distance, due date, pay and a round logo. The fragment registers itself
 * as the manager's listener between onResume and onPause, so logo loads that finish in that window
 * redraw the list. Tapping a cell opens its summary through the main activity. An "apply" action
 * starts ApplyActivity and keeps the row in pendingRow until the result comes back; the row is
 * then marked applied and the list is refreshed.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager.OpportunitiesListener;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.view.HtmlTagHandler;

import java.util.ArrayList;
import java.util.Date;

public class OpportunitiesFragment extends ListFragment implements OnClickListener, PositionedFragment, RefreshListener, OpportunitiesListener {

    /**
     * Row whose apply flow is in progress. Because it is static, it is shared by all instances of
     * this fragment and survives the fragment being recreated while ApplyActivity is open.
     */
    static public MailboxRow pendingRow;

    private Location currentLocation = null;

    private void showEmptyText(View v) {
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(localize("R.string.message_opportunity_list_empty"));
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    @Override
    public void onProfileChanged(Profile profile) {
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * The manager calls this on the UI thread after a logo task ends. Redrawing makes getView run
     * again, and this time getLocationLogoDrawable finds the file on disk instead of returning the
     * loading placeholder. Failed loads are ignored, so the placeholder stays.
     */
    @Override
    public void onImageLoaded(String key, Boolean success) {
        if (success) {
            getListView().invalidateViews();
        }
    }

    @Override
    public String getTitle() {
        return localize("R.string.title_open_opportunities");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same request code that onClick passes to startActivityForResult. Results with other
        // codes, missing data, or a missing or false success flag leave the list unchanged.
        if (requestCode == 34449) {
            if (data != null) {
                if (data.hasExtra("EXTRAKEY_SUCCESS")) {
                    MobiAudit mainActivity = (MobiAudit) getActivity();
                    if (data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
                        // pendingRow was set in onClick just before ApplyActivity was started; after
                        // a restart of the process it is null and there is no row to mark.
                        if (pendingRow != null) {
                            pendingRow.setApplyed(true);
                        }
                        ((OpportunitiesAdapter) getListAdapter()).notifyDataSetChanged();
                        Toast.makeText(mainActivity, localize("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The adapter sets both tags on the clicked view: keyAction picks the branch and keyItem
        // is the row it acts on. Any action other than these two does nothing.
        String action = (String) v.getTag(R.id.keyAction);
        MailboxRow row = (MailboxRow) v.getTag(R.id.keyItem);
        if ("summary".equals(action)) {
            MobiAudit mainActivity = (MobiAudit) getActivity();
            mainActivity.openMailboxRow(row);
        } else if ("apply".equals(action)) {
            // Stored before starting the activity so onActivityResult knows which row to mark,
            // since the result intent only carries a success flag.
            pendingRow = row;
            Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
            applyIntent.putExtra("EXTRAKEY_INSTANCE_ID", row.getSurveyInstanceId());
            applyIntent.putExtra("EXTRAKEY_PROFILE_ID", row.getProfileId());
            startActivityForResult(applyIntent, 34449);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobiAuditApplication.getInstance().startLocationUpdates();
        OpportunitiesManager manager = OpportunitiesManager.getInstance();

        ArrayList<MailboxRow> rows = manager.getRows();

        // The adapter keeps a reference to this exact list. rebuildRows and setRows on the manager
        // replace its field with another list, so the adapter keeps showing the list taken here
        // until the view is created again.
        setListAdapter(new OpportunitiesAdapter(rows, inflater, manager, this));
        View layout = inflater.inflate(R.layout.opportunities_list, container, false);

        showEmptyText(layout);

        currentLocation = MobiAuditApplication.getInstance().geoBroker.getLatestLocation();
        return layout;
    }

    @Override
    public void onPause() {
        // Detaching here stops image and profile callbacks from reaching the fragment while it is
        // paused; onResume attaches it again.
        OpportunitiesManager.getInstance().setListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        OpportunitiesManager manager = OpportunitiesManager.getInstance();
        manager.setListener(this);

        super.onResume();
    }

    @Override
    public int getPosition() {
        return 21;
    }


    /*
     * Adapter that shows opportunity rows and loads their location logos
     */
    class OpportunitiesAdapter extends BaseAdapter {

        ArrayList<MailboxRow> rows;
        LayoutInflater inflater;
        OpportunitiesManager manager;
        private Drawable loadingDrawable;
        OpportunitiesFragment fragment;

        public OpportunitiesAdapter(ArrayList<MailboxRow> rows,
                                    LayoutInflater inflater,
                                    OpportunitiesManager manager,
                                    OpportunitiesFragment fragment) {
            this.rows = rows;
            this.inflater = inflater;
            this.manager = manager;
            this.fragment = fragment;

            // Loaded once per adapter and shared by every cell whose logo is still being fetched.
            loadingDrawable = fragment.getResources().getDrawable(R.drawable.oo_loading);

        }

        private final HtmlTagHandler tagHandler = new HtmlTagHandler();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on each call. The cell itself is the click target and is
            // tagged "summary", so a tap anywhere on it opens the row.
            View cell = inflater.inflate(R.layout.opportunities_list_item, null);
            cell.setClickable(true);
            cell.setOnClickListener(fragment);

            MailboxRow row = rows.get(position);

            cell.setTag(R.id.keyAction, "summary");
            cell.setTag(R.id.keyItem, row);
            TextView title = (TextView) cell.findViewById(R.id.title);
            TextView surveyName = (TextView) cell.findViewById(R.id.surveyName);
            TextView location = (TextView) cell.findViewById(R.id.location);
            TextView distance = (TextView) cell.findViewById(R.id.distance);
            TextView dueDate = (TextView) cell.findViewById(R.id.duedate);
            TextView pay = (TextView) cell.findViewById(R.id.pay);
            TextView profile = (TextView) cell.findViewById(R.id.profile);
            ImageView image = (ImageView) cell.findViewById(R.id.locationLogo);

            boolean noImage = false;

            // set title
            String titleText = row.getTitle();
            // Missing or empty text hides the view with GONE so it takes no space. Title and
            // location name are parsed as HTML with the shared tag handler; the city is shown as
            // plain text.
            if (titleText == null || "".equals(titleText)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(Html.fromHtml(titleText, null, tagHandler));
            }

            // set surveyName
            String surveyNameText = row.getLocationName();
            if (surveyNameText == null || "".equals(surveyNameText)) {
                surveyName.setVisibility(View.GONE);
            } else {
                surveyName.setVisibility(View.VISIBLE);
                surveyName.setText(Html.fromHtml(surveyNameText, null, tagHandler));
            }

            // set location
            String locationText = row.getLocationCity();
            if (locationText == null || "".equals(locationText)) {
                location.setVisibility(View.GONE);
            } else {
                location.setVisibility(View.VISIBLE);
                location.setText(locationText);
            }

            // set distance
            Double distanceMi = row.getDistanceInMilesDouble();
            if (distanceMi == null) {
                distance.setVisibility(View.GONE);
            } else {
                distance.setVisibility(View.VISIBLE);

                String distanceUnits = row.getDistanceUnit();
                String miSuffix;
                // distanceMi is always in miles. For "km" rows it is converted, e.g. 10 mi times
                // 1.609344 gives 16.09 km. Any other unit keeps the mile value and the mile
                // suffix, and two decimals are shown.
                if ("km".equals(distanceUnits)) {
                    miSuffix = OpportunitiesFragment.this.localize("ma_km_short");
                } else {
                    miSuffix = OpportunitiesFragment.this.localize("ma_miles_short");
                }

                Double value = distanceMi;
                if ("km".equals(distanceUnits)) {
                    value = distanceMi * 1.609344;
                }
                distance.setText(OpportunitiesFragment.this.localize("R.string.oppos_distance") + " " + String.format("%1$.2f", value) + " " + miSuffix);
            }

            // set profile
            profile.setText(row.getProfile().getProfileStringInbox());

            // set due date
            Date locDueDate = DateFormatter.parseDate(row.getDueDateLocal());

            dueDate.setText(OpportunitiesFragment.this.localize("R.string.oppos_due_date") + " " + DateFormatter.formatDate(locDueDate));

            // set pay
            if (row.isShowAuditorPayRate()) {
                pay.setVisibility(View.VISIBLE);
                pay.setText(OpportunitiesFragment.this.localize("R.string.oppos_pay") + " " + row.getPayRate() + " " + row.getCurrency());
            } else {
                pay.setVisibility(View.GONE);
            }

            // set image
            if (row.getLocationLogo() != null && !row.getLocationLogo().trim().equals("")) {
                Drawable drawable = manager.getLocationLogoDrawable(row);
                if (drawable == null) {
                    drawable = loadingDrawable;
                    manager.loadLocationLogo(row);
                    noImage = true;
                }
                image.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.transparent_color));
                image.setImageDrawable(drawable);

                if (!noImage) {
                    double w = drawable.getIntrinsicWidth(); // this is the bitmap's real dimensions!
                    double h = drawable.getIntrinsicHeight();
                    double ratio = w / h;

                    // Logos with a ratio between 1:2 and 16:9 fill the frame and are cropped, e.g.
                    // 160x120 gives ratio 1.33 and CENTER_CROP. Wider or taller ones, such as
                    // 400x100 (ratio 4), are fitted whole with FIT_CENTER.
                    if (ratio > 0.5 && ratio < 16.0 / 9.0) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Log.d("", "RATIO: CC " + ratio);
                    } else {
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Log.d("", "RATIO: FC " + ratio);
                    }
                    // Returning here keeps the chosen scale type. Placeholder images fall through
                    // and are shown centered without scaling.
                    return cell;
                }

            } else {
                image.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
                image.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_new));
            }

            image.setScaleType(ImageView.ScaleType.CENTER);
            return cell;
        }
    }
}
