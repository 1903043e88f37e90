/*
 * Contract for receiving one resolved location once a location search ends.
 */
package com.almero.app.safetymode.interfaces;

import com.almero.app.safetymode.location.ExtendedLocation;

public interface ICallBackLocation {
	public void update(ExtendedLocation location);
}
