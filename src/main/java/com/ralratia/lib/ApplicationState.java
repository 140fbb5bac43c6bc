/*
 * Central app state: at construction it reads the package version, build resources and stored
 * preferences, then keeps endpoint paths that later become full request URLs. Each URL is the
 * http/https prefix, then a server host and rest path taken from the current RAppSettings, then an
 * endpoint path. RAppSettings, the vehicle attributes and the fleet list live only in memory, and
 * the getters that depend on them return null or empty results until setAppSettings,
 * setAvailableAttributes and setFleetList supply them. Small user and app values go through
 * private helpers that commit each change at once to one SharedPreferences file; contact name and
 * phone are also cached through Nullable. Settings, attribute and server availability changes are
 * broadcast through a PropertyChangeSupport keyed by property name.
 */
package com.ralratia.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralratia.lib.async.NetworkLayerAbstract;
import com.ralratia.lib.async.NetworkLayerOkHttp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.util.VehicleTypeUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds app configuration, endpoint URLs, server settings and values kept in the
 * "com.ralratia.booking.settings" preferences store. Listeners are notified through the
 * "appSettings", "vehicleAttributes" and "serverConnection" property names.
 */
public class ApplicationState implements AppStateInterface {

    /**
     * isBrandedApp compares the running package name with this value; any other package counts as
     * branded, which sends attribute and some address requests to the single fleet server.
     */
    private static final String RALRATIA_PACKAGE_NAME = "com.ralratia.booking";

    /**
     * Each string is the exact SharedPreferences key for its value, so changing one leaves any
     * previously stored value unreachable.
     */
    private static final String CARD_REMINDER_FLAG = "com.ralratia.booking.CARD_REMINDER_FLAG";
    private static final String FAVOURITE_REMINDER_FLAG = "com.ralratia.booking.FAVOURITE_REMINDER_FLAG";

    private static final String PERSIST_PROP_CONTACT_EMAIL = "com.ralratia.booking.CONTACT_EMAIL";
    private static final String PERSIST_PROP_DEBUG_UI = "com.ralratia.booking.DEBUG_UI";
    private static final String PERSIST_PROP_ENVIRONMENT = "com.ralratia.booking.ENVIRONMENT";
    private static final String PERSIST_PROP_PROBLEM_REPORT_URI = "com.ralratia.booking.PROBLEM_REPORT_URI";
    private static final String PERSIST_PROP_CONTACT_PHONE = "com.ralratia.booking.CONTACT_PHONE";
    private static final String PERSIST_PROP_CONTACT_NAME = "com.ralratia.booking.CONTACT_NAME";
    private static final String PERSIST_PROP_UID = "com.ralratia.booking.USER_ID";
    private static final String PERSIST_PROP_OFFERED_UPDATE_VERSION = "com.ralratia.booking.OFFERED_UPDATE_VERSION";
    private static final String PERSIST_PROP_FIREBASE_CLOUD_MESSAGING_TOKEN = "com.ralratia.booking.FIREBASE_CLOUD_MESSAGING_TOKEN";
    private static final String PERSIST_PROP_COMPLETED_BOOKING_TIME = "com.ralratia.booking.COMPLETED_BOOKING_TIME";
    private static final String PERSIST_PROP_COMPLETED_BOOKING_ID = "com.ralratia.booking.COMPLETED_BOOKING_ID";
    private static final String PERSIST_PROP_COMPLETED_BOOKING_STRING = "com.ralratia.booking.COMPLETED_BOOKING_STRING";
    private static final String PERSIST_PROP_COMPLETED_BOOKING_TIMEZONE_ID = "com.ralratia.booking.COMPLETED_BOOKING_TIMEZONE_ID";
    private static final String PERSIST_PROP_LAST_EXECUTION_VERSION_CODE = "com.ralratia.booking.LAST_EXECUTION_VERSION_CODE";
    private static final String ALLOW_FLEET_MESSAGE_FLAG = "com.ralratia.booking.ALLOW_FLEET_MESSAGE_FLAG";

    private static final String PERSIST_PROP_PREF_ATTRIBUTE_ID = "com.ralratia.booking.PREF_ATTRIBUTE_ID ";
    private static final String PERSIST_PROP_PREF_FLEET_ID = "com.ralratia.booking.PREF_FLEET_ID ";
    private static final String PERSIST_PROP_PREF_DRIVER_NOTE = "com.ralratia.booking.PREF_DRIVER_NOTE ";
    private static final String PERSIST_PROP_VEHICLE_LOCATION = "com.ralratia.booking.VEHICLE_LOCATION ";

