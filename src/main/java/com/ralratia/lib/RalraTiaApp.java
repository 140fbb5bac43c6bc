/*
 * Builds and owns the app's shared managers and the per-fragment presenter models, and hands them
 * out through getters. onCreate sets up file logging, analytics and the application state, then
 * creates the authentication manager and replays the current identity into initUserSpecific.
 * initUserSpecific is also the identity listener for later sign-ins and sign-outs. For a signed-up
 * user it builds a user-bound data store whose callback wires the address, payment, booking and
 * server-message managers, then fills the model map once per user id. Location and
 * vehicle-location managers are built on first request, and directions providers are rebuilt
 * whenever app settings change.
 */
package com.ralratia.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.ralratia.lib.async.ProblemReporter;
import com.ralratia.lib.async.ServerMessageManager;
import com.ralratia.lib.auth.AuthenticationManager;
import com.ralratia.lib.bookings.BookingManager;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.directions.DirectionsInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.location.LocationManagerInterface;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.data.DataManager;
import com.ralratia.lib.data.DataStore;
import com.ralratia.lib.fleets.FleetManager;
import com.ralratia.lib.jobdispatcher.JobDispatcher;
import com.ralratia.lib.location.AddressClient;
import com.ralratia.lib.location.AddressManager;
import com.ralratia.lib.location.Directions;
import com.ralratia.lib.location.DirectionsManager;
import com.ralratia.lib.location.DriveTime;
import com.ralratia.lib.location.LocationManager;
import com.ralratia.lib.payment.PaymentManager;
import com.ralratia.lib.provider.VehicleLocationManager;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.base.ModelMap;
import com.ralratia.lib.ui.base.PresenterModel;
import com.ralratia.lib.ui.creditcard.CreditCardListModel;
import com.ralratia.lib.ui.login.LoginModel;
import com.ralratia.lib.ui.mapfragment.MapFragment;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.picker.PickupTimeModel;
import com.ralratia.lib.ui.payment.BookingPaymentModel;
import com.ralratia.lib.ui.searchview.SearchViewModel;
import com.ralratia.lib.ui.stylekit.StyleKit;
import com.ralratia.lib.ui.summary.SummaryModel;
import com.ralratia.lib.util.ScreenshotUtil;
import com.smartmove.androidfilelogger.FileLogTree;
import com.smartmove.androidfilelogger.LogManagerInterface;
import com.smartmove.androidfilelogger.LoggerConfig;

import java.beans.PropertyChangeListener;
import java.io.File;

import timber.log.Timber;

public class RalraTiaApp extends MultiDexApplication {

    /**
     * Version code at or below which an earlier install counts as the old UI; upgrading from such
     * a version turns on the app-update message in onCreate.
     */
    private static final int OLD_UI_VERSION = 35;
    private AppStateInterface applicationState;
    private BookingManager bookingManager;
    private JobDispatcher jobDispatcher;
    private boolean mainActivityForeground = false;
    private AuthenticationManagerInterface authenticationManager;
    private LocationManagerInterface locationManager;
    private DirectionsInterface directionsManager;
    private AddressManager addressManager;
    private FleetManager fleetManager;
    private VehicleLocationManager vehicleLocationManager;
    private PaymentManager paymentManager;
    private DriveTime driveTime;
    /**
     * Models are keyed by fragment type name, several fragment types share one instance, and the
     * map remembers which user id its models were built for.
     */
    private ModelMap modelMap = new ModelMap();
    private ServerMessageManager serverMessageManager;
    private AddressClient addressClient;
    private DataManager dataManager;
    private ProblemReporter problemReporter;
    private LogManagerInterface logManager;
    private NotificationHandler notificationHandler;

    /**
     * Rebuilds the drive-time and directions providers on every app-settings change so they use
     * the current URLs, token and network layer; it is registered in initUserSpecific.
     */
    private PropertyChangeListener appSettingsChangedListener = event -> initDirectionsManager();

