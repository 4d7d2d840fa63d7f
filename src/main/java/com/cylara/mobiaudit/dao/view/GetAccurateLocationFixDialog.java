/*
 * Keeps a non-cancelable dialog open until a location fix meets a required accuracy or a countdown
 * runs out. onResume sets a high-accuracy request on the application's geoBroker and registers a
 * listener; each non-null update becomes bestLocation, refreshes the shown accuracy and closes the
 * dialog once accuracy is at or below the threshold. The countdown started in onActivityCreated
 * closes it otherwise. closeDialog cancels the timer, unregisters the listener and, when the
 * activity implements LocationFixDialogClosedListenner, reports whether the requirement was met
 * along with the last location. Accuracy and timeout are saved in the instance state bundle and
 * read back in onCreateDialog.
 */
package com.cylara.mobiaudit.dao.view;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GetAccurateLocationFixDialog extends DialogFragment  {

	private CountDownTimer countDown;
	/**
	 * Required accuracy in the units of Location.getAccuracy; a fix passes when its value is at or
	 * below this.
	 */
	float accuracy;
	/**
	 * Wait in seconds; multiplied by 1000 for both the timer and the message text.
	 */
	int timeoutSeonds;
	/**
	 * Only minutes and seconds appear, e.g. 90 seconds shows "01:30", so it suits durations under
	 * an hour.
	 */
	SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss",
			Locale.getDefault());
	private TextView timeRemainingTextView;
	/**
	 * Set in onViewCreated; bestLocationChanged and onActivityCreated read views from it.
	 */
	private View view;
	private LocationSource.OnLocationChangedListener geoListener;
	/**
	 * Holds the most recent non-null update, whatever its accuracy.
	 */
	private Location bestLocation;

    private void bestLocationChanged() {

    	
		String sCurrentAccuracyMessage = "";
		if ( this.bestLocation!=null )
		{
			// "%6.0f" rounds to a whole number padded to six characters, e.g. 12.4 becomes "
			// 12"; before any fix "--" is shown instead.
			sCurrentAccuracyMessage = getMyString("ma_message_current_accuracy").replace("%accuracy%", String.format("%6.0f",bestLocation.getAccuracy()) );
		} else
		{
			sCurrentAccuracyMessage = getMyString("ma_message_current_accuracy").replace("%accuracy%", "--");			
		}
		
		
		TextView vCurrentAccuracy = (TextView)view.findViewById(R.id.currentAccuracy);
		vCurrentAccuracy.setText( sCurrentAccuracyMessage);

	}

    
	private void closeDialog() {
		// Cancelling first keeps onFinish from running closeDialog a second time after an
		// accuracy-triggered close.
		if(countDown != null) countDown.cancel();
		boolean accuracyOK = (bestLocation != null && bestLocation.getAccuracy() <= this.accuracy);
		
		FragmentActivity activity = getActivity();
		// With no activity there is no application or listener to reach, so nothing further is
		// done.
		if ( activity == null ) return;
		
		
		MobiAuditApplication app = (MobiAuditApplication) activity.getApplication();
		// Clearing the listener stops later updates from reaching locationUpdate after the dialog
		// is gone.
		app.geoBroker.setChangeListenerLocationFixDialog(null);
		
		if(getActivity() instanceof LocationFixDialogClosedListenner) ((LocationFixDialogClosedListenner)getActivity()).locationFixDialogClosed(accuracyOK, this.bestLocation);
		// Allows closing from timer or location callbacks even after the activity has saved its
		// state.
		dismissAllowingStateLoss();
	}
	
	private String getMyString(String key) {
		return com.cylara.mobiaudit.model.i18n.LocalizationManager.getInstance().getString(key);
		
	}
	
	/**
	 * Serialises updates from the broker listener and the direct call in startTrackingLocation.
	 */
	private synchronized void locationUpdate(Location loc) {
		if(loc == null) return;

			
		this.bestLocation = loc;
		bestLocationChanged();
		

		// For example, with 10 required a fix of 8.5 closes the dialog, while 12 keeps it waiting.
		if(this.bestLocation.getAccuracy() <= accuracy) {
			closeDialog();
		}
	}

	/**
	 * The int accuracy is widened to float; no Bundle arguments are set, so onSaveInstanceState
	 * carries both values.
	 */
	public static GetAccurateLocationFixDialog newInstance(int accuracy, int timeoutSeonds) {
		GetAccurateLocationFixDialog dialog = new GetAccurateLocationFixDialog();
		dialog.accuracy = accuracy;
		dialog.timeoutSeonds = timeoutSeonds;
		return dialog;
	}

	/**
	 * The timeout is shown as mm:ss, e.g. 120 seconds replaces "%timeout%" with "02:00".
	 */
	private void setupLayoutStrings(View view) {
		((TextView) view.findViewById(R.id.title))
				.setText(getMyString("ma_title_location_fix_dialog"));
		
		((TextView) view.findViewById(R.id.timeRemainingLabel))
		.setText(getMyString("ma_message_time_remaining"));
		
		
		((TextView) view.findViewById(R.id.message))
		.setText(
				getMyString("ma_message_location_fix_dialog")
						.replace(
								"%timeout%",
								timeFormatter
										.format(new Date(
												timeoutSeonds * 1000)))
										 );
	}

	private void startTrackingLocation() {
		MobiAuditApplication app = ((MobiAuditApplication) getActivity().getApplication());
		// initialize the LocationRequest object
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(1000); // milliseconds
		mLocationRequest.setFastestInterval(500); // the fastest rate in milliseconds at which your app can handle location updates
		mLocationRequest.setSmallestDisplacement(0.0f);// meters

		// The request is handed over before start so the broker runs with these settings.
		app.geoBroker.setLocationRequest(mLocationRequest);

		geoListener = new LocationSource.OnLocationChangedListener() {
			
			@Override
			public void onLocationChanged(Location loc) {
				locationUpdate(loc);
			}
			
		};
		
		app.geoBroker.setChangeListenerLocationFixDialog(geoListener);	
		app.geoBroker.setInSurvey(true);
		app.geoBroker.start();
		// A cached fix that already meets the threshold closes the dialog at once; a null latest
		// location is ignored by locationUpdate.
		locationUpdate(app.geoBroker.getLatestLocation());
	}
	
	
	public GetAccurateLocationFixDialog() {
		super();
		// the formatter shows durations, so no local time zone offset may be applied
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getTimeoutSeonds() {
		return timeoutSeonds;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onViewCreated runs before onActivityCreated, so the view field is set by now.
		this.timeRemainingTextView = (TextView) this.view.findViewById(R.id.timeRemaining);
		

		

		// Shows "--" or the accuracy of a fix already received before the timer starts.
		bestLocationChanged();
		
		// Ticks each second; with 60 seconds the display counts down from about " 01:00" and
		// onFinish closes the dialog.
		countDown = new CountDownTimer(this.timeoutSeonds * 1000, 1000) {
		    public void onTick(long millisUntilFinished) {
		        timeRemainingTextView.setText(" " + timeFormatter.format(new Date(millisUntilFinished)));
		    }
		    public void onFinish() {
		        closeDialog();
		    }
		};
		countDown.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		MobiAuditApplication.getInstance().refreshLocale();
		// A dialog the system recreates comes through the no-argument constructor: the saved
		// accuracy and timeout are taken back.
		if (savedInstanceState != null) {
			accuracy = savedInstanceState.getFloat("accuracy");
			timeoutSeonds = savedInstanceState.getInt("timeoutSeonds");
		}
		Dialog dialog ;
		
		dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle );
		View dialogsTitleView = dialog.findViewById(R.id.title);
		// The title view is hidden only if the dialog style provides one.
		if(dialogsTitleView != null) dialogsTitleView.setVisibility(View.GONE);
		
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Back presses and outside taps cannot dismiss the dialog; only closeDialog ends it.
		setCancelable(false);
		View view = inflater.inflate(R.layout.location_fix_dialog, container, false);

		
		int maxWidth = this.getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_width);
		int maxHeight = this.getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_height);

		int width = getActivity().getWindow().getDecorView()
				.getWidth();
		int height = getActivity().getWindow().getDecorView()
				.getHeight();

		// The width is 85 percent of the window, then capped at the maximum, e.g. a 1000 pixel
		// window gives 850 unless the cap is smaller.
		width = (int) (width * 0.85);
		height = (int) (height * 0.85);

		width = (width > maxWidth) ? maxWidth : width;
		
		
		View root = view.findViewById(R.id.root);
  		// Width is fixed and height wraps the content.
  		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT );
  		root.setLayoutParams(lp);

  		
  		setupLayoutStrings(view);
		
		((TextView) view.findViewById(R.id.requiredAccuracy))
		.setText(getMyString("ma_message_required_accuracy").replace("%accuracy%",String.format("%6.0f",this.accuracy)));
				
		
		

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateDialog when the system recreates the dialog.
		outState.putFloat("accuracy", accuracy);
		outState.putInt("timeoutSeonds", timeoutSeonds);
	}

	@Override
	public void onPause() {
		super.onPause();
				
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		
		
		// Tracking is set up again on every resume, which also re-registers the listener and feeds
		// in the latest location.
		startTrackingLocation();
		
		
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.view = view;
	
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setTimeoutSeonds(int timeoutSeonds) {
		this.timeoutSeonds = timeoutSeonds;
	}
	/**
	 * Implemented by the hosting activity to receive the outcome from closeDialog.
	 */
	public interface LocationFixDialogClosedListenner {
		void locationFixDialogClosed(boolean accuracyOK, Location location);
	}

}