    private static final String PERSIST_PROP_LOCATION_PERMISSION_REQUESTED = "com.ralratia.booking.LOCATION_PERMISSION_REQUESTED ";
    private static final String PERSIST_PROP_FEEDBACK_PROMPTED = "com.ralratia.booking.FEEDBACK_SENT ";
    private static final String PERSIST_PROP_APP_RATED = "com.ralratia.booking.APP_RATED ";
    private static final String PERSIST_PROP_CARD_REGISTER_PROMPTED = "com.ralratia.booking.CARD_REGISTER_PROMPTED ";
    /**
     * Name of the single private preferences file that every persistent getter and setter opens.
     */
    private static final String PERSIST_STORE_NAME = "com.ralratia.booking.settings";
    private final Application application;
    private final String versionName;
    private final int versionCode;
    /**
     * Memory caches for contact values; once a Nullable has been set, its value is returned, even
     * null, without reading the store again.
     */
    private final Nullable<String> contactName = new Nullable<>();
    private final Nullable<String> contactPhone = new Nullable<>();
    private final Nullable<String> contactEmail = new Nullable<>();
    /**
     * Dispatches change events by property name, so a listener added for one name receives only
     * that name's events.
     */
    private PropertyChangeSupport propertyChangeDelegate = new PropertyChangeSupport(this);
    /**
     * Scheme flag read by getHttpPrefix and by the static map and share URL builders; it stays
     * true until useHttps(false) is called.
     */
    private boolean useHttps = true;
    private String deviceId;
    private String bookingServletUrl;
    private String bookingCancelServletUrl;
    private String addressCompletionServletUrl;
    private String addressCompletionServletUrlV2;
    private String addressResolveSmartmoveServletUrl;
    private String addressResolveGoogleServletUrl;
    private String addressLookupServletUrl;
    private String addressLookupSmartMoveServletUrl;
    private String vehicleLocationServletUrl;
    private String servicableFleetsServletUrl;
    private String locationFleetsServletUrl;
    private String allFleetsServletUrl;
    private String attributeServletUrl;
    private String appSettingsRequestUrl;
    private String userSettingsRequestUrl;
    private String unreadMessagesUrl;
    private String cardRegisterEndpoint;
    private String paymentAuthEndpoint;
    private String messageAckUrl;
    private String ratingUrl;
    private String fleetLogoUrl;
    private String externalBookingStatusEndpoint;
    private String bookingDetailsEndpoint;
    private String bookingRouteUrl;
    private String bookingShareUrl;
    private String bookingLinkUrl;
    /**
     * Assigned in the constructor from the resource default or the stored override, and replaced
     * by setEnvironment.
     */
    private Environment environment = null;
    private String customDirectionsUrl;
    private String distanceUrl;
    private String staticMapUrl;
    private String serverRequestToken;
    /**
     * Both are set together by setAvailableAttributes and stay null until attributes are supplied.
     */
    private List<PAttribute> availableAttributeList = null;
    private Map<Integer, PAttribute> availableAttributeMap = null;
    /**
     * Attribute ids from the fleetAttributes resource array; getAvailableAttributes hides
     * attributes with these ids.
     */
    private int[] fleetAttributes;
    private boolean acceptCreditCards = false;
    /**
     * Held only in memory and null until setAppSettings is called; while it is null, each URL
     * builder that depends on it returns null.
     */
    private RAppSettings appSettings = null;
    private List<PFleet> fleetList;
    /**
     * In memory only, so it starts as false in every new instance.
     */
    private boolean showAppUpdateMessage = false;
    /**
     * Created once per instance and handed to every caller of getNetworkLayer.
     */
    private NetworkLayerOkHttp networkLayer;

    /**
     * Reads the version from the package manager, seeds the fleet messaging flag on first run,
     * picks the environment, resets the problem report URI and loads the endpoint paths. Throws
     * AppStateException when the package info cannot be found or a stored environment name is not
     * a valid Environment.
     */
    public ApplicationState(Application app) throws AppStateException {
        this.application = app;
        Resources res = app.getResources();
        // ANDROID_ID is read once here, and getDeviceId returns this cached value.
        deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are used.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AppStateException(e);
        }
        acceptCreditCards = res.getBoolean(R.bool.accept_credit_cards);

        // Seeds the flag from the customer_messages_enable resource only when nothing is stored,
        // so a stored 0 or 1 survives restarts.
        if (getPersistentInteger(ALLOW_FLEET_MESSAGE_FLAG) == null) {
            setAllowFleetMessagingFlag(res.getBoolean(R.bool.customer_messages_enable));
        }

        String environmentPropValue = getPersistentString(PERSIST_PROP_ENVIRONMENT);
        // The resource value is the default, and a stored name replaces it. setEnvironment removes
        // the stored name for PROD, so PROD falls back to this resource on the next start.
        environment = Environment.valueOf(res.getString(R.string.initial_environment));
        if (environmentPropValue != null) {
            // An unknown stored name makes Environment.valueOf throw, and the constructor then
            // fails instead of using the default.
            try {
                environment = Environment.valueOf(environmentPropValue);
            } catch (Exception e) {
                Timber.w("Unabled to interpret configuration value for environment, assumed environvalue value=%s", environment);
                throw new AppStateException("Unabled to interpret configuration value for environment:" + environmentPropValue, e);
            }
        }

        // Runs on every construction, so any problem report URI stored earlier is replaced by the
        // fallback resource.
        setProblemReportUri(this.application.getString(R.string.logging_url_fallback));