    /**
     * Sends every identity change from the authentication manager to initUserSpecific; onCreate
     * also calls it once directly for the user present at startup.
     */
    private AuthenticationManagerInterface.IdentityListener identityListener = this::initUserSpecific;

    /**
     * Static so analytics can be reached without the Application instance; these are assigned in
     * onCreate and are null before it runs.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded on older platform versions.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Timber.i("Creating application");
        logManager = new FileLogTree(getFilesDir(), false, new LoggerConfig());
        // Planting the file logger makes later Timber calls across the app also go to a file in
        // the app's files directory; the cast holds because the field was just given a
        // FileLogTree.
        Timber.plant((FileLogTree) logManager);

        Iconify
                .with(new MaterialModule())
                .with(new MaterialCommunityModule());

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(getString(R.string.google_analytics_id));
        tracker.enableAdvertisingIdCollection(true);
        tracker.setSessionTimeout(5L * 60L); // 5 minutes
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("App Opened")
                        .build());

        //Delete the cached zoom tables file once
        SharedPreferences sp = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
        // The "fixed" flag makes the ZoomTables.data deletion run only on a launch where the flag
        // is absent; after that the file is left alone even if it comes back.
        if (!sp.contains("fixed")) {
            File prefsDir = new File(getFilesDir(), "ZoomTables.data");
            if (prefsDir.exists()) {
                prefsDir.delete();
            }

            sp.edit().putBoolean("fixed", true).apply();
        }

        try {
            // The application state must exist before anything below, because every manager
            // receives it; if it cannot be built the error is rethrown unchecked and startup
            // stops.
            applicationState = new ApplicationState(this);
        } catch (AppStateException ex) {
            throw new RuntimeException(ex);
        }

        ScreenshotUtil.setContext(this);
        fleetManager = new FleetManager(applicationState, this);
        // This first reporter has no data store; initUserSpecific replaces it with one bound to
        // the signed-up user's data store.
        problemReporter = new ProblemReporter(this, applicationState, null, logManager);

        createAuthenticationManager();
        // The login model must be in the map before the identity replay so initUserSpecific can
        // find it and copy the user's details into it.
        populateLoginModelMap();
        // Replays the current identity so a user already signed in at startup gets the same setup
        // as one who signs in later.
        identityListener.userChanged(authenticationManager.getUser(), authenticationManager.isUserSignupCompleted());

        Integer lastExecutedVersionCode = applicationState.getLastExecutionVersionCode();
        Timber.i("lastExecutedVersionCode %s", lastExecutedVersionCode);
        // Runs on first launch or after a version change. The update message needs a known earlier
        // version at or below OLD_UI_VERSION: last 30, current 40 shows it; last 36 or no stored
        // code does not. Recording the current code makes the next launch skip this block.
        if (lastExecutedVersionCode == null || lastExecutedVersionCode != applicationState.getVersionCode()) {
            applicationState.setShowAppUpdateMessage(lastExecutedVersionCode != null
                    && lastExecutedVersionCode != applicationState.getVersionCode()
                    && lastExecutedVersionCode <= OLD_UI_VERSION);

            applicationState.updateLastExecutionVersionCode();
        }
    }

    /**
     * One LoginModel instance serves both the login and signup fragments, so details entered in
     * one show in the other; it is prefilled with the stored contact email.
     */
    private void populateLoginModelMap() {

        //Login/Signup Fragment
        LoginModel loginModel = new LoginModel();
        loginModel.setEmail(applicationState.getContactEmail());
        modelMap.put(RalraTiaFragment.FragmentType.LOGIN_FRAGMENT.toString(), loginModel);
        modelMap.put(RalraTiaFragment.FragmentType.SIGNUP_FRAGMENT.toString(), loginModel);

    }

