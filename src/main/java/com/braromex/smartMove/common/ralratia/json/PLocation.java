/*
 * Holds one position fix whose fields are all optional, with null meaning absent. readObject
 * assigns only keys that are present and non-null and leaves the other fields as they were.
 * writeObject puts only non-null fields, so absent values stay absent across a write and a read.
 * toString follows the same rule and lists only the set fields.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PLocation extends PItem
{
	public static final String FIELD_NAME_TIME = "time";
	public static final String FIELD_NAME_LATITUDE = "latitude";
	public static final String FIELD_NAME_LONGITUDE = "longitude";
	public static final String FIELD_NAME_BEARING = "bearing";
	public static final String FIELD_NAME_SPEED = "speed";
	/**
	 * Both readObject and writeObject use this constant, so the JSON key is exactly this spelling.
	 */
	public static final String FIELD_NAME_HORISONTAL_ACCURACY = "horisontalAccuracy";

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// ///////////////////////////////////////////////////////////////////////////////////////
	private Long time = null;
	/**
	 * Boxed types let null stand for a value that was never supplied.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private Float 	horisontalAccuracy = null;
 
	private Float bearing = null;
	private Float speed = null;

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Bean Methods 
	// ///////////////////////////////////////////////////////////////////////////////////////
	public Long getTime()
	{
		return time;
	}

	public void setTime(Long time)
	{
		this.time = time;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(Double latitude)
	{
		this.latitude = latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Double longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * The accessors named Accuracy read and write the horisontalAccuracy field.
	 */
	public Float getAccuracy()
	{
		return horisontalAccuracy;
	}

	public void setAccuracy(Float horisontalAccuracy)
	{
		this.horisontalAccuracy = horisontalAccuracy;
	}

	public Float getBearing()
	{
		return bearing;
	}

	public void setBearing(Float bearing)
	{
		this.bearing = bearing;
	}

	public Float getSpeed()
	{
		return speed;
	}

	public void setSpeed(Float speed)
	{
		this.speed = speed;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - JSON Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void readObject(JSONObject jsonObject) throws JSONException
	{
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// skips the assignment instead of throwing.
		if(!jsonObject.isNull(FIELD_NAME_TIME))
			time = jsonObject.getLong(FIELD_NAME_TIME);
		
		if(!jsonObject.isNull(FIELD_NAME_LATITUDE))
			latitude = jsonObject.getDouble(FIELD_NAME_LATITUDE);
		
		if(!jsonObject.isNull(FIELD_NAME_LONGITUDE))
			longitude = jsonObject.getDouble(FIELD_NAME_LONGITUDE);
		
		if(!jsonObject.isNull(FIELD_NAME_BEARING))
			bearing = Double.valueOf(jsonObject.getDouble(FIELD_NAME_BEARING)).floatValue();
		
		if(!jsonObject.isNull(PLocation.FIELD_NAME_SPEED))
			speed = Double.valueOf(jsonObject.getDouble(FIELD_NAME_SPEED)).floatValue();
		
		if(!jsonObject.isNull(PLocation.FIELD_NAME_HORISONTAL_ACCURACY))
			horisontalAccuracy = Double.valueOf(jsonObject.getDouble(FIELD_NAME_HORISONTAL_ACCURACY)).floatValue();
		
		
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException
	{
		if(time !=null)
		{
			// Explicit unboxing picks JSONObject's primitive put overload; the null check above
			// keeps it from throwing.
			jsonObject.put(FIELD_NAME_TIME, time.longValue());
		}
		if(latitude!=null)
		{
			jsonObject.put(FIELD_NAME_LATITUDE, latitude.doubleValue());
		}
		if(longitude!=null)
		{
			jsonObject.put(FIELD_NAME_LONGITUDE, longitude.doubleValue());
		}
		if(bearing!=null)
		{
			jsonObject.put(FIELD_NAME_BEARING, bearing.floatValue());
		}
		if(speed!=null)
		{
			jsonObject.put(FIELD_NAME_SPEED, speed.floatValue());
		}
		if(horisontalAccuracy!=null)
		{
			jsonObject.put(FIELD_NAME_HORISONTAL_ACCURACY, horisontalAccuracy.floatValue());
		}
	}
	
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Every entry below is prefixed with ", ", including the first, so a fix with only time=5
		// prints PLocation[, time=5], and one with nothing set prints PLocation[].
		sb.append("PLocation[");
		
		if(time!=null)
		{
			sb.append(", time=");
			sb.append(time.longValue());
		}

		if(latitude!=null)
		{
			sb.append(", latitude=");
			sb.append(latitude.doubleValue());
		}
		
		if(longitude!=null)
		{
			sb.append(", longitude=");
			sb.append(longitude.doubleValue());
		}
		
		if(bearing!=null)
		{
			sb.append(", bearing=");
			sb.append(bearing.floatValue());
		}
		
		if(speed!=null)
		{
			sb.append(", speed=");
			sb.append(speed.floatValue());
		}
		
		if(horisontalAccuracy!=null)
		{
			sb.append(", horisontalAccuracy=");
			sb.append(horisontalAccuracy.floatValue());
		}
		
		
		sb.append("]");
		
		return sb.toString();
	}


}
