/*
 * Base class for app screens that binds each fragment to a presenter model and drives the host
 * activity's chrome from the fragment's type. In onCreate the model is fetched from the host
 * activity by FragmentType. If it is still unset, onStart and onResume retry through the
 * application using the type's numeric tag, and onDestroy unbinds and clears it. On each resume,
 * updateParentViews sets toolbar, search overlay, nav drawer and keyboard mode for the subclass's
 * type, then registered LifecycleListeners are notified and a screen view is sent to the analytics
 * tracker. Navigation, toast and keyboard calls are forwarded to the host when it implements
 * ActivityInterface.
 */
package com.ralratia.lib.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.location.AddressClient;
import com.ralratia.lib.ui.base.PresenterModel;
import com.ralratia.lib.ui.login.LoginActivityListener;
import com.ralratia.lib.ui.mapfragment.SearchOverlay;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Subclasses supply getFragmentType and getTitle; T is the presenter model type, and whatever the
 * host or application returns is cast to it unchecked.
 */
public abstract class RalraTiaFragment<T extends PresenterModel> extends Fragment implements FragmentInterface {

	/**
	 * Host activity as ActivityInterface, or null when it does not implement it; the forwarding
	 * methods that check for null then do nothing.
	 */
	private ActivityInterface listener;
	/**
	 * Notified in registration order on pause, resume and destroy; being a plain list, the same
	 * listener can be added twice and is then called twice.
	 */
	private List<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
	private AppCompatActivity activity;
	private T model;

	/**
	 * Each constant carries a fixed integer; toString returns that integer as text, which serves
	 * both as the fragment's tag and as the key for the application-level model lookup.
	 */
	public enum FragmentType {
		NONE(0),
		LOGIN_FRAGMENT(1),
		SIGNUP_FRAGMENT(2),
		MAP_FRAGMENT(3),
		PICKUP_CONFIRMATION_FRAGMENT(4),
		TRIP_SUMMARY_FRAGMENT(5),
		PAYMENT_FRAGMENT(6),
		RATINGS_FRAGMENT(7),
		PREFERENCES_FRAGMENT(8),
		BEACON_FRAGMENT(9),
		USER_DETAILS_FRAGMENT(10),
		CONFIGURATION_FRAGMENT(11),
		FAVOURITES_FRAGMENT(12),
		HISTORY_FRAGMENT(13),
		CARD_FRAGMENT(14),
		PAYMENT_AUTH_FRAGMENT(15),
		CALENDAR_FRAGMENT(16),
		FUTURE_BOOKINGS_FRAGMENT(17),
		ABOUT_FRAGMENT(18),
		FEEDBACK_FRAGMENT(19),
		LINK_BOOKING_FRAGMENT(20);
		
		private int value;
		
		FragmentType(int value) {
			this.value = value;
		}
		
		/**
		 * Linear search over values(); an integer with no matching constant, such as 21, returns
		 * null.
		 */
		static FragmentType fromValue(int value) {
			for (FragmentType fragmentType : FragmentType.values()) {
				if (fragmentType.value == value) {
					return fragmentType;
				}
			}
			return null;
		}
		
		int getValue() {
			return this.value;
		}
		
		public String toString() {
			return Integer.toString(this.value);
		}
	}