    /**
     * Builds the per-user fragment models once per user id; a repeat call for the same id returns
     * early and keeps the existing models and listeners. bookingManager, addressManager and
     * paymentManager must already be set, which the data store callback does before calling this.
     */
    private void populateModelMap(String userID) {

        if (modelMap.isInitialisedFor(userID)) {
            return;
        }

        PickupTimeModel pickupTimeModel = new PickupTimeModel(problemReporter);
        //Calendar Fragment & Calendar View
        modelMap.put(RalraTiaFragment.FragmentType.CALENDAR_FRAGMENT.toString(), pickupTimeModel);
        pickupTimeModel.setBookingTimeZone(getString(R.string.param_timezone_booking));

        //Map Fragment
        MapViewModel mapViewModel = new MapViewModel(applicationState, bookingManager, authenticationManager,
                getResources().getInteger(R.integer.address_autocomplete_candidates_max_count), addressManager, pickupTimeModel,
                applicationState.getFleetAttributes());
        // The same map view model is also stored below for the beacon and link-booking fragments.
        modelMap.put(RalraTiaFragment.FragmentType.MAP_FRAGMENT.toString(), mapViewModel);

        //Search View
        final SearchViewModel searchViewModel = new SearchViewModel(addressManager, getResources().getInteger(R.integer.address_autocomplete_candidates_max_count), true);

        // Keeps the search model in step with the map model by pushing each "map_parameters" or
        // "fleet_id" change into it; the search model is stored only under the favourites key.
        mapViewModel.addListener("map_parameters", event -> searchViewModel.setMapParameters((MapParameters) event.getNewValue()));
        mapViewModel.addListener("fleet_id", event -> searchViewModel.setFleetId((Integer) event.getNewValue()));

        //Map Favourites
        modelMap.put(RalraTiaFragment.FragmentType.FAVOURITES_FRAGMENT.toString(), searchViewModel);

        //Card Fragment
        CreditCardListModel creditCardListModel = new CreditCardListModel();
        // The card list model is registered with the payment manager for its updates; each rebuild
        // of the models registers a new one.
        paymentManager.addUpdateListener(creditCardListModel);
        modelMap.put(RalraTiaFragment.FragmentType.CARD_FRAGMENT.toString(), creditCardListModel);

        //Payment Auth Fragment
        BookingPaymentModel bookingPaymentModel = new BookingPaymentModel();
        modelMap.put(RalraTiaFragment.FragmentType.PAYMENT_AUTH_FRAGMENT.toString(), bookingPaymentModel);

        //Beacon Fragment
        modelMap.put(RalraTiaFragment.FragmentType.BEACON_FRAGMENT.toString(), mapViewModel);

        //Summary Fragment
        modelMap.put(RalraTiaFragment.FragmentType.TRIP_SUMMARY_FRAGMENT.toString(), new SummaryModel());

        //LinkBookingFragment
        modelMap.put(RalraTiaFragment.FragmentType.LINK_BOOKING_FRAGMENT.toString(), mapViewModel);

        // Records the user id that the early-return check at the top and the data store callback
        // both test.
        modelMap.setInitialised(userID);
    }

    public DataStoreInterface getDatastore() {
        // Usable only after initUserSpecific has set up a signed-up user, since dataManager is
        // null until then.
        return dataManager.getDataStore();
    }

    public BookingManagerInterface getBookingManager() {
        return bookingManager;
    }

    public AddressManager getAddressManager() {
        return addressManager;
    }

    public AuthenticationManagerInterface getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Creates the location manager on first use
     *
     * @return a ready-to-use location manager
     */
    public LocationManagerInterface getLocationManager(Activity activity) {
        // Built lazily because the fused location client needs an activity; later calls return the
        // first instance whatever activity they pass.
        if (locationManager == null) {
            FusedLocationProviderClient fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(activity);
            locationManager = new LocationManager(fusedLocationProviderClient, activity, applicationState);
        }
        return locationManager;
    }

    public VehicleLocationManager getVehicleLocationManager() {
        // Created on first request, and its app-settings listener is registered with the
        // application state only then, once.
        if (vehicleLocationManager == null) {
            vehicleLocationManager = new VehicleLocationManager(applicationState);
            applicationState.addAppSettingsChangeListener(vehicleLocationManager.getAppSettingsChangeListener());
        }
        return vehicleLocationManager;
    }

