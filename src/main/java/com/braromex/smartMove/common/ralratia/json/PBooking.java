/*
 * Holds one phone booking (caller, pickup address, destinations, timing, fare, payments and email
 * addresses) and converts it to and from org.json objects. readObject(JSONObject, boolean)
 * rebuilds the fields from a JSON object and hands nested values to their own readObject:
 * addresses, device location, payments and email addresses. The boolean switches the pickup and
 * destination addresses to readRawObject. writeObject puts the core fields and then calls
 * writeExtra, which adds payments, email addresses, BookingId, requestId and genericJsonString.
 * writeExtra can also be called alone to add just those extras to an object.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.braromex.smartMove.common.ralratia.model.AppOperatorId;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone booking
 *
 */
public class PBooking extends PItem {
    // Field names
    public static final String FIELD_NAME_OPERATORID      = "operatorId";
    /**
     * readObject looks up the device location through this constant, but writeObject writes the
     * same text as a literal. Changing the value here alone would stop a written booking from
     * reading its location back.
     */
    public static final String FIELD_NAME_DEVICE_LOCATION  = "deviceLocation";
    public static final String FIELD_NAME_PHONEID         = "phoneId";
    private static final Logger log = Logger.getLogger(PBooking.class.getName());

    /**
     * These strings start empty. After readObject they are also never null, because optString
     * yields an empty string for a missing key.
     */
    private String phoneId = "";
    private String phoneNumber = "";
    private String clientName = "";
    private PPhoneAddress pickup = null;
    /**
     * Starts at 1 for a booking built in code, but readObject uses optInt without a default, so a
     * missing "passengerCount" gives 0, not 1.
     */
    private int passengerCount = 1;
    private long pickupTime = 0;
    /**
     * Stays null until set. writeObject trims it and writes it only if something is left: " 10:30
     * " is written as "10:30", and "   " is left out.
     */
    private String pickupTimeString = null;
    private List<Integer> attributes = new ArrayList<Integer>();
    /**
     * After readObject this is an empty string rather than null when the key is absent. toString
     * and writeExtra then include it even though the input had none.
     */
    private String genericJsonString = null;
    private List<PPhoneAddress> destinations = new ArrayList<PPhoneAddress>();
    private String driverInfo = "";
    private int accountId = 0;
    private String bookingReference = "";
    private int selectedDriver = 0;
    private int selectedVehicle = 0;
    private int operatorId = AppOperatorId.RalraTiaAndroid.getId();
    private PLocation deviceLocation = null;
    
    private ArrayList<PBookingPayment> bookingPayments = new ArrayList<PBookingPayment>();
    private ArrayList<PEmailAddress> emailAddresses = new ArrayList<PEmailAddress>();
    /**
     * -1 means no booking id. writeExtra emits "BookingId" only for values above 0, so both 0 and
     * -1 are left out.
     */
    private int bookingUpdateId = -1;
    /**
     * Each new instance gets a fresh random UUID. readObject replaces it with the "requestId"
     * value, or with null when that key is missing.
     */
    private String requestId = UUID.randomUUID().toString();
    private float estimatedFare = 0;
    private boolean fixedFare = false; 
    
    public int getSelectedVehicle() {
        return selectedVehicle;
    }

    public void setSelectedVehicle(int selectedVehicle) {
        this.selectedVehicle = selectedVehicle;
    }
    @Override
    public String toString() {
        // deviceLocation and genericJsonString are appended only when non-null, so a booking
        // without them prints without those entries.
        String out =  "PBooking [" +
                "phoneId=" + phoneId +
                ", phoneNumber=" + phoneNumber +
                ", clientName=" + clientName +
                ", pickup=" + pickup +
                ", passengerCount=" + passengerCount +
                ", pickupTime=" + pickupTime +
                ", pickupTimeString=" + pickupTimeString +
                ", attributes=" + attributes +
                ", destinations="  + destinations + 
                ", driverInfo=" + driverInfo +
                ", accountId=" + accountId +
                ", bookingReference=" + bookingReference +
                ", selectedDriver=" + selectedDriver +
                ", selectedVehicle=" + selectedVehicle +
                ", operatorId=" + operatorId +
                ", bookingPayments=" + bookingPayments +
                ", emailAddresses=" + emailAddresses +
                ", estimatedFare=" + estimatedFare +
                ", fixedFare=" + fixedFare +
                ", bookingUpdateId=" + bookingUpdateId +
                ", requestId=" + requestId 
                ;
        if (deviceLocation != null) 
            out += ", deviceLocation={" + deviceLocation.toString() + "}";
        if (genericJsonString != null) 
            out += ", genericJsonString={" + genericJsonString + "}";
        out += "]";
        return out;      
    }

