/*
 * Models the reply to a reverse-geocode lookup as a list of PPhoneAddress entries mapped to and
 * from JSON. The constructor tags the inherited header with GPS_LOOKUP. readObject and writeObject
 * let PResponse handle the header first and only then touch the "addresses" array. That array is
 * read or written only when header.isOk() is true, so an error reply carries just the header and
 * leaves the list empty after reading.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPSLookupResponse extends PResponse
{
	
		// ///////////////////////////////////////////////////////////////////////////////////////
		// Instance Variables
		// ///////////////////////////////////////////////////////////////////////////////////////
	
		ArrayList<PPhoneAddress> addresses;
		
		// ///////////////////////////////////////////////////////////////////////////////////////
		// Bean Methods - Construction
		// ///////////////////////////////////////////////////////////////////////////////////////
		
		public PGPSLookupResponse()
		{
			super();
			addresses = new ArrayList<PPhoneAddress>();
			header.setResponseType(GPS_LOOKUP);
			
		}

		// ///////////////////////////////////////////////////////////////////////////////////////
		// Instance Methods - JSON Support
		// ///////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void readObject(JSONObject jsonObject) throws JSONException
		{
			super.readObject(jsonObject);
			// The list is replaced before the status check, so a failed reply never keeps entries
			// from an earlier read on the same instance.
			this.addresses = new ArrayList<PPhoneAddress>();

			if (header.isOk())
			{
				// On an OK reply the key is mandatory: getJSONArray throws JSONException if it is
				// missing or not an array.
				JSONArray addressArray = jsonObject.getJSONArray("addresses");
				for (int i = 0; i < addressArray.length(); i++)
				{
					PPhoneAddress pAddr = new PPhoneAddress();
					pAddr.readObject(addressArray.getJSONObject(i));
					this.addresses.add(pAddr);
				}

			}

		}

		@Override
		public void writeObject(JSONObject jsonObject) throws JSONException
		{
			super.writeObject(jsonObject);

			if (header.isOk())
			{
				JSONArray addressArray = new JSONArray();
				for (PPhoneAddress pAddr : addresses)
				{
					JSONObject addressObj = new JSONObject();
					pAddr.writeObject(addressObj);
					addressArray.put(addressObj);
				}

				// Write the array.
				jsonObject.put("addresses", addressArray);
			}

		}

		public void setAddresses(ArrayList<PPhoneAddress> addresses)
		{
			// Copies the given list so later changes by the caller don't show up here; null
			// becomes an empty list, keeping the field non-null.
			if (addresses == null)
				this.addresses = new ArrayList<PPhoneAddress>();
			else
				this.addresses = new ArrayList<PPhoneAddress>(addresses);

		}

		public ArrayList<PPhoneAddress> getAddresses()
		{
			// Returns the live list, so changes made to it show up in the next writeObject.
			return addresses;
		}

		
		@Override
		public String toString()
		{
			String result = "GPS lookups: ";
			if (this.addresses != null)
			{
				Iterator<PPhoneAddress> iter = addresses.iterator();

				while (iter.hasNext())
				{
					PPhoneAddress addr = (PPhoneAddress) iter.next();
					result += ("[" + addr + "]");

					if (iter.hasNext())
					{
						result += ", ";
					}
				}
			} else
			{
				result += "None.";
			}

			return result;

		}

		@Override
		protected String getMessageDataType()
		{
			return GPS_LOOKUP;
		}

}
