/*
 * Immutable record of a stored address: all four fields are final, set only by the constructor and
 * exposed by getters. Unlike FavouriteAddress, it carries a last-used timestamp and a source
 * string in place of a Type and label.
 */
package com.ralratia.lib.core.data;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;

public class LegacyFavouriteAddress {
	private final long rowid;
	private final PPhoneAddress address;
	private final long lastUsedTimestamp;
	private final String source;

	public LegacyFavouriteAddress(final long rowid, final PPhoneAddress address,
			final long lastUsedTimestamp, final String source) {
		this.rowid = rowid;
		this.address = address;
		this.lastUsedTimestamp = lastUsedTimestamp;
		this.source = source;
	}

	public long getRowid() {
		return this.rowid;
	}

	public PPhoneAddress getAddress() {
		return this.address;
	}

	public long getLastUsedTimestamp() {
		return this.lastUsedTimestamp;
	}

	public String getSource() {
		return this.source;
	}
}
