package com.bbpos.emv;

/**
 * A way a card enters the reader: the entry mode and the reader's name for it ("MSR" magnetic
 * stripe head, "ICC" chip slot). For a card found by pollCard, the name is its masked PAN.
 */
public final class CardEntryInfo {
	public final EmvSwipeController.CardEntryMode mode;
	public final String name;

	/**
	 * Package-private: only the SDK creates these, and callers read the final fields.
	 */
	CardEntryInfo(final EmvSwipeController.CardEntryMode mode, final String name) {
		this.mode = mode;
		this.name = name;
	}

	@Override
	public String toString() {
		return mode + " " + name;
	}
}