	/**
	 * For MAP_FRAGMENT this yields "3", not the constant name.
	 */
	public String getTagString() {
		return getFragmentType().toString();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (AppCompatActivity) getActivity();
		if (activity instanceof ActivityInterface) {
			listener = (ActivityInterface) activity;
		} else {
			listener = null;
		}

		// First attempt to get the model, asking the host activity by FragmentType; a model
		// injected before onCreate is kept as is.
		if (getModel() == null) {
			if (activity != null) {
				injectModel((T) getModel(activity));
			}
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {
		// Fallback for when the host could not supply a model during onCreate.
		checkModel();
		super.onStart();
	}

	protected void checkModel() {
		if (getModel() == null) {
			// Looks the model up in the application by the type's numeric tag, e.g. "3" for
			// MAP_FRAGMENT.
			injectModel((T) getRalraTiaApplication().getModel(getFragmentType().toString()));
		}
	}
	
	/**
	 * Hosts implementing either ActivityInterface or LoginActivityListener can supply models; any
	 * other host yields null.
	 */
	private PresenterModel getModel(AppCompatActivity context) {
		if (context instanceof ActivityInterface) {
			return ((ActivityInterface) context).getModel(getFragmentType());
		} else if (context instanceof LoginActivityListener) {
			return ((LoginActivityListener) context).getModel(getFragmentType());
		}
		return null;
	}

	@Override
	public PresenterModel getModel(String fragmentTag) {
		return getModel(activity);
	}

	@Override
	public void onPause() {
		super.onPause();

		for (LifecycleListener listener : lifecycleListeners) {
			listener.onPause();
		}
	}

	/**
	 * Starts from resize soft-input mode with scanned card details to be cleared, and each case
	 * adjusts the chrome. Only CARD_FRAGMENT keeps scanned card data, so resuming any other screen
	 * clears it. Example: MAP_FRAGMENT switches to pan mode, shows the search overlay animated and
	 * uses a translucent toolbar.
	 */
	protected void updateParentViews() {
		// Clearing is attempted only when a payment manager exists.
		boolean clearPaymentScan = getPaymentManager() != null;
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

		switch (getFragmentType()) {

			case MAP_FRAGMENT:
				mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

				setPickupDestinationViewVisible(true, true);
				setDisplayShowTitleEnabled(false);
				showArrowNavigation(false);
				lockNavDrawer(false);
				showToolbar(true);
				setToolbarTranslucent();
				break;

			case LOGIN_FRAGMENT:
				setToolbarOpaque();
				setDisplayShowTitleEnabled(true);
				showArrowNavigation(true);
				setPickupDestinationViewVisible(false, false);
				break;

			case CONFIGURATION_FRAGMENT:
				showToolbar(false);
				setPickupDestinationViewVisible(false, false);
				lockNavDrawer(true);
				break;

			case CARD_FRAGMENT:
				clearPaymentScan = false;
				// Intentional fall through.
			default:
				setPickupDestinationViewVisible(false, false);
				setToolbarOpaque();
				setDisplayShowTitleEnabled(true);
				showArrowNavigation(true);
				lockNavDrawer(true);
		}

		// Applied after the switch so that the single mode variable reflects whichever case ran.
		getActivity().getWindow().setSoftInputMode(mode);

		if (clearPaymentScan) {
			getPaymentManager().clearScannedCardDetails();
		}

		// Lets the host highlight the menu entry that matches this fragment.
		if (listener != null) {
			listener.highlightMenuItemForFragment(this);
		}
	}

	protected void logout() {
		((RalraTiaActivity)getActivity()).logout();
	}

	/**
	 * Returns null outside RalraTiaActivity, which setPickupDestinationViewVisible treats as
	 * nothing to show or hide.
	 */
	protected final SearchOverlay getSearchOverlay() {
		if (!(getActivity() instanceof RalraTiaActivity)) {
			return null;
		}
		return ((RalraTiaActivity)getActivity()).getSearchOverlay();
	}

	public final RalraTiaApp getRalraTiaApplication() {
		return ((RalraTiaApp)getActivity().getApplication());
	}

	public final BookingManagerInterface getBookingManager() {
		return getRalraTiaApplication().getBookingManager();
	}

	public final AuthenticationManagerInterface getAuthenticationManager() {
		return getRalraTiaApplication().getAuthenticationManager();
	}

	public FleetManagerInterface getFleetManager() {
		return getRalraTiaApplication().getFleetManager();
	}

	public AppStateInterface getAppState() {
		return getRalraTiaApplication().getApplicationState();
	}

	public AddressClient getAddressClient() {
		return getRalraTiaApplication().getAddressClient();
	}

	public AddressManagerInterface getAddressManager() {
		return getRalraTiaApplication().getAddressManager();
	}

	public PaymentManagerInterface getPaymentManager() {
		return getRalraTiaApplication().getPaymentManager();
	}

	public ProblemReportInterface getProblemReporter() {
		return getRalraTiaApplication().getProblemReporter();
	}

	public final void setPickupDestinationViewVisible(boolean visible, boolean animate) {
		// This isAdded guard, like those in the toolbar and title methods, skips the work while
		// the fragment is not attached to an activity.
		if (!isAdded()) {
			return;
		}

		SearchOverlay overlay = getSearchOverlay();
		if (overlay == null) {
			return;
		}
		overlay.animateVisibility(visible, animate);
	}

	public final void setToolbarTranslucent() {
		if (!isAdded()) {
			return;
		}

		showToolbar(true);
		activity.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_toolbar_translucent));
	}