    /**
     * Each scalar field and list is reassigned. The lists are replaced by new ArrayLists, so a
     * list handed in earlier through a setter is not changed. pickup, pickupTimeString and
     * deviceLocation are replaced only when their key is present; otherwise they keep their
     * previous values. A JSONException part way through leaves the fields read so far already
     * updated.
     */
    public void readObject(JSONObject jsonObject, boolean object) throws JSONException {
        // toString(3) pretty-prints with an indent of 3. The text is built only when FINEST
        // logging is enabled, so normal reads skip the cost.
        if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST,"JSON Object: [" + jsonObject.toString(3) + "].");
        phoneId = jsonObject.optString("phoneId");
        phoneNumber = jsonObject.optString("phoneNumber");
        clientName = jsonObject.optString("clientName");
        if (jsonObject.has("pickup")) {
            JSONObject pickupObject = jsonObject.getJSONObject("pickup");
            pickup = new PPhoneAddress();
            // With object set to true, addresses are read with readRawObject. Device location,
            // payments and email addresses always use readObject.
            if (object)
                pickup.readRawObject(pickupObject);
            else
                pickup.readObject(pickupObject);
        }
        
        // A missing key gives 0 here, not the initial 1 (see the passengerCount field).
        passengerCount = jsonObject.optInt("passengerCount");
        
        pickupTime = jsonObject.optLong("pickupTime",0);
        if (jsonObject.has("pickupTimeString")) {
            pickupTimeString = jsonObject.optString("pickupTimeString","");
        }
      
        attributes = new ArrayList<Integer>();
        // optJSONArray returns null when the key is missing or is not an array, which leaves the
        // list empty. getInt throws JSONException for an element that is not numeric.
        JSONArray attArray = jsonObject.optJSONArray("attributes");
        if (attArray != null) {
            for (int i=0; i< attArray.length(); i++) {
                attributes.add(attArray.getInt(i));
            }
        }
        
        destinations = new ArrayList<PPhoneAddress>();
        JSONArray dests = jsonObject.optJSONArray("destinations");
        if (dests != null) {
            for (int i=0; i < dests.length(); i++) {
                // getJSONObject throws JSONException if an element of the array is not an object.
                JSONObject destInfo = dests.getJSONObject(i);
                PPhoneAddress addr = new PPhoneAddress();
                if (object)
                    addr.readRawObject(destInfo);
                else
                    addr.readObject(destInfo);
                destinations.add(addr);
            }
        }
        
        driverInfo = jsonObject.optString("driverInfo","");
        accountId = jsonObject.optInt("accountId",0);
        bookingReference = jsonObject.optString("bookingReference","");
        selectedDriver = jsonObject.optInt("selectedDriver", 0);
        selectedVehicle = jsonObject.optInt("selectedVehicle", 0);
        // The JSON number is read as a double and narrowed to float, so precision beyond float is
        // lost.
        estimatedFare = (float) jsonObject.optDouble("estimatedFare",0);
        fixedFare = jsonObject.optBoolean("fixedFare",false);
 
        // A missing "operatorId" falls back to RalraTiaIOS. A booking built in code starts with
        // RalraTiaAndroid instead.
        operatorId = jsonObject.optInt("operatorId",AppOperatorId.RalraTiaIOS.getId());
        
