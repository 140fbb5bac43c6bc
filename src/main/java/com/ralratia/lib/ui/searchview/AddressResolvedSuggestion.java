/*
 * Wraps a fully resolved phone address, with an optional user label, as a Parcelable search
 * suggestion. The parcel holds three strings in order: the address as JSON, the type's enum name
 * and the label. The CREATOR reads them back in the same order. If the address JSON fails to
 * parse, the address becomes null but the type and label are still read. getBody puts the label in
 * front of the inherited body text.
 */
package com.ralratia.lib.ui.searchview;

import android.os.Parcel;
import android.os.Parcelable;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.core.data.FavouriteAddress;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AddressResolvedSuggestion extends AddressSuggestion {
	
	// Parcelable stuff
	public static final Parcelable.Creator<AddressResolvedSuggestion> CREATOR = new Parcelable.Creator<AddressResolvedSuggestion>() {
		@Override
		public AddressResolvedSuggestion createFromParcel(Parcel in) {
			
			PPhoneAddress phoneAddress = new PPhoneAddress();
			String json = in.readString();
			try {
				JSONObject phoneAddressJson = new JSONObject(json);
				phoneAddress.readObject(phoneAddressJson);
			}
			catch (JSONException | IllegalArgumentException e) {
				// On parse failure the suggestion is still built, with a null address and so a
				// null text and reference.
				phoneAddress = null;
				Timber.e(e, "Invalid address");
			}
			// Unlike the completion creator, an unknown type name is not caught here, so valueOf's
			// IllegalArgumentException propagates.
			FavouriteAddress.Type type = FavouriteAddress.Type.valueOf(in.readString());
			String label = in.readString();
			
			return new AddressResolvedSuggestion(phoneAddress, type, label);
		}
		
		@Override
		public AddressResolvedSuggestion[] newArray(int size) {
			return new AddressResolvedSuggestion[size];
		}
	};
	private PPhoneAddress phoneAddress;
	private String label;
	
	public AddressResolvedSuggestion(PPhoneAddress phoneAddress, FavouriteAddress.Type type, String label) {
		super(type, phoneAddress != null ? phoneAddress.getText() : null, phoneAddress != null ? phoneAddress.getAddressReference() : null);
		this.phoneAddress = phoneAddress;
		this.label = label;
	}
	
	@Override
	public PAddressReference getAddressReference() {
		return phoneAddress != null ? phoneAddress.getAddressReference() : null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null address is still written as an empty JSON object, so the JSON slot is never null.
		JSONObject serialisedPA = new JSONObject();
		if(phoneAddress != null) {
			try {
				phoneAddress.writeObject(serialisedPA);
			}
			catch (JSONException e) {
				Timber.e(e, "Failed to read phone address");
			}
		}
		dest.writeString(serialisedPA.toString());
		dest.writeString(this.getType().name());
		// The label may be null; createFromParcel reads it back as the third string.
		dest.writeString(label);
	}
	
	public PPhoneAddress getPhoneAddress() {
		return phoneAddress;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String getBody() {
		// With label "Home" and body "1 Main St" this returns "Home (1 Main St)"; with no label it
		// returns the body alone.
		return label == null ? super.getBody() : label + " (" + super.getBody() + ")";
	}
}