	public final void setToolbarOpaque() {
		if (!isAdded()) {
			return;
		}

		showToolbar(true);
		activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
	}

	public final void setDisplayShowTitleEnabled(boolean value) {
		if (!isAdded()) {
			return;
		}

		activity.getSupportActionBar().setDisplayShowTitleEnabled(value);
		// Re-applies the subclass title each time title display is toggled.
		activity.setTitle(getTitle());
	}

	public void resetTitle() {
		if (!isAdded()) {
			return;
		}

		activity.setTitle(getTitle());
	}

	public void setTitle(String title) {
		if (!isAdded()) {
			return;
		}

		activity.setTitle(title);
	}

	public final void showArrowNavigation(boolean value) {
		if (listener != null) {
			listener.setArrowNavigation(value);
		} 
	}

	abstract public FragmentType getFragmentType();
	abstract public String getTitle();

	public final void showToolbar(boolean show) {
		if (!isAdded()) {
			return;
		}

		if (show) {
			activity.getSupportActionBar().show();
		} else {
			activity.getSupportActionBar().hide();
		}
	}

	protected final void lockNavDrawer(boolean value) {
		if (listener != null) {
			listener.lockNavDrawer(value);
		} 
	}

	public final void pushFragment(RalraTiaFragment fragment) {
		if (listener != null) {
			listener.pushFragment(fragment);
		} 
	}
	
	public void updateCurrentFragment(FragmentType fragmentType) {
		if (listener != null) {
			listener.updateCurrentFragment(fragmentType);
		}
	}

	public final void popFragment() {
		if (listener != null) {
			listener.popFragment();
		} 
	}

	public final void pushDialogFragment(DialogFragment dialog, String tag) {
		listener.pushDialogFragment(dialog, tag);
	}

	/**
	 * Order matters here: the model is checked first, then chrome is updated, lifecycle listeners
	 * run, the host is told this fragment is active, and analytics is sent last.
	 */
	public void onResume() {
		checkModel();
		super.onResume();
		updateParentViews();

		for (LifecycleListener listener : lifecycleListeners) {
			listener.onResume();
		}

		if (listener != null) {
			listener.setActiveFragment(this);
		}

		// The reported screen name is the title, or the enum constant name such as MAP_FRAGMENT
		// when the title is null.
		String pageName;
		if (getTitle() != null) {
			pageName = getTitle();
		} else {
			pageName = getFragmentType().name();
		}

		RalraTiaApp.getTracker().setScreenName(pageName);
		RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		Timber.i("Page: %s", pageName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		for (LifecycleListener listener : lifecycleListeners) {
			listener.onDestroy();
		}

		// Unbinds the model and drops the reference, so getModel returns null and a later onCreate
		// or checkModel looks it up again.
		if (getModel() != null) {
			getModel().unbind();
			injectModel(null);
		}
	}
	
	protected void makeToast(String message, int length) {
		listener.makeToast(message, length);
	}

	/**
	 * Default declines back handling; a subclass returns true to consume the press.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void hideKeyboard(View view) {
		if (listener != null) {
			listener.hideKeyboard(view);
		}
	}

	public void showKeyboard(View view) {
		if (listener != null) {
			listener.showKeyboard(view);
		}
	}

	public void addLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.add(listener);
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	protected boolean canHandleRate() {
		Uri uri = Uri.parse("market://details?id=" + getContext().getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		if (getContext().getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
			return true;
		}
		return false;
	}

	protected boolean rateApp() {
		// False when there is no ActivityInterface host; otherwise the host's result.
		return listener != null && listener.rateApp();
	}

	public void clearLifecycleListeners() {
		lifecycleListeners.clear();
	}

	public void launchIntent(Intent intent)	{
		listener.launchIntent(intent);
	}

	public void injectModel(T model) {
		this.model = model;
	}

	public T getModel() {
		return model;
	}

	/**
	 * Requires the fragment to be resumed as well as added, so a paused fragment reports false.
	 */
	@Override
	public boolean isAlive() {
		return isResumed() && isAdded();
	}
	
	@Override
	public void childResize() {}
}
