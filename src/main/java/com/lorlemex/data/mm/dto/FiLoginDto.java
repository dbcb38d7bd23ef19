/*
 * Holds one login record's display and state data: name, status codes, timestamps, credential
 * flags, logo, links and an error message. Each boolean setter compares the new value with the
 * current one and returns true only when it stores a change, so a caller can tell whether an
 * update altered anything. The state checks isFrozen, isFrozenState, isAllLinked and
 * isCredentialsNeeded all read mintStatus, not status. getErrorHeadline and getErrorSubtext read
 * errorMessage either as JSON or as plain text, falling back to the raw text, and hasIssues
 * combines a non-empty message with the frozen check.
 */
package com.lorlemex.data.mm.dto;

import android.util.Log;

import com.lorlemex.data.mm.AbstractDto;

import org.json.JSONObject;

public class FiLoginDto extends AbstractDto
{
	/**
	 * Checked against mintStatus by isCredentialsNeeded; it lies outside the 960 to 965 frozen
	 * range, so it never counts as frozen.
	 */
	public static final int FI_LOGIN_STATUS_CREDENTIALS_NEEDED = 5000;
	public static final int FI_LOGIN_STATUS_CLOSED = 951;
	
	/* Frozen States */
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING = 960;
	/**
	 * The frozen codes run contiguously from NOT_REFRESHING (960) to NOT_REFRESHING_UNSUPPORTED
	 * (965), and isFrozenState tests that numeric range, so a new frozen code must fall inside it
	 * or the range check must change with it.
	 */
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING_ALL_LINKED = 961;
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING_NEEDS_LINKS = 962;
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING_RECONNECTING = 963;
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING_RECONNECT_FAILED = 964;
	public static final int FI_LOGIN_STATUS_NOT_REFRESHING_UNSUPPORTED= 965;	
	
    private long id;
    /**
     * Boxed so it can hold null; it is read and written through getLastUpdatedTime and
     * setLastUpdatedTime, apart from the String field lastUpdated.
     */
    private Long lastUpdateTime;
    private String fiName;
    /**
     * Stored and change-checked by setStatus, but none of the state checks in this class read it;
     * they use mintStatus.
     */
    private int status;
    private String lastUpdated;
    private boolean provideCredentials;
    private String blobCredentials;
    private String phone;
    private String logo;
    private String url;
    private String csMessage;
    private String csMessageLink;
    private String errorMessage;
    /**
     * Defaults: isManual and isHost start false and isTerminal starts true, so a new object
     * reports terminal until setTerminal(false) is called.
     */
    private boolean isManual = false;
    private boolean isTerminal = true;
    private int mintStatus;
    private boolean isHost = false;
    
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getFiName() {
        return fiName;
    }
    public boolean setFiName(String name) {
        // Change-detecting setter: when the equals helper from AbstractDto finds the old and new
        // values alike, the field is left alone and false is returned; otherwise the value is
        // stored and true is returned. The other boolean setters follow the same pattern.
        if (equals(fiName, name)) {
            return false;
        } else {
            fiName = name; 
            return true;
        }
    }

    public int getStatus() {
        return status;
    }
    public boolean setStatus(int status) {
        if (this.status==status) {
            return false;
        } else {
            this.status = status; 
            return true;
        }
    }
    /**
     * Example: 963 (NOT_REFRESHING_RECONNECTING) gives true, while 951 (CLOSED) and 5000
     * (CREDENTIALS_NEEDED) give false.
     */
    public static boolean isFrozenState(int mintStatus) {
        return mintStatus>=960 && mintStatus<=965;
    }    
    public int getMintStatus() {
        return mintStatus;
    }
    public boolean setMintStatus(int mintStatus) {
        if (this.mintStatus==mintStatus) {
            return false;
        } else {
            this.mintStatus = mintStatus; 
            return true;
        }
    }
    public boolean isAllLinked() {
        return mintStatus==FiLoginDto.FI_LOGIN_STATUS_NOT_REFRESHING_ALL_LINKED;
    }
    public boolean isFrozenState() {
        return isFrozenState(mintStatus);
    }
    /**
     * Gives the same result as isFrozenState(); both delegate to the static range check on
     * mintStatus.
     */
    public  boolean isFrozen() {
        return isFrozenState(mintStatus);
    }
    public boolean isCredentialsNeeded() {
        return mintStatus==FiLoginDto.FI_LOGIN_STATUS_CREDENTIALS_NEEDED;
    }
    
    public String getLastUpdated() {
        return lastUpdated;
    }
    public boolean setLastUpdated(String lastUpdated) {
        if (equals(this.lastUpdated, lastUpdated)) {
            return false;
        } else {
            this.lastUpdated = lastUpdated; 
            return true;
        }
    }
    
    public Long getLastUpdatedTime() {
        return lastUpdateTime;
    }
    public boolean setLastUpdatedTime(Long lastUpdateTime) {
        if (equals(this.lastUpdateTime, lastUpdateTime)) {
            return false;
        } else {
            this.lastUpdateTime = lastUpdateTime; 
            return true;
        }
    }
    
    public boolean getProvideCredentials() {
        return provideCredentials;
    }
    public boolean setProvideCredentials(boolean provideCredentials) {
        if (this.provideCredentials==provideCredentials) {
            return false;
        } else {
            this.provideCredentials = provideCredentials; 
            return true;
        }
    }

    public String getBlobCredentials() {
        return blobCredentials;
    }
    public boolean setBlobCredentials(String blobCredentials) {
        if (equals(this.blobCredentials, blobCredentials)) {
            return false;
        } else {
            this.blobCredentials = blobCredentials; 
            return true;
        }
    }    
    