        // These are relative paths. Many are later joined with a server host and rest path, while
        // getters such as getBookingServletEndpoint return them unchanged.
        bookingServletUrl = app.getString(R.string.booking_servlet_url);
        bookingCancelServletUrl = app.getString(R.string.booking_cancel_servlet_url);
        addressCompletionServletUrl = app.getString(R.string.address_completion_url);
        addressCompletionServletUrlV2 = app.getString(R.string.address_completion_url_v2);
        addressResolveSmartmoveServletUrl = app.getString(R.string.address_resolve_smartmove_url);
        addressResolveGoogleServletUrl = app.getString(R.string.address_resolve_google_url);
        addressLookupServletUrl = app.getString(R.string.address_lookup_google_url);
        addressLookupSmartMoveServletUrl = app.getString(R.string.address_lookup_smartmove_url);
        vehicleLocationServletUrl = app.getString(R.string.available_vehicles_url);
        servicableFleetsServletUrl = app.getString(R.string.servicable_fleets_url);
        locationFleetsServletUrl = app.getString(R.string.location_fleets_url);
        allFleetsServletUrl = app.getString(R.string.all_fleets_url);
        attributeServletUrl = app.getString(R.string.attributes_url);
        appSettingsRequestUrl = app.getString(R.string.app_settings_request_url);
        userSettingsRequestUrl = app.getString(R.string.user_settings_request_url);
        userSettingsRequestUrl = app.getString(R.string.user_settings_request_url);
        unreadMessagesUrl = app.getString(R.string.unread_messages_url);
        cardRegisterEndpoint = app.getString(R.string.card_register_url);
        paymentAuthEndpoint = app.getString(R.string.payment_authorise_url);
        messageAckUrl = app.getString(R.string.ack_messages_url);
        ratingUrl = app.getString(R.string.rating_url);
        fleetLogoUrl = app.getString(R.string.fleet_logo_request_url);
        externalBookingStatusEndpoint = app.getString(R.string.external_booking_status_url);
        bookingDetailsEndpoint = app.getString(R.string.booking_details_url);
        bookingRouteUrl = app.getString(R.string.booking_route_url);
        bookingShareUrl = app.getString(R.string.tracking_code_fetch_url);
        bookingLinkUrl = app.getString(R.string.booking_link_url);
        customDirectionsUrl = app.getString(R.string.custom_directions_url);
        distanceUrl = app.getString(R.string.distance_url);
        staticMapUrl = app.getString(R.string.static_map_request_url);
        // Initial token from resources; setServerRequestToken replaces it only in memory, so a new
        // instance starts again from the resource.
        serverRequestToken = app.getString(R.string.server_request_token);
        fleetAttributes = app.getResources().getIntArray(R.array.fleetAttributes);