        if (jsonObject.has(FIELD_NAME_DEVICE_LOCATION)) {
            deviceLocation = new PLocation();
            deviceLocation.readObject(jsonObject.getJSONObject(FIELD_NAME_DEVICE_LOCATION));
        }
          
        
        // Extras
   
        // Payments
        bookingPayments = new ArrayList<PBookingPayment>();
        // The capitalised keys "BookingPayments" and "EmailAddresses" match the ones writeExtra
        // uses.
        JSONArray bpArray = jsonObject.optJSONArray("BookingPayments");
        if (bpArray != null) {
            for (int i=0; i< bpArray.length(); i++) {
                JSONObject bpInfo = bpArray.getJSONObject(i);
                PBookingPayment bp = new PBookingPayment();
                bp.readObject(bpInfo);
                bookingPayments.add(bp);
            }
        }
        
        // Email addresses
        emailAddresses = new ArrayList<PEmailAddress>();
        JSONArray emArray = jsonObject.optJSONArray("EmailAddresses");
        if (emArray != null) {
            for (int i=0; i< emArray.length(); i++) {
                JSONObject emInfo = emArray.getJSONObject(i);
                PEmailAddress em = new PEmailAddress();
                em.readObject(emInfo);
                emailAddresses.add(em);
            }
        }
        // A missing "BookingId" gives -1, the same value as a booking with no id.
        bookingUpdateId = jsonObject.optInt("BookingId",-1);
        // When "requestId" is missing this becomes null. writeExtra's put then stores no
        // requestId, so the random UUID from construction is not kept.
        requestId = jsonObject.optString("requestId", null);
        genericJsonString = jsonObject.optString("genericJsonString");
    }


    /**
     * The one-argument form reads addresses with readObject rather than readRawObject.
     */
    @Override
    public void readObject(JSONObject jsonObject) throws JSONException {
        readObject(jsonObject,false);
    }


    /**
     * Null lists are skipped. Empty lists are written as empty arrays, which readObject reads back
     * as empty lists.
     */
    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException {
        jsonObject.put("phoneId", phoneId);
        jsonObject.put("phoneNumber", phoneNumber);
        jsonObject.put("clientName", clientName);
        if (pickup != null) {
            JSONObject pickupObject = new JSONObject();
            pickup.writeObject(pickupObject);
            jsonObject.put("pickup", pickupObject);
        }
        jsonObject.put("passengerCount", passengerCount);
        jsonObject.put("pickupTime", pickupTime);
        if (pickupTimeString != null && pickupTimeString.trim().length() > 0)
            jsonObject.put("pickupTimeString", pickupTimeString.trim());
        if (attributes != null) {
            // The JSONArray constructor wraps each Integer of the attribute list as an array
            // element.
            JSONArray array = new JSONArray(attributes);
            jsonObject.put("attributes",array);
        }
        if (destinations != null) {
            JSONArray ary = new JSONArray();
            for (PPhoneAddress addr : destinations) {
                JSONObject o1 = new JSONObject();
                addr.writeObject(o1);
                ary.put(o1);
            }
            jsonObject.put("destinations", ary);
        }
        jsonObject.put("driverInfo", driverInfo);
        jsonObject.put("accountId", accountId);
        jsonObject.put("bookingReference", bookingReference);
        jsonObject.put("selectedDriver", selectedDriver);
        jsonObject.put("selectedVehicle", selectedVehicle);
        jsonObject.put("estimatedFare", estimatedFare);
        jsonObject.put("fixedFare", fixedFare);
        
        // operatorId is always written. A round trip therefore keeps whatever id the booking had,
        // whether the Android default from code or the iOS fallback from readObject.
        jsonObject.put("operatorId", operatorId);
        if (deviceLocation != null) {
            JSONObject locObj = new JSONObject();
            deviceLocation.writeObject(locObj);
            jsonObject.put("deviceLocation", locObj); 
        }
 
        // The extras go last and into the same object, so the core keys and the extra keys sit
        // side by side.
        writeExtra(jsonObject);
    }
    
    /**
     * The payment and email lists are written under the same capitalised keys that readObject
     * looks for. Each element writes itself into its own new JSONObject.
     */
    public void writeExtra(JSONObject jsonObject) throws JSONException {
        if (bookingPayments != null) {
            JSONArray ary = new JSONArray();
            for (PBookingPayment bP: bookingPayments) {
                JSONObject o2 = new JSONObject();
                bP.writeObject(o2);
                ary.put(o2);
            }
            jsonObject.put("BookingPayments", ary);
        }
        if (emailAddresses != null) {
            JSONArray ary = new JSONArray();
            for (PEmailAddress emA: emailAddresses) {
                JSONObject o2 = new JSONObject();
                emA.writeObject(o2);
                ary.put(o2);
            }
            jsonObject.put("EmailAddresses", ary);
        }
        // Only positive ids are sent. For example, 42 is written as "BookingId": 42, while 0 and
        // -1 are left out.
        if (bookingUpdateId > 0)
            jsonObject.put("BookingId", bookingUpdateId);
        jsonObject.put("requestId",requestId);
        // The text is stored as a plain JSON string value; it is not parsed into nested JSON.
        if (genericJsonString != null) {
            jsonObject.put("genericJsonString", genericJsonString);
        }
    }


    public String getPhoneId() {
        return phoneId;
    }


    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    public String getClientName() {
        return clientName;
    }


    public void setClientName(String clientName) {
        this.clientName = clientName;
    }


    public PPhoneAddress getPickup() {
        return pickup;
    }


    public void setPickup(PPhoneAddress pickup) {
        this.pickup = pickup;
    }


    public int getPassengerCount() {
        return passengerCount;
    }


    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }


    public long getPickupTime() {
        return pickupTime;
    }


    public void setPickupTime(long pickupTime) {
        this.pickupTime = pickupTime;
    }


    /**
     * The live list is returned, so changes a caller makes to it show up in the next writeObject.
     */
    public List<Integer> getAttributes() {
        return attributes;
    }


    public void setAttributes(List<Integer> attributes) {
        this.attributes = attributes;
    }


    public List<PPhoneAddress> getDestinations() {
        return destinations;
    }


    public void setDestinations(List<PPhoneAddress> destinations) {
        this.destinations = destinations;
    }


    public String getDriverInfo() {
        return driverInfo;
    }


    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }


    public int getAccountId() {
        return accountId;
    }


    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }


    public String getBookingReference() {
        return bookingReference;
    }


    public void setBookingReference(String bookingReference) {
        this.bookingReference = bookingReference;
    }


    public int getSelectedDriver() {
        return selectedDriver;
    }


    public void setSelectedDriver(int selectedDriver) {
        this.selectedDriver = selectedDriver;
    }


    public float getEstimatedFare() {
        return estimatedFare;
    }


    public void setEstimatedFare(float estimatedFare) {
        this.estimatedFare = estimatedFare;
    }


    public boolean isFixedFare() {
        return fixedFare;
    }


    public void setFixedFare(boolean fixedFare) {
        this.fixedFare = fixedFare;
    }


    public int getOperatorId() {
        return operatorId;
    }


    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setDeviceLocation(PLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }


    public PLocation getDeviceLocation() {
        return deviceLocation;
    }


    public ArrayList<PBookingPayment> getBookingPayments() {
        return bookingPayments;
    }

    public void setBookingPayments(ArrayList<PBookingPayment> bookingPayments) {
        this.bookingPayments = bookingPayments;
    }

    public ArrayList<PEmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(ArrayList<PEmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public int getBookingUpdateId() {
        return bookingUpdateId;
    }

    public void setBookingUpdateId(int bookingUpdateId) {
        this.bookingUpdateId = bookingUpdateId;
    }

    public String getPickupTimeString() {
        return pickupTimeString;
    }

    public void setPickupTimeString(String pickupTimeString) {
        this.pickupTimeString = pickupTimeString;
    }
}
