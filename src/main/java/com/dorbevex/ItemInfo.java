/*
 * Reads one item's JSON object into immutable fields. Any missing key that is read throws
 * JSONException. Fields that do not apply keep their defaults of null or 0.
 */
package com.dorbevex;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemInfo {
	private String description, type, name, unlockType;
	private int unlockParam, anchorX, anchorY, maxTorque, maxSpeed;
	private boolean unlockable;

	public ItemInfo(final JSONObject item) throws JSONException {
		description = item.getString("info");
		type = item.getString("type");
		name = item.getString("name");
		unlockable = item.getBoolean("isUnlockable");

		// The unlock type and parameter are read only for unlockable items.
		if (unlockable) {
			unlockType = item.getString("unlockType");
			unlockParam = item.getInt("unlockParam");
		}

		// Anchors apply only to hats and tires, and torque and speed only to cars.
		if (type.equals("hat") || type.equals("tire")) {
			anchorX = item.getInt("anchorX");
			anchorY = item.getInt("anchorY");
		} else if (type.equals("car")) {
			// mass is required but not stored
			item.getInt("mass");
			maxTorque = item.getInt("maxTorque");
			maxSpeed = item.getInt("maxSpeed");
		}
	}

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	public final String getUnlockType() {
		return unlockType;
	}

	public final int getUnlockParam() {
		return unlockParam;
	}

	public final boolean isUnlockable() {
		return unlockable;
	}

	public final int getAnchorX() {
		return anchorX;
	}

	public final int getAnchorY() {
		return anchorY;
	}

	public final int getMaxTorque() {
		return maxTorque;
	}

	public final int getMaxSpeed() {
		return maxSpeed;
	}
}
