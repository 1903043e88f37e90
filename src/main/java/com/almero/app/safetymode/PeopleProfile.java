/*
 * Holds one contact's name and phone number plus an emergency flag, which starts false unless the
 * four-argument constructor sets it. The fragment's contact list reads the name and number for
 * each row.
 */
package com.almero.app.safetymode;

public class PeopleProfile {

    private String mName;

    private String mPhoneNumber;

    private boolean isEmergency = false;

    public PeopleProfile(String name, String phoneNumber) {
        mName = name;
        mPhoneNumber = phoneNumber;
        isEmergency = false;
    }

    public PeopleProfile(String name, String phoneNumber, int phoneType, boolean emergency) {
        mName = name;
        mPhoneNumber = phoneNumber;
        isEmergency = emergency;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getNumber() {
        return mPhoneNumber;
    }

    public boolean isEmergency() {
        return isEmergency;
    }

    /**
     * Returns the value just stored.
     */
    public boolean setEmergency(boolean emergency) {
        isEmergency = emergency;
        return isEmergency;
    }

}
