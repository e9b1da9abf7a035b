/*
 * Holds one Wi-Fi profile as a plain serializable bean: an SSID, its password, a display name, a
 * last-used text and a flag for profiles that came from a fleet sync, each read and written
 * through its own getter and setter with no checks.
 */
package com.ixroria.hd100client;

import java.io.Serializable;

/**
 * One saved HD 100 profile, kept in deviceDetailsList.bin.
 */
public class DeviceDetails implements Serializable {

    /**
     * Fixed so that Java serialization keeps reading stored lists after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fields start empty rather than null, so a new profile's getters return empty strings until a
     * setter changes them.
     */
    private String ssid = "";
    private String password = "";
    private String profileName = "";
    private String lastUsed = "";
    private boolean fleet = false;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(String lastUsed) {
        this.lastUsed = lastUsed;
    }

    public boolean isFleet() {
        return fleet;
    }

    public void setFleet(boolean fleet) {
        this.fleet = fleet;
    }
}
