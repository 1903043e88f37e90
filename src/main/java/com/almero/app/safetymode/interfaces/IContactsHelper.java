/*
 * Callback contract for handing a list of contact profiles to a listener.
 */
package com.almero.app.safetymode.interfaces;

import com.almero.app.safetymode.PeopleProfile;

import java.util.ArrayList;

public interface IContactsHelper {
	public void updateContacts(ArrayList<PeopleProfile> peoples);
}
