/*
 * Pairs a PPhoneAddress with a Type category, a display label and a store row id. The address is
 * final and the type has no setter, so only the label and row id can change after construction.
 */
package com.ralratia.lib.core.data;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;

public class FavouriteAddress {
	
	public static enum Type {
		PICKFROMMAP,
		SUGGESTION,
		HISTORICAL,
		FAVOURITE;
	}

	private long rowId;
	private final PPhoneAddress address;
	private Type type;
	private String label;

	public FavouriteAddress(long rowId, final PPhoneAddress address, final Type type, final String label) {
		this.rowId = rowId;
		this.address = address;
		this.type = type;
		this.label = label;
	}

	/**
	 * rowId is not assigned here, so it keeps Java's default of 0 until setRowId is called.
	 */
	public FavouriteAddress(final PPhoneAddress address, final Type type, final String label) {
		this.address = address;
		this.type = type;
		this.label = label;
	}

	public long getRowid() {
		return this.rowId;
	}

	public void setRowId(long id) {
		this.rowId = id;
	}

	public PPhoneAddress getAddress() {
		return this.address;
	}

	public Type getType() {
		return this.type;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
