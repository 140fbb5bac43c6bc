/*
 * Declares the app-wide state a host app supplies to this library: server endpoint URLs, user and
 * contact preferences, details of the last completed booking, one-time prompt flags, version
 * tracking, fleet and vehicle-attribute data, and shared resources such as the network layer, a
 * scheduled executor and an internal files directory. Three values are observable: app settings,
 * available attributes and server connection, each with listener registration through java.beans
 * PropertyChangeListener. Only signatures are declared, so caching, persistence and threading all
 * depend on the implementing class.
 */
package com.ralratia.lib.core;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.ralratia.lib.async.NetworkLayerAbstract;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public interface AppStateInterface {
    /**
     * Interface fields are implicitly public static final, so implementors and callers share these
     * strings without needing an instance.
     */
    String HTTP_PREFIX = "http://";
    String HTTPS_PREFIX = "https://";
    String FLEET_LOGO_PREFIX = "fleet_";
    /**
     * Property names for java.beans PropertyChangeEvent; if an implementation fires events under
     * these names, a listener added through the matching add method can compare getPropertyName()
     * with them to tell which value changed.
     */
    String OBSERVABLE_PROPERTY_APP_SETTINGS = "appSettings";
    String OBSERVABLE_PROPERTY_AVAILABLE_ATTRIBUTES = "vehicleAttributes";
    String OBSERVABLE_PROPERTY_SERVER_CONNECTION = "serverConnection";

    /**
     * The boxed return type lets an implementation report no completed booking as null, but
     * setCompletedBookingId below takes a primitive long, so this interface offers no way to clear
     * it back to null.
     */
    Long getCompletedBookingId();

    /**
     * Several endpoint getters return a List rather than one String, giving callers more than one
     * candidate URL for the same service.
     */
    List<String> getBaseServerRestPaths();

    String getDeviceId();

    String getUserId();

    void setUserId(String userId);

    Environment getEnvironment();

    void setEnvironment(Environment env);

    void serverAvailabilityChanged(boolean available);

    List<String> getAddressLookupSmartMoveServletUrl();

    String getAddressLookupServletUrl();

    String getStaticMapRequestUrl(int height);

    List<String> getVehicleLocationServletUrl();

    String getDirectionsUrl();

    String getDistanceMatrixUrl();

    List<PAttribute> getAvailableAttributes();

    Map<Integer, PAttribute> getAvailableAttributeMap();

    void setAvailableAttributes(List<PAttribute> attributes);

    /**
     * Returns Integer so an unset preference can be null; the setter takes int, so once a value is
     * set it cannot be cleared through this interface.
     */
    Integer getPreferredFleetId();

    void setPreferredFleetId(int preferredFleetId);

    Integer getPreferredAttributeId();

    void setPreferredAttributeId(int preferredAttributeId);

    String getPreferredDriverNote();

    void setPreferredDriverNote(String driverNote);

    String getContactName();

    void setContactName(String contactName);

    String getContactEmail();

    void setContactEmail(String contactEmail);

    String getContactPhone();

    void setContactPhone(String contactPhone);

    String getCountryCode();

    void removeAvailableAttributesChangeListener(PropertyChangeListener l);

    void addAvailableAttributesChangeListener(PropertyChangeListener l);

    void setCompletedBookingId(long bookingId);

    String getCompletedBookingString();

    void setCompletedBookingString(String bookingString);

    Long getCompletedBookingTime();

    void setCompletedBookingTime(Long bookingTime);

    String getCompletedBookingTimeZoneId();

    void setCompletedBookingTimeZoneId(String completedBookingTimeZoneId);

    String getOfferedUpdateVersion();

    void setOfferedUpdateVersion(String offeredUpdateVersion);

    void setShowAppUpdateMessage(boolean showAppUpdateMessage);

    boolean shouldShowAppUpdateMessage();

    boolean isFeedbackPrompted();

    boolean isCardRegisterPrompted();

    boolean isAppRated();

    /**
     * These three setters take no argument and no matching clear method is declared, so each flag
     * can only be switched on through this interface.
     */
    void setFeedbackPrompted();

    void setCardRegisterPrompted();

    void setAppRated();

    int getVersionCode();

    String getVersionName();

    String getProblemReportUri();

    boolean locationPermissionPreviouslyRequested();

    void setLocationPermissionRequested();

    Integer getLastExecutionVersionCode();

    void updateLastExecutionVersionCode();

    PVehicleLocation getLastVehicleLocation();

    void setLastVehicleLocation(PVehicleLocation lastVehicleLocation);

    String getServerRequestToken();

    void removeAppSettingsChangeListener(PropertyChangeListener l);

    void addAppSettingsChangeListener(PropertyChangeListener l);

    String getBookingRouteUrl();

    String getBookingServletEndpoint();

    String getBookingShareUrl(int bookingId);

    String getCreditCardRegistrationUrl();

    String getBookingDetailsEndpoint();

    String getBookingLinkEndpoint();

    String getAttributeServletUrl();

    String getPackageName();

    String getAndroidMapsApiKey();

    int getOperatorId();

    boolean isBrandedApp();

    List<PFleet> getCustomAppFleet();

    int[] getFleetAttributes();

    RAppSettings getAppSettings();

    void setAppSettings(RAppSettings appSettings);

    String getAppSettingsRequestUrl();

    String getServicableFleetsServletEndpoint();

    String getAllFleetsServletEndpoint();

    String getLocationFleetsServletEndpoint();

    String getPaymentAuthorisationUrl();

    String getAddressCompletionServletUrl(boolean includeAddressDetail);

    List<String> getAddressResolveGoogleServletUrl();

    List<String> getAddressResolveSmartmoveServletUrl();

    String getSmartmoveAddressCompletionServletUrl();

    NetworkLayerAbstract getNetworkLayer();

    String getUserSettingsRequestUrl();

    void setFleetList(List<PFleet> fleetList);

    List<PFleet> getFleetList();

    /**
     * Fleets are addressed by the pair of server id and fleet id, the same pair that Booking
     * builds into its identifier.
     */
    PFleet getFleet(int serverId, int fleetId);

    List<RServerData> getServerData();

    RServerData getServerData(int serverId);

    boolean isNetworkAvailable();

    boolean isDebugUiEnabled();

    void setDebugUiEnabled(boolean enabled);

    String getFleetLogoEndpoint();

    File getInternalFilesDir();

    /**
     * Tasks submitted here run on threads owned by the implementation, not on the caller's thread.
     */
    ScheduledExecutorService getScheduledExecutor();

    void useHttps(boolean https);

    String getHttpPrefix();

    String getMessageAckEndpoint();

    String getRatingEndpoint();

    String getBookingCancelServletEndpoint();

    String getExternalBookingStatusEndpoint();

    String getUnreadMessagesEndpoint();

    String getFirebaseCloudMessagingToken();

    void setFirebaseCloudMessagingToken(String firebaseCloudMessagingToken);

    void registerPushNotifications();

    void addServerConnectionListener(PropertyChangeListener listener);
}
