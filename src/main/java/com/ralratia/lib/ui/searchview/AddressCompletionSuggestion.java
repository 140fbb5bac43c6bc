/*
 * Wraps an address autocompletion result as a search suggestion that can be put in a Parcel. The
 * parcel holds the type's enum name, then the completion as a JSON string, or null. The CREATOR
 * reads both back in that order and rebuilds the completion through its readObject. An unknown
 * type name, a null string or unparseable JSON yields null instead of a suggestion.
 */
package com.ralratia.lib.ui.searchview;

import android.os.Parcel;
import android.os.Parcelable;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.ralratia.lib.core.data.FavouriteAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressCompletionSuggestion extends AddressSuggestion {
	
	// Parcelable stuff
	public static final Parcelable.Creator<AddressSuggestion> CREATOR = new Parcelable.Creator<AddressSuggestion>() {
		@Override
		public AddressSuggestion createFromParcel(Parcel in) {
			
			FavouriteAddress.Type type;
			try {
				type = FavouriteAddress.Type.valueOf(in.readString());
			}
			catch (IllegalArgumentException e) {
				// An unknown type name makes valueOf throw, and the creator then returns null
				// without reading the JSON string.
				return null;
			}
			AddressSuggestion result = null;
			String serialised = in.readString();
			// A null string was written for a null completion, so it produces no suggestion rather
			// than one wrapping null.
			if(serialised != null) {
				JSONObject serialisedSRA = null;
				try {
					serialisedSRA = new JSONObject(serialised);
					PAddressCompletion addressCompletion = new PAddressCompletion();
					addressCompletion.readObject(serialisedSRA);
					result = new AddressCompletionSuggestion(addressCompletion, type);
				}
				catch (JSONException | IllegalArgumentException e) {
					// Let it rot
				}
			}
			return result;
		}
		
		@Override
		public AddressSuggestion[] newArray(int size) {
			return new AddressSuggestion[size];
		}
	};
	private PAddressCompletion addressCompletion;
	
	public AddressCompletionSuggestion(PAddressCompletion addressCompletion, FavouriteAddress.Type type) {
		// The text and reference are taken from the completion before it is stored, with null for
		// both when the completion is null.
		super(type, addressCompletion != null ? addressCompletion.getText() : null, addressCompletion != null ? addressCompletion.getAddressReference() : null);
		this.addressCompletion = addressCompletion;
	}
	
	@Override
	public PAddressReference getAddressReference() {
		return addressCompletion != null ? addressCompletion.getAddressReference() : null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getType().name());
		try {
			if(addressCompletion != null) {
				JSONObject serialisedSRA = new JSONObject();
				addressCompletion.writeObject(serialisedSRA);
				dest.writeString(serialisedSRA.toString());
			}
			else {
				// Writing null keeps the two-string layout that createFromParcel expects.
				dest.writeString(null);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public PAddressCompletion getAddressCompletion() {
		return addressCompletion;
	}
}
