/*
 * Building card settings filled from JSON by Gson. The constants give the meaning of each mode
 * value.
 */
package com.renteria.communication.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LowBuildingConfig {
	/**
	 * Mapped from the JSON key "dcMethod". Its values correspond to the LIMIT_ constants, and a
	 * missing key leaves 0, LIMIT_UNDEFINED.
	 */
	@Expose
	@SerializedName("dcMethod")
	private int cardLimitMode;
	/**
	 * Mapped from "activeCardMethod". Its values correspond to the ACTIVE_ constants, and a
	 * missing key leaves 0, ACTIVE_ADDITIONAL_CARD.
	 */
	@Expose
	@SerializedName("activeCardMethod")
	private int cardActiveCardMode;

	public static final int LIMIT_UNDEFINED = 0;
	public static final int LIMIT_MAIN_CARD_ANY = 1;

	public static final int ACTIVE_ADDITIONAL_CARD = 0;
	public static final int ACTIVE_ALL_CARD = 1;

	public int getCardLimitMode() {
		return cardLimitMode;
	}

	public int getCardActiveCardMode() {
		return cardActiveCardMode;
	}
}