    public String getPhone() {
        return phone;
    }
    public boolean setPhone(String phone) {
        if (equals(this.phone, phone)) {
            return false;
        } else {
            this.phone = phone; 
            return true;
        }
    }    

    public String getLogo() {
        return logo;
    }
    public boolean setLogo(String logo) {
    	// A value starting with background: is cut down to a file name before the change check:
    	// the text between the first ( and the first ) is taken, then everything after its last
    	// slash, so background:url(a/b/x.png) becomes x.png.
    	if (logo!=null && logo.startsWith("background:")) {
    		int ix1 = logo.indexOf('(');
    		int ix2 = logo.indexOf(')');
    		// If either parenthesis is missing or the ) comes first, the value is stored
    		// unchanged, prefix included.
    		if (ix1>=0 && ix2>ix1) {
    			logo = logo.substring(ix1+1,ix2);
    			ix1 = logo.lastIndexOf('/');
    			// Without a slash, the whole text inside the parentheses is kept.
    			if (ix1>=0) {
    				logo = logo.substring(ix1+1);
    			}
    		}
    	}    	
        if (equals(this.logo, logo)) {
            return false;
        } else {
            this.logo = logo; 
            return true;
        }
    }
    public String getUrl() {
        return url;
    }
    public boolean setUrl(String url) {
        if (equals(this.url, url)) {
            return false;
        } else {
            this.url = url; 
            return true;
        }
    }  
    
    public String getCsMessage() {
        return csMessage;
    }
    public boolean setCsMessage(String csMessage) {
        if (equals(this.csMessage, csMessage)) {
            return false;
        } else {
            this.csMessage = csMessage; 
            return true;
        }
    } 


    public String getCsMessageLink() {
        return csMessageLink;
    }
    public boolean setCsMessageLink(String csMessageLink) {
        if (equals(this.csMessageLink, csMessageLink)) {
            return false;
        } else {
            this.csMessageLink = csMessageLink; 
            return true;
        }
    } 

    
    public String getErrorMessage() {
        return errorMessage;
    }
    public boolean setErrorMessage(String errorMessage) {
        if (equals(this.errorMessage, errorMessage)) {
            return false;
        } else {
            this.errorMessage = errorMessage; 
            return true;
        }
    }    
    
    public String getErrorHeadline() {
        String headline = null;
        // A null, empty or whitespace-only message gives null without any parsing.
        if (errorMessage==null || errorMessage.trim().length()==0) {
            // nothing to parse... null
        } else {
            try {
                JSONObject json = new JSONObject(errorMessage);
                if (json.has("headline")) {
                    // A headline that is blank after trimming returns null here; it does not fall
                    // back to the raw message.
                    return trimmedString(json.getString("headline"));
                } else {
                    // Valid JSON without a headline key returns the raw JSON text as the headline.
                    headline = errorMessage;
                }
            } catch( Exception e ) {
                // Text that does not parse as a JSON object is treated as a plain message and
                // returned whole, after an error log entry.
                headline = errorMessage;
                Log.e("com.lorlemex.data", "error parsing error message:"+errorMessage);
            }
        }
        return headline;
    }   
    public String getErrorSubtext() {
        String subtext = null;
        if (errorMessage==null || errorMessage.trim().length()==0) {
            // nothing to parse... null
        } else {
            try {
                JSONObject json = new JSONObject(errorMessage);
                // Only a screens object holding a subtext key returns early; a missing key leaves
                // subtext null, so the raw message is used below.
                if (json.has("screens")) {
                    // getJSONObject throws when screens is not an object, which lands in the catch
                    // and yields the raw message.
                    JSONObject screens = json.getJSONObject("screens");
                    if (screens.has("subtext")) {
                        return trimmedString(screens.getString("subtext"));
                    }
                }
            } catch( Exception e ) {
                subtext = errorMessage;
                Log.e("com.lorlemex.data", "error parsing error message:"+errorMessage);
            }
            if (subtext==null) {
                subtext = errorMessage;
            }
            
        }
        return subtext;
    }
    /**
     * Returns the trimmed text, or null when the input is null or only whitespace.
     */
    private String trimmedString(String string) {
        String ret = null;
        if (string!=null) {
            string = string.trim();
            if (string.length()>0) {
                ret = string;
            }
        }
        return ret;
    }

    public boolean hasIssues() {
        // && binds tighter than ||, so this is true when the message is non-empty or mintStatus is
        // frozen; a whitespace-only message counts, since only its length is checked.
        return errorMessage!=null && errorMessage.length()!=0 || isFrozen();
    }
    
    public boolean isManual() {
        return isManual;
    }
    public boolean setManual(boolean isManual) {
        if (this.isManual==isManual) {
            return false;
        } else {
            this.isManual = isManual; 
            return true;
        }        
    }
    
    public boolean isTerminal() {
        return isTerminal;
    }
    public boolean setTerminal(boolean isTerminal) {
        if (this.isTerminal==isTerminal) {
            return false;
        } else {
            this.isTerminal = isTerminal; 
            return true;
        }        
    }
    public boolean isHost() {
        return isHost;
    }
    public boolean setHost(boolean isHost) {
        if (this.isHost==isHost) {
            return false;
        } else {
            this.isHost = isHost; 
            return true;
        }        
    }
    
    @Override
    public String toString() {
        // Only id and name are printed.
        return "FiLoginDto [id=" + id + ", name=" + fiName +"]";
    }
    
}