    public DirectionsInterface getDirectionsManager() {
        return directionsManager;
    }

    /**
     * A manager set here is replaced the next time initDirectionsManager runs, on sign-in or on
     * any app-settings change.
     */
    public void setDirectionsManager(DirectionsInterface directionsManager) {
        this.directionsManager = directionsManager;
    }

    public AppStateInterface getApplicationState() {
        return applicationState;
    }

    public AddressClient getAddressClient() {
        return addressClient;
    }

    public FleetManagerInterface getFleetManager() {
        return fleetManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    public ServerMessageManager getServerMessageManager() {
        return serverMessageManager;
    }

    public boolean isMainActivityForeground() {
        return mainActivityForeground;
    }

    public void setMainActivityForeground(boolean mainActivityForeground) {
        this.mainActivityForeground = mainActivityForeground;
    }

    public void createAuthenticationManager() {
        // Each call makes a fresh authentication manager and registers the identity listener on
        // it, so identity changes come from the newest manager.
        authenticationManager = new AuthenticationManager(problemReporter);
        authenticationManager.addIdentityListener(identityListener);
    }

    /**
     * With signup completed, contact details go into the app state and login model, and a data
     * store is built for the user. Its callback reads dataManager, which is assigned just below.
     * An incomplete signup with a null user clears name and phone and resets the model map's user
     * so the next sign-in rebuilds the models. An incomplete signup for a non-null user changes
     * nothing.
     */
    public void initUserSpecific(User user, boolean isUserSignupCompleted) {
        if (isUserSignupCompleted) {
            final String userID = user.getUid();
            String contactEmail = user.getEmail();
            applicationState.setContactName(user.getDisplayName());
            applicationState.setContactEmail(user.getEmail());
            applicationState.setContactPhone(user.getPhoneNumber());
            LoginModel loginModel = (LoginModel) getModel(RalraTiaFragment.FragmentType.LOGIN_FRAGMENT.toString());
            if (loginModel != null) {
                loginModel.setEmail(user.getEmail());
                loginModel.setName(user.getDisplayName());
                loginModel.setPhoneNumber(user.getPhoneNumber());
            }

            DataStoreInterface dataStore = new DataStore(this, applicationState, userID, contactEmail, () -> {
                applicationState.setUserId(user.getUid());

                // The existing address manager is kept and re-pointed for the user whose models
                // (which hold it) are kept; otherwise a new one replaces it.
                if (addressManager != null && modelMap.isInitialisedFor(userID)) {
                    addressManager.setDataStore(dataManager.getDataStore());
                } else {
                    addressManager = new AddressManager(dataManager.getDataStore());
                }

                // One payment manager is kept across users and only pointed at the current user's
                // data store.
                if (paymentManager == null) {
                    paymentManager = new PaymentManager(applicationState, dataManager.getDataStore());
                } else {
                    paymentManager.setDatastore(dataManager.getDataStore());
                }
                // The kept models hold the existing booking manager, so it is rebuilt only when the
                // models are rebuilt too.
                if (bookingManager == null || !modelMap.isInitialisedFor(userID)) {
                    createBookingManager();
                    // The new booking manager listens for cards added through the payment manager.
                    // The server message manager and notification handler are then built around
                    // it, and the server message manager receives server connection events.
                    paymentManager.addCardAddedListener(bookingManager);
                    serverMessageManager = new ServerMessageManager(applicationState, bookingManager, problemReporter);
                    paymentManager.setMessageManager(serverMessageManager);
                    notificationHandler = new NotificationHandler(serverMessageManager);

                    applicationState.addServerConnectionListener(serverMessageManager);
                }
                // Runs last so the models get the managers just set; it does nothing when the
                // models were already built for this user.
                populateModelMap(userID);

            });

            // Replaces the startup reporter with one bound to this user's data store; the data
            // manager and any booking manager built later get this one.
            problemReporter = new ProblemReporter(this, applicationState, dataStore, logManager);
            dataManager = new DataManager(this, applicationState, dataStore, problemReporter);
            // Existing data is migrated only for users who have an email.
            if (contactEmail != null) {
                dataStore.migrate(this);
            }
            LatLng centerCoord = null;
            // Branded apps centre address lookups on the map's default bounds; otherwise the
            // centre is null.
            if (applicationState.isBrandedApp()) {
                centerCoord = MapFragment.getDefaultBoundCentre(this);
            }

            addressClient = new AddressClient(this, applicationState, centerCoord, problemReporter);
            // Removing before adding lets this run on every sign-in without registering the
            // listener on top of an earlier registration.
            applicationState.removeAppSettingsChangeListener(appSettingsChangedListener);
            applicationState.addAppSettingsChangeListener(appSettingsChangedListener);
            // The directions manager is first built here, so it is null until a signed-up user has
            // been set up.
            initDirectionsManager();

            // StyleKit colours are static fields, reset from resources on each sign-in.
            configureStyleKit();
        } else {
            // user has signed out
            if (user == null) {
                applicationState.setContactName(null);
                applicationState.setContactPhone(null);
                if (modelMap != null) {
                    modelMap.setInitialised(null);
                }
            }
        }
    }

    /**
     * Reads the URLs, token and network layer from the current app state on each call, and
     * replaces any directions manager set through setDirectionsManager.
     */
    private void initDirectionsManager() {
        driveTime = new DriveTime(
                applicationState.getDistanceMatrixUrl(),
                applicationState.getServerRequestToken(),
                applicationState.getNetworkLayer());
        Directions directionsProvider = new Directions(
                applicationState.getDirectionsUrl(),
                applicationState.getServerRequestToken(),
                applicationState.getNetworkLayer());
        directionsManager = new DirectionsManager(driveTime, directionsProvider);
    }

    private void createBookingManager() {
        // Each booking manager rebuild gets a new dispatcher. The future booking limit is
        // converted from minutes to milliseconds: 30 minutes gives 1000*60*30 = 1,800,000.
        jobDispatcher = new JobDispatcher(this);
        bookingManager = new BookingManager(applicationState, problemReporter, dataManager.getDataStore(),
                jobDispatcher, paymentManager, authenticationManager, 1000 * 60 * getResources().getInteger(R.integer.future_booking_limit_minutes));
    }


    public PresenterModel getModel(String key) {
        // Until a signed-up user is set up, only the login and signup keys have been filled.
        return modelMap.get(key);
    }

    public static Tracker getTracker() {
        return RalraTiaApp.tracker;
    }

    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    public JobDispatcher getJobDispatcher() {
        return jobDispatcher;
    }

    public ProblemReporter getProblemReporter() {
        return problemReporter;
    }

    public LogManagerInterface getLogManager() {
        return logManager;
    }

    public DriveTime getDriveTime() {
        return driveTime;
    }

    private void configureStyleKit() {
        StyleKit.buttonColor = getRgbColor(R.color.color_dark_button_pressed);
        StyleKit.mainFillColor = getRgbColor(R.color.colorVehicle);
        StyleKit.mainStrokeColor = getRgbColor(R.color.colorAccent);
        StyleKit.supplementaryFillColor = getRgbColor(R.color.colorAccentVehicle);
        StyleKit.colorOnButton = getRgbColor(R.color.color_on_stylekit_button);
    }

    /**
     * Resolves the colour resource for this context through ContextCompat, then splits it into
     * alpha, red, green and blue channels.
     */
    private int getRgbColor(int resId) {
        int uncheckedColour = ContextCompat.getColor(this, resId);
        int red = Color.red(uncheckedColour);
        int green = Color.green(uncheckedColour);
        int blue = Color.blue(uncheckedColour);
        int alpha = Color.alpha(uncheckedColour);
        //Rebuild the colour from its separate components
        return Color.argb(alpha, red, green, blue);
    }
}
