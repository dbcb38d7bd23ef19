/*
 * Plain mutable holder for one entry in a list of data files the user can open. Each field is
 * written by its setter and read back exactly as set, with no checks. Strings stay null and the
 * user id stays 0 until their setters run.
 */
package com.lorlemex.data.dto;

/**
 * One desktop data file the user can open: the client type that wrote it, its name and id, the
 * user id it belongs to and an optional profile name.
 */
public class DataSetDto {
    /**
     * Text naming the kind of client that produced the file; this class does not interpret it.
     */
    private String clientType;
    private String quickenFileName;
    private String quickenFileID;
    /**
     * Primitive, so an unset user id reads as 0.
     */
    private long userID;
    private String profileName;

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getQuickenFileName() {
        return quickenFileName;
    }

    public void setQuickenFileName(String quickenFileName) {
        this.quickenFileName = quickenFileName;
    }

    public void setQuickenFileID(String quickenFileID) {
        this.quickenFileID = quickenFileID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
