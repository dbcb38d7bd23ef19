package com.lorlemex.data.dto;

/**
 * Base institution record; fields are package-private so FiDetailDto can parcel them directly.
 */
public class FiDto {
    long fiId;
    String fiName;
    boolean provideCredentials;

    /**
     * Leaves provideCredentials at its default of false.
     */
    public FiDto(long fiId, String fiName) {
        super();
        this.fiId = fiId;
        this.fiName = fiName;
    }

    public FiDto(long fiId, String fiName, boolean provideCredentials) {
        super();
        this.fiId = fiId;
        this.fiName = fiName;
        this.provideCredentials = provideCredentials;
    }

    /**
     * No-argument form leaves fiId at zero and fiName null.
     */
    public FiDto()
    {

    }

    /**
     * @return the fiId
     */
    public long getFiId() {
        return fiId;
    }


    /**
     * Set the fiId
     * @param fiId the fiId to set
     */
    public void setFiId(final long fiId) {
        this.fiId = fiId;
    }


    /**
     * @return the fiName
     */
    public String getFiName() {
        return fiName;
    }


    /**
     * Set the fiName
     * @param fiName the fiName to set
     */
    public void setFiName(final String fiName) {
        this.fiName = fiName;
    }

    /**
     * @return the provideCredentials
     */
    public boolean getProvideCredentials() {
        return provideCredentials;
    }

    /**
     * Set the provideCredentials
     * @param provideCredentials the provideCredentials to set
     */
    public void setProvideCredentials(boolean provideCredentials) {
        this.provideCredentials = provideCredentials;
    }

}
