/*
 * Holds one user's sign-on session values, all set once in the constructor and read through
 * getters only.
 */
package com.veltaria.android.cnngo.ireport.service;

import java.util.Date;

/**
 * Holds the basic single sign-on session metadata of a user.
 */
public class MsAuthSessionInfo {
    private String username;
    private String cnnId;
    private String authId;
    private Date expiration;
    
    public MsAuthSessionInfo(String username, String cnnId, String authId, Date expiration) {
        this.username = username;
        this.cnnId = cnnId;
        this.authId = authId;
        this.expiration = expiration;
    }

    public String getUsername() {
		return username;
	}

	public String getCnnId() {
		return cnnId;
	}

	public String getAuthId() {
		return authId;
	}

	/**
	 * Returns the stored Date object itself, so a caller changing it changes this session's
	 * expiration.
	 */
	public Date getExpiration() {
		return expiration;
	}

}