        networkLayer = new NetworkLayerOkHttp();
    }

    /**
     * Returns "AU" unless a network operator is reported and its first three characters, the
     * mobile country code, equal 530, which gives "NZ". For operator "53001" the code is 530 and
     * the result is "NZ"; for "50501" it stays "AU". No telephony service or an empty operator
     * string also gives "AU".
     */
    @Override
    public String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        String result = "AU";
        if (telephonyManager != null) {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3)); // get the MCC from the first 3 chars of the NetworkOperator

                if (mcc == 530) {
                    result = "NZ";
                }
            }
        }
        return result;
    }

    /**
     * The prefix ends with "://" and is followed directly by the server URL, so a server URL that
     * already held a scheme would repeat it.
     */
    @Override
    public String getHttpPrefix() {
        return useHttps ? "https://" : "http://";
    }

    @Override
    public void useHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void addAppSettingsChangeListener(PropertyChangeListener listener) {
        propertyChangeDelegate.addPropertyChangeListener("appSettings", listener);
    }

    @Override
    public void removeAppSettingsChangeListener(PropertyChangeListener listener) {
        propertyChangeDelegate.removePropertyChangeListener("appSettings", listener);
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public File getInternalFilesDir() {
        return application.getFilesDir();
    }

    @Override
    public String getAndroidMapsApiKey() {
        return application.getString(R.string.com_google_android_maps_v2_api_key);
    }

    @Override
    public String getStaticMapRequestUrl(int serverId) {
        if (getServerData() != null) {
            for (RServerData serverData :
                    getServerData()) {
                if (serverData.getServerId() == serverId) {
                    String url = (useHttps ? "https://" : "http://") + serverData.getServerUrl() + serverData.getRestPath() + staticMapUrl;
                    return url.replace("/rest/", "/");
                }
            }
        }
        return null;
    }

    /**
     * Directions and distance matrix requests go to the primary server, so both return null until
     * settings with a non-empty payment servlet URL arrive.
     */
    @Override
    public String getDirectionsUrl() {
        return getPrimaryServerRestPath(customDirectionsUrl);
    }

    @Override
    public String getDistanceMatrixUrl() {
        return getPrimaryServerRestPath(distanceUrl);
    }

    /**
     * Read from resources on each call rather than cached.
     */
    @Override
    public int getOperatorId() {
        return application.getResources().getInteger(R.integer.booking_operator_id);
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Null until updateLastExecutionVersionCode has been called once on this install; after that
     * it holds the version code recorded by that call.
     */
    @Override
    public Integer getLastExecutionVersionCode() {
        return getPersistentInteger(PERSIST_PROP_LAST_EXECUTION_VERSION_CODE);

    }

    @Override
    public void updateLastExecutionVersionCode() {
        setPersistentInteger(PERSIST_PROP_LAST_EXECUTION_VERSION_CODE, getVersionCode());
    }

    public void setServerRequestToken(String token) {
        serverRequestToken = token;
    }

    @Override
    public String getServerRequestToken() {
        return serverRequestToken;
    }

    /**
     * Builds one full URL per server, in the settings' order, as prefix + server URL + rest path +
     * endpoint. Returns null when settings are absent and an empty list when the settings hold no
     * servers.
     */
    private List<String> getServerRestPaths(String endpoint) {
        if (appSettings != null) {
            List<String> allEndpoints = new ArrayList<>();
            for (RServerData serverData :
                    appSettings.getServerData()) {
                allEndpoints.add(getHttpPrefix() + serverData.getServerUrl() + serverData.getRestPath() + endpoint);
            }
            return allEndpoints;
        } else {
            return null;
        }

    }

    private String getPrimaryServerRestPath(String endpoint) {
        if (appSettings != null && !appSettings.getPaymentServletURL().isEmpty())
            return getHttpPrefix() + appSettings.getPaymentServletURL() + endpoint;
        else
            return null;
    }

    /**
     * Returned unchanged from resources; unlike most composed URLs it does not depend on
     * appSettings.
     */
    @Override
    public String getAppSettingsRequestUrl() {
        return appSettingsRequestUrl;
    }

    @Override
    public String getUserSettingsRequestUrl() {
        return getPrimaryServerRestPath(userSettingsRequestUrl);
    }

    /**
     * Returned as the raw resource path, with no host or scheme added.
     */
    @Override
    public String getBookingServletEndpoint() {
        return bookingServletUrl;
    }

    @Override
    public String getBookingCancelServletEndpoint() {
        return bookingCancelServletUrl;
    }

    /**
     * Uses the fleet server for a branded app with exactly one configured server, and the primary
     * server otherwise.
     */
    @Override
    public String getAddressCompletionServletUrl(boolean currentFleetOnly) {
        return getFleetOrPrimaryServerRestPath(addressCompletionServletUrl);
    }

    @Override
    public String getSmartmoveAddressCompletionServletUrl() {
        return getFleetOrPrimaryServerRestPath(addressCompletionServletUrlV2);
    }

    /**
     * Picks the single configured server only when the app is branded and the settings list holds
     * exactly one server. With zero or several servers, or a null first entry, it falls back to
     * getPrimaryServerRestPath, which may itself return null.
     */
    private String getFleetOrPrimaryServerRestPath(String endpoint) {
        String selectedPlace = null;
        if (isBrandedApp() && appSettings != null && appSettings.getServerData() != null && appSettings.getServerData().size() == 1) {
            RServerData fleetServerData = appSettings.getServerData().get(0);
            if (fleetServerData != null)
                selectedPlace = getHttpPrefix() + fleetServerData.getServerUrl() + fleetServerData.getRestPath() + endpoint;
        }

        if (selectedPlace == null) {
            // get default path
            selectedPlace = getPrimaryServerRestPath(endpoint);
        }

        return selectedPlace;
    }

    /**
     * Resolve, SmartMove lookup and vehicle location requests return one URL per configured server
     * rather than a single URL.
     */
    @Override
    public List<String> getAddressResolveSmartmoveServletUrl() {
        return getServerRestPaths(addressResolveSmartmoveServletUrl);
    }

    @Override
    public List<String> getAddressResolveGoogleServletUrl() {
        return getServerRestPaths(addressResolveGoogleServletUrl);
    }

    @Override
    public String getAddressLookupServletUrl() {
        return getFleetOrPrimaryServerRestPath(addressLookupServletUrl);
    }

    @Override
    public List<String> getAddressLookupSmartMoveServletUrl() {
        return getServerRestPaths(addressLookupSmartMoveServletUrl);
    }

    @Override
    public List<String> getVehicleLocationServletUrl() {
        return getServerRestPaths(vehicleLocationServletUrl);
    }

    @Override
    public String getExternalBookingStatusEndpoint() {
        return externalBookingStatusEndpoint;
    }

    @Override
    public String getBookingDetailsEndpoint() {
        return bookingDetailsEndpoint;
    }

    @Override
    public String getBookingLinkEndpoint() {
        return bookingLinkUrl;
    }

    @Override
    public String getServicableFleetsServletEndpoint() {
        return servicableFleetsServletUrl;
    }

    @Override
    public String getLocationFleetsServletEndpoint() {
        return locationFleetsServletUrl;
    }

    @Override
    public String getAllFleetsServletEndpoint() {
        return allFleetsServletUrl;
    }

    /**
     * Chooses the fleet server under the same conditions as getFleetOrPrimaryServerRestPath, a
     * branded app with exactly one server, and otherwise uses the primary server, which may give
     * null.
     */
    @Override
    public String getAttributeServletUrl() {
        String attributePath = null;
        if (isBrandedApp() && appSettings != null && appSettings.getServerData() != null && appSettings.getServerData().size() == 1) {
            // branded app will get attributes of their fleet
            attributePath = getHttpPrefix() + appSettings.getServerData().get(0).getServerUrl() + appSettings.getServerData().get(0).getRestPath() + attributeServletUrl;
        }

        if (attributePath == null) {
            // all other apps will get the attributes for the default server
            attributePath = getPrimaryServerRestPath(attributeServletUrl);
        }

        return attributePath;
    }

    @Override
    public String getBookingRouteUrl() {
        return bookingRouteUrl;
    }

    @Override
    public String getUnreadMessagesEndpoint() {
        return appSettings != null ? getHttpPrefix() + appSettings.getPaymentServletURL() + unreadMessagesUrl : null;
    }

    @Override
    public String getFleetLogoEndpoint() {
        return fleetLogoUrl;
    }

    @Override
    public String getMessageAckEndpoint() {
        return appSettings != null ? getHttpPrefix() + appSettings.getPaymentServletURL() + messageAckUrl : null;
    }

    @Override
    public String getRatingEndpoint() {
        return ratingUrl;
    }

    @Override
    public String getCreditCardRegistrationUrl() {
        return appSettings != null ? getHttpPrefix() + appSettings.getPaymentServletURL() + cardRegisterEndpoint : null;
    }

    @Override
    public String getPaymentAuthorisationUrl() {
        return appSettings != null ? getHttpPrefix() + appSettings.getPaymentServletURL() + paymentAuthEndpoint : null;
    }

    /**
     * Looks up the server by id and returns its full share URL. Unlike the static map URL,
     * "/rest/" is kept. Returns null when settings are absent or no server has that id.
     */
    @Override
    public String getBookingShareUrl(int serverId) {
        if (getServerData() != null) {
            for (RServerData serverData :
                    getServerData()) {
                if (serverData.getServerId() == serverId) {
                    return (useHttps ? "https://" : "http://") + serverData.getServerUrl() + serverData.getRestPath() + bookingShareUrl;
                }
            }
        }
        return null;
    }

    /**
     * Same construction as getServerRestPaths but without an endpoint, giving each server's base
     * REST URL.
     */
    @Override
    public List<String> getBaseServerRestPaths() {
        if (appSettings != null) {
            List<String> allEndpoints = new ArrayList<>();
            for (RServerData serverData :
                    appSettings.getServerData()) {
                allEndpoints.add(getHttpPrefix() + serverData.getServerUrl() + serverData.getRestPath());
            }
            return allEndpoints;
        } else {
            return null;
        }

    }

    /**
     * Linear scan that returns the first server whose id matches; null when settings are unset or
     * no id matches.
     */
    @Override
    public RServerData getServerData(int serverId) {
        if (appSettings != null) {
            for (RServerData serverData :
                    appSettings.getServerData()) {
                if (serverData.getServerId() == serverId) {
                    return serverData;
                }
            }
        }
        return null;
    }

    @Override
    public List<RServerData> getServerData() {
        if (appSettings != null) {
            return appSettings.getServerData();
        }
        return null;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public String getPackageName() {
        return application.getPackageName();
    }

    /**
     * PROD is persisted by removing the key, so the next constructor uses the initial_environment
     * resource; any other value is stored by name and overrides that resource on the next start.
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
        if (environment != Environment.PROD) {
            setPersistentString(PERSIST_PROP_ENVIRONMENT, environment.name());
        } else {
            setPersistentString(PERSIST_PROP_ENVIRONMENT, null);
        }
    }

    /**
     * Stored as the text "true" or "false"; a missing value parses as false.
     */
    @Override
    public boolean isDebugUiEnabled() {
        return Boolean.parseBoolean(getPersistentString(PERSIST_PROP_DEBUG_UI));
    }

    @Override
    public void setDebugUiEnabled(boolean enabled) {
        setPersistentString(PERSIST_PROP_DEBUG_UI, Boolean.toString(enabled));
    }

    /**
     * Name and phone are read from the store once and then served from their Nullable caches;
     * their setters update both store and cache.
     */
    @Override
    public String getContactName() {
        return getPersistentString(contactName, PERSIST_PROP_CONTACT_NAME);
    }

    @Override
    public void setContactName(String value) {
        setPersistentString(contactName, PERSIST_PROP_CONTACT_NAME, value);
    }

    @Override
    public String getContactPhone() {
        return getPersistentString(contactPhone, PERSIST_PROP_CONTACT_PHONE);
    }

    @Override
    public void setContactPhone(String value) {
        setPersistentString(contactPhone, PERSIST_PROP_CONTACT_PHONE, value);
    }

    /**
     * Reminder flags are stored as integers: 1 means true, while 0 or a missing key both read as
     * false.
     */
    public boolean getCardReminerFlag() {
        Integer flag = getPersistentInteger(CARD_REMINDER_FLAG);
        return flag != null && flag == 1;
    }

    public void setCardReminerFlag(boolean value) {
        setPersistentInteger(CARD_REMINDER_FLAG, value ? 1 : 0);
    }

    public boolean getFavouriteReminerFlag() {
        Integer flag = getPersistentInteger(FAVOURITE_REMINDER_FLAG);
        return flag != null && flag == 1;
    }

    public void setFavouriteReminerFlag(boolean value) {
        setPersistentInteger(FAVOURITE_REMINDER_FLAG, value ? 1 : 0);
    }

    /**
     * Reads the store directly on each call, while setContactEmail also fills the cache field.
     */
    @Override
    public String getContactEmail() {
        return getPersistentString(PERSIST_PROP_CONTACT_EMAIL);
    }

    @Override
    public void setContactEmail(String value) {
        setPersistentString(contactEmail, PERSIST_PROP_CONTACT_EMAIL, value);
    }

    @Override
    public void setUserId(String value) {
        setPersistentString(PERSIST_PROP_UID, value);
    }

    @Override
    public String getUserId() {
        return getPersistentString(PERSIST_PROP_UID);
    }

    @Override
    public String getOfferedUpdateVersion() {
        return getPersistentString(PERSIST_PROP_OFFERED_UPDATE_VERSION);
    }

    @Override
    public void setOfferedUpdateVersion(String value) {
        setPersistentString(PERSIST_PROP_OFFERED_UPDATE_VERSION, value);
    }

    /**
     * Records whether a value has been loaded, so a stored null is cached too and does not cause
     * another store read. Nothing resets it, so once set it stays set for the life of the
     * instance.
     */
    private static class Nullable<T> {

        private boolean set = false;
        private T value = null;

        public void set(T value) {
            this.value = value;
            set = true;
        }

        public boolean isSet() {
            return set;
        }

        public T getValue() {
            return value;
        }
    }

    @Override
    public boolean isBrandedApp() {
        return !RALRATIA_PACKAGE_NAME.equals(getPackageName());
    }

    /**
     * Writes straight to the store; a null value removes the key.
     */
    public void setProblemReportUri(String problemReportUri) {
        setPersistentString(PERSIST_PROP_PROBLEM_REPORT_URI, problemReportUri);
    }

    public boolean acceptCreditCards() {
        return acceptCreditCards;
    }

    @Override
    public String getProblemReportUri() {
        return getPersistentString(PERSIST_PROP_PROBLEM_REPORT_URI);
    }

    @Override
    public String getFirebaseCloudMessagingToken() {
        return getPersistentString(PERSIST_PROP_FIREBASE_CLOUD_MESSAGING_TOKEN);
    }

    @Override
    public void setFirebaseCloudMessagingToken(String token) {
        setPersistentString(PERSIST_PROP_FIREBASE_CLOUD_MESSAGING_TOKEN, token);
    }

    /**
     * Null when never stored; passing null to setCompletedBookingTime removes the key.
     */
    @Override
    public Long getCompletedBookingTime() {
        return getPersistentLong(PERSIST_PROP_COMPLETED_BOOKING_TIME);
    }

    @Override
    public void setCompletedBookingTime(Long value) {
        setPersistentLong(PERSIST_PROP_COMPLETED_BOOKING_TIME, value);
    }

    @Override
    public Long getCompletedBookingId() {
        return getPersistentLong(PERSIST_PROP_COMPLETED_BOOKING_ID);
    }

    /**
     * Takes a primitive, so this setter cannot clear the stored id.
     */
    @Override
    public void setCompletedBookingId(long value) {
        setPersistentLong(PERSIST_PROP_COMPLETED_BOOKING_ID, value);
    }

    @Override
    public String getCompletedBookingString() {
        return getPersistentString(PERSIST_PROP_COMPLETED_BOOKING_STRING);
    }

    /**
     * Logs the value at debug level before storing it.
     */
    @Override
    public void setCompletedBookingString(String value) {
        Timber.d("setCompletedBookingString %s", value);
        setPersistentString(PERSIST_PROP_COMPLETED_BOOKING_STRING, value);
    }

    @Override
    public String getCompletedBookingTimeZoneId() {
        return getPersistentString(PERSIST_PROP_COMPLETED_BOOKING_TIMEZONE_ID);
    }

    @Override
    public void setCompletedBookingTimeZoneId(String value) {
        setPersistentString(PERSIST_PROP_COMPLETED_BOOKING_TIMEZONE_ID, value);
    }

    public boolean getAllowFleetMessagingFlag() {
        Integer flag = getPersistentInteger(ALLOW_FLEET_MESSAGE_FLAG);
        return flag != null && flag == 1;
    }

    public void setAllowFleetMessagingFlag(boolean value) {
        setPersistentInteger(ALLOW_FLEET_MESSAGE_FLAG, value ? 1 : 0);
    }

    /**
     * Both preferred id getters return -1 when nothing is stored, so -1 stands for no preference.
     */
    @Override
    public void setPreferredAttributeId(int attributeId) {
        setPersistentInteger(PERSIST_PROP_PREF_ATTRIBUTE_ID, attributeId);
    }

    @Override
    public Integer getPreferredAttributeId() {
        Integer id = getPersistentInteger(PERSIST_PROP_PREF_ATTRIBUTE_ID);
        return id != null ? id : -1;
    }

    @Override
    public void setPreferredFleetId(int fleetId) {
        setPersistentInteger(PERSIST_PROP_PREF_FLEET_ID, fleetId);
    }

    @Override
    public Integer getPreferredFleetId() {
        Integer id = getPersistentInteger(PERSIST_PROP_PREF_FLEET_ID);
        return id != null ? id : -1;
    }

    @Override
    public String getPreferredDriverNote() {
        return getPersistentString(PERSIST_PROP_PREF_DRIVER_NOTE);
    }

    @Override
    public void setPreferredDriverNote(String value) {
        setPersistentString(PERSIST_PROP_PREF_DRIVER_NOTE, value);
    }

    /**
     * The first call for a field reads the store and caches the result, including null. Later
     * calls return the cache even if the same key was changed through the key-only setter, which
     * does not touch the cache.
     */
    private String getPersistentString(Nullable<String> var, String key) {
        if (var.isSet()) {
            return var.getValue();
        }
        var.set(getPersistentString(key));
        return var.getValue();
    }

    private String getPersistentString(String key) {
        SharedPreferences prefs = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    /**
     * Writes the store first and then the cache, so the next cached read matches what was stored.
     */
    private void setPersistentString(Nullable<String> var, String key, String value) {
        setPersistentString(key, value);
        var.set(value);
    }

    /**
     * Null removes the key, so later reads return null. commit() writes synchronously on the
     * calling thread before returning.
     */
    private void setPersistentString(String key, String value) {
        SharedPreferences.Editor colour = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            colour.remove(key);
        } else {
            colour.putString(key, value);
        }
        colour.commit();
    }

    /**
     * contains() separates a key that was never stored (null) from a stored value. The -1 default
     * passed to getInt is only a formal fallback, because the key is known to exist.
     */
    private Integer getPersistentInteger(String key) {
        SharedPreferences prefs = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            return null;
        }
        return prefs.getInt(key, -1);
    }

    /**
     * Same remove-or-put pattern as the string setter: null deletes the key and commit() writes
     * synchronously.
     */
    private void setPersistentInteger(String key, Integer value) {
        SharedPreferences.Editor colour = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            colour.remove(key);
        } else {
            colour.putInt(key, value);
        }
        colour.commit();
    }

    /**
     * Long counterpart of getPersistentInteger: null when the key is absent, otherwise the stored
     * long.
     */
    private Long getPersistentLong(String key) {
        SharedPreferences prefs = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            return null;
        }
        return prefs.getLong(key, -1);
    }

    private void setPersistentLong(String key, Long value) {
        SharedPreferences.Editor colour = application.getSharedPreferences(PERSIST_STORE_NAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            colour.remove(key);
        } else {
            colour.putLong(key, value);
        }
        colour.commit();
    }

    /**
     * Requests a Firebase instance token only when none is stored. The success callback runs later
     * and saves the token; because only a success listener is attached, a failed request leaves
     * the stored token null.
     */
    @Override
    public void registerPushNotifications() {
        if (getFirebaseCloudMessagingToken() == null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> setFirebaseCloudMessagingToken(instanceIdResult.getToken()));
        }
    }

    /**
     * Listeners receive the boolean passed to serverAvailabilityChanged as the new value.
     */
    @Override
    public void addServerConnectionListener(PropertyChangeListener listener) {
        propertyChangeDelegate.addPropertyChangeListener("serverConnection", listener);
    }

    public void removeServerConnectionListener(PropertyChangeListener listener) {
        propertyChangeDelegate.removePropertyChangeListener("serverConnection", listener);
    }

    @Override
    public Map<Integer, PAttribute> getAvailableAttributeMap() {
        return availableAttributeMap;
    }

    @Override
    public RAppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * Each call creates a new single-thread scheduled executor that is not kept here, so the
     * caller owns it and should shut it down.
     */
    @Override
    public ScheduledExecutorService getScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Set the properties up
     */
    @Override
    public void setAppSettings(RAppSettings values) {
        RAppSettings old = appSettings;
        this.appSettings = values;
        // PropertyChangeSupport skips the event only when old and new are non-null and equal, so
        // replacing the settings with null or with an unequal object notifies "appSettings"
        // listeners.
        propertyChangeDelegate.firePropertyChange("appSettings", old, appSettings);
    }

    /**
     * Get the available vehicle attributes
     * Returns a list of all except the ones assigned to the fleet
     */
    @Override
    public List<PAttribute> getAvailableAttributes() {
        // Works on a copy, so the stored list is never changed. Example: stored attributes with
        // ids 1, 2, 3 and fleetAttributes {2} give a result holding ids 1 and 3. When no
        // attributes are set, an empty list is returned rather than null.
        List<PAttribute> availableAttributes = new ArrayList<>();
        if (availableAttributeList != null) {
            availableAttributes = new ArrayList<>(availableAttributeList);

            if (fleetAttributes != null && fleetAttributes.length > 0) {
                List<PAttribute> fleetAttributeList = new ArrayList<>();
                // The collected entries are the same objects as those in the copy, so removeAll
                // drops them; an id listed twice only adds the same attribute twice to the removal
                // list.
                for (int fa : fleetAttributes) {
                    for (PAttribute attribute : availableAttributes) {
                        if (attribute.getId() == fa)
                            fleetAttributeList.add(attribute);
                    }
                }
                availableAttributes.removeAll(fleetAttributeList);
            }
        }
        return availableAttributes;
    }

    /**
     * Set the available vehicle attributes
     */
    @Override
    public void setAvailableAttributes(List<PAttribute> attributes) {
        List<PAttribute> old = availableAttributeList;
        if (attributes != null) {
            // Wraps the caller's list in a read-only view, so later changes the caller makes to
            // that list are still visible through it.
            this.availableAttributeList = Collections.unmodifiableList(attributes);
            this.availableAttributeMap = Collections.unmodifiableMap(VehicleTypeUtil.createAttributeMap(attributes));
        } else {
            this.availableAttributeList = null;
            this.availableAttributeMap = null;
        }
        // Listeners are not notified when the old and new lists are equal and non-null, and list
        // equality compares elements in order.
        propertyChangeDelegate.firePropertyChange("vehicleAttributes", old, availableAttributeList);
    }

    @Override
    public void addAvailableAttributesChangeListener(PropertyChangeListener listener) {
        propertyChangeDelegate.addPropertyChangeListener("vehicleAttributes", listener);
    }

    @Override
    public void removeAvailableAttributesChangeListener(PropertyChangeListener listener) {
        propertyChangeDelegate.removePropertyChangeListener("vehicleAttributes", listener);
    }

    @Override
    public List<PFleet> getFleetList() {
        return fleetList;
    }

    /**
     * A fleet is matched on both fleet id and server id; the first match is returned, or null when
     * the list is unset or nothing matches.
     */
    @Override
    public PFleet getFleet(int fleetServerId, int fleetId) {
        if (fleetList != null) {
            for (PFleet fleet :
                    fleetList) {
                if (fleet.getFleetId() == fleetId && fleet.getServerId() == fleetServerId) {
                    return fleet;
                }
            }
        }
        return null;
    }

    /**
     * Stored as given, without copying or change events.
     */
    @Override
    public void setFleetList(List<PFleet> list) {
        this.fleetList = list;
    }

    /**
     * Keeps the fleets whose id appears in the settings' fleet ids, in fleet list order, and adds
     * a fleet once for each matching listed id. Returns an empty list when settings, listed ids or
     * the fleet list are missing.
     */
    @Override
    public List<PFleet> getCustomAppFleet() {
        List<PFleet> filteredFleetList = new ArrayList<>();
        if (appSettings != null && !appSettings.getFleetIds().isEmpty()) {
            if (fleetList != null) {
                for (PFleet fleet :
                        fleetList) {
                    for (Integer fleetId :
                            appSettings.getFleetIds()) {
                        if (fleet.getFleetId() == fleetId) {
                            filteredFleetList.add(fleet);
                        }
                    }
                }
            }
        }
        return filteredFleetList;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public NetworkLayerAbstract getNetworkLayer() {
        return networkLayer;
    }

    /**
     * Because the old value passed is null, PropertyChangeSupport always delivers the event, even
     * when the new availability repeats the previous one.
     */
    @Override
    public void serverAvailabilityChanged(boolean isUp) {
        propertyChangeDelegate.firePropertyChange("serverConnection", null, isUp);
    }

    /**
     * Permission and prompt flags are only ever set to 1 here, and their getters read a missing
     * key as false.
     */
    @Override
    public void setLocationPermissionRequested() {
        setPersistentInteger(PERSIST_PROP_LOCATION_PERMISSION_REQUESTED, 1);
    }

    @Override
    public boolean locationPermissionPreviouslyRequested() {
        Integer flag = getPersistentInteger(PERSIST_PROP_LOCATION_PERMISSION_REQUESTED);
        return flag != null && flag.intValue() == 1;
    }

    @Override
    public void setFeedbackPrompted() {
        setPersistentInteger(PERSIST_PROP_FEEDBACK_PROMPTED, 1);
    }

    @Override
    public boolean isFeedbackPrompted() {
        Integer flag = getPersistentInteger(PERSIST_PROP_FEEDBACK_PROMPTED);
        return flag != null && flag.intValue() == 1;
    }

    @Override
    public void setCardRegisterPrompted() {
        setPersistentInteger(PERSIST_PROP_CARD_REGISTER_PROMPTED, 1);
    }

    @Override
    public boolean isCardRegisterPrompted() {
        Integer flag = getPersistentInteger(PERSIST_PROP_CARD_REGISTER_PROMPTED);
        return flag != null && flag.intValue() == 1;
    }

    @Override
    public void setAppRated() {
        setPersistentInteger(PERSIST_PROP_APP_RATED, 1);
    }

    @Override
    public boolean isAppRated() {
        Integer flag = getPersistentInteger(PERSIST_PROP_APP_RATED);
        return flag != null && flag.intValue() == 1;
    }

    /**
     * Held only in memory, so it resets to false for each new instance.
     */
    @Override
    public void setShowAppUpdateMessage(boolean show) {
        this.showAppUpdateMessage = show;
    }

    @Override
    public boolean shouldShowAppUpdateMessage() {
        return this.showAppUpdateMessage;
    }

    /**
     * Null clears the stored location; otherwise the location is written to JSON text. If writing
     * fails, the error is logged and the previously stored value stays.
     */
    @Override
    public void setLastVehicleLocation(PVehicleLocation vehicleLocation) {
        if (vehicleLocation == null) {
            setPersistentString(PERSIST_PROP_VEHICLE_LOCATION, null);
        } else {
            try {
                JSONObject json = new JSONObject();
                vehicleLocation.writeObject(json);
                setPersistentString(PERSIST_PROP_VEHICLE_LOCATION, json.toString());
            } catch (JSONException e) {
                Timber.w(e, "Failed to record last vehicle location");
            }
        }
    }

    /**
     * Returns null when nothing is stored or the stored text cannot be parsed as JSON.
     */
    @Override
    public PVehicleLocation getLastVehicleLocation() {
        PVehicleLocation vehicleLocation = new PVehicleLocation();
        try {
            String locationDetails = getPersistentString(PERSIST_PROP_VEHICLE_LOCATION);
            if (locationDetails == null) {
                return null;
            }
            vehicleLocation.readObject(new JSONObject(locationDetails));
        } catch (JSONException e) {
            Timber.w(e, "Failed to retrieve last vehicle location");
            return null;
        }
        return vehicleLocation;
    }

    /**
     * Returns the field's own array rather than a copy, so changes to it affect
     * getAvailableAttributes.
     */
    @Override
    public int[] getFleetAttributes() {
        return fleetAttributes;
    }
}
