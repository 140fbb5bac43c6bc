/*
 * Identifies a stored address as either a place or a street, together with a street prefix, a
 * fleet id and a server id, and maps it to flat JSON keys. The isPlace flag picks which of
 * geoPlaceId and geoStreetId carries the site code. The five-argument constructor, readObject,
 * writeObject and getId all route that one code through the flag. equals and hashCode still look
 * at both ids. Fleet and server ids default to -1 when the object is constructed, but readObject
 * turns a missing key into 0.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PItem;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class PSmartMoveDBAddressReference
        extends PItem
{
    public static final String FIELD_ZONE_NAME = "zone";
    public static final String FIELD_ZONE_ID_NAME = "zoneId";
    private boolean isPlace;
    private String streetPrefix;
    private int geoPlaceId;
    private int geoStreetId;
    private int fleetId;
    private int serverId;

    public PSmartMoveDBAddressReference()
    {
        this.isPlace = false;
        this.streetPrefix = "";
        this.geoPlaceId = 0;
        this.geoStreetId = 0;
        // -1 marks fleet and server as unset at construction, while both site ids start at 0.
        this.fleetId = -1;
        this.serverId = -1;
    }

    public PSmartMoveDBAddressReference(boolean isPlace, String streetPrefix, int siteCode, int fleetId, int serverId)
    {
        this();
        this.isPlace = isPlace;
        // A null prefix keeps the empty-string default, so this constructor never leaves
        // streetPrefix null.
        if (streetPrefix != null)
        {
            this.streetPrefix = streetPrefix;
        }
        // siteCode goes into only one id field and the other stays 0. For example, (true, "", 42,
        // 3, 1) gives geoPlaceId 42, geoStreetId 0, fleetId 3 and serverId 1.
        if (isPlace)
        {
            this.geoPlaceId = siteCode;
        }
        else
        {
            this.geoStreetId = siteCode;
        }
        this.fleetId = fleetId;
        this.serverId = serverId;
    }

    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof PSmartMoveDBAddressReference))
        {
            return false;
        }

        PSmartMoveDBAddressReference smartMoveDBAddressReference = (PSmartMoveDBAddressReference) object;
        // Both ids are compared, even though isPlace makes only one of them meaningful. Two
        // references that differ only in the unused id are therefore unequal.
        if ((this.serverId != smartMoveDBAddressReference.serverId) || (this.fleetId != smartMoveDBAddressReference.fleetId) ||
                (this.isPlace != smartMoveDBAddressReference.isPlace) || (this.geoPlaceId != smartMoveDBAddressReference.geoPlaceId) ||
                (this.geoStreetId != smartMoveDBAddressReference.geoStreetId) ||
                (!equals(this.streetPrefix, smartMoveDBAddressReference.streetPrefix)))
        {
            return false;
        }
        return true;
    }

    public int hashCode()
    {
        // Folds the same six fields that equals compares, using seed 7 and multiplier 47, and int
        // overflow simply wraps. For isPlace true the first step gives 7*47+1 = 330.
        int hash = 7;

        hash = hash * 47 + (this.isPlace ? 1 : 0);
        // The prefix hash comes from the static helper on PaymentDetails, shared with the payment
        // classes.
        hash = hash * 47 + PaymentDetails.getHashCode(this.streetPrefix);
        hash = hash * 47 + this.geoPlaceId;
        hash = hash * 47 + this.geoStreetId;
        hash = hash * 47 + this.fleetId;
        hash = hash * 47 + this.serverId;
        return hash;
    }

    @Override
    public void readObject(JSONObject jsonObject)
            throws JSONException
    {
        // With no default given, optString yields "" and optInt yields 0 for a missing key. A read
        // therefore turns absent fleet and server ids into 0, not the constructor's -1.
        this.streetPrefix = jsonObject.optString("streetPrefix");
        this.fleetId = jsonObject.optInt("fleetId");
        this.serverId = jsonObject.optInt("serverId");
        this.isPlace = jsonObject.optBoolean("isPlace");
        // Only the id chosen by isPlace is read. The other id keeps whatever this object held
        // before, and equals and hashCode still see that value.
        if (this.isPlace)
        {
            this.geoPlaceId = jsonObject.optInt("geoPlaceId");
        }
        else
        {
            this.geoStreetId = jsonObject.optInt("geoStreetId");
        }
    }

    @Override
    public void writeObject(JSONObject jsonObject)
            throws JSONException
    {
        jsonObject.put("streetPrefix", this.streetPrefix);
        jsonObject.put("isPlace", this.isPlace);
        // Only the id matching isPlace is written, so the unused id never appears in the JSON.
        if (this.isPlace)
        {
            jsonObject.put("geoPlaceId", this.geoPlaceId);
        }
        else
        {
            jsonObject.put("geoStreetId", this.geoStreetId);
        }
        jsonObject.put("fleetId", this.fleetId);
        jsonObject.put("serverId", this.serverId);
    }

    @Override
    public String toString()
    {
        return "PSmartMoveDBAddressReference [isPlace=" + this.isPlace + ", streetPrefix=" + this.streetPrefix + ", " +
                "geoPlaceId=" + this.geoPlaceId + ", geoStreetId=" + this.geoStreetId + ", fleetId=" + this.fleetId + ", " +
                "serverId=" + this.serverId + "]";
    }

    public void setIsPlace(boolean isPlace)
    {
        this.isPlace = isPlace;
    }

    public boolean getIsPlace()
    {
        return this.isPlace;
    }

    public void setStreetPrefix(String streetPrefix)
    {
        this.streetPrefix = streetPrefix;
    }

    public String getStreetPrefix()
    {
        return this.streetPrefix;
    }

    public void setGeoPlaceId(int geoPlaceId)
    {
        this.geoPlaceId = geoPlaceId;
    }

    public int getGeoPlaceId()
    {
        return this.geoPlaceId;
    }

    public void setGeoStreetId(int geoStreetId)
    {
        this.geoStreetId = geoStreetId;
    }

    public int getGeoStreetId()
    {
        return this.geoStreetId;
    }

    public int getId()
    {
        // Returns the site code chosen by isPlace, mirroring how the five-argument constructor
        // stored it.
        return this.isPlace ? this.geoPlaceId : this.geoStreetId;
    }

    public int getFleetId()
    {
        return this.fleetId;
    }

    public void setFleetId(int fleetId)
    {
        this.fleetId = fleetId;
    }

    public int getServerId()
    {
        return this.serverId;
    }

    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }
}
