/*
 * A search suggestion holding display text, a type and an optional address reference. It is used
 * for favourites, history entries and completion results shown in the floating search view.
 * Parcelling keeps only the type and the text. Equality and hashing depend only on the text.
 */
package com.ralratia.lib.ui.searchview;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.ralratia.lib.core.data.FavouriteAddress;

public class AddressSuggestion implements SearchSuggestion {
    /**
     * -1 means no row id has been set.
     */
    private long rowId = -1;

    private String body;
    private PAddressReference addressReference;
    private FavouriteAddress.Type type;

    public AddressSuggestion(FavouriteAddress.Type type, String body, PAddressReference addressReference) {
        this.type = type;
        this.body = body;
        this.addressReference = addressReference;
    }

    public PAddressReference getAddressReference() {
        return addressReference;
    }

    public FavouriteAddress.Type getType() {
        return type;
    }

    public void setType(FavouriteAddress.Type type) {
        this.type = type;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the type name and body are written, so an unparcelled suggestion has a null address
        // reference and a rowId of -1.
        dest.writeString(type.name());
        dest.writeString(body);
    }

    public static final Parcelable.Creator<AddressSuggestion> CREATOR = new Parcelable.Creator<AddressSuggestion>() {
        @Override
        public AddressSuggestion createFromParcel(Parcel in) {
            try {
                // A type name that matches no constant throws IllegalArgumentException, which is
                // turned into a null result. A null body also gives null.
                FavouriteAddress.Type type = FavouriteAddress.Type.valueOf(in.readString());
                String body = in.readString();

                if (body != null) {
                    return new AddressSuggestion(type, body, null);
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            return null;
        }

        @Override
        public AddressSuggestion[] newArray(int size) {
            return new AddressSuggestion[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a base AddressSuggestion never equals a subclass
        // instance, even when the text is the same.
        if (o == null || getClass() != o.getClass()) return false;

        AddressSuggestion that = (AddressSuggestion) o;

        // Type and reference are ignored. Two suggestions of the same class with body "Main 5" are
        // equal even if their references differ.
        return getBody() != null ? getBody().equals(that.getBody()) : that.getBody() == null;

    }

    @Override
    public int hashCode() {
        return getBody() != null ? getBody().hashCode() : 0;
    }

}
