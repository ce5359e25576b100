/*
 * Holds one account's ID, display name, password and two bind flags, and serializes them by hand.
 * Every field is transient, so default serialization stores nothing, and writeObject and
 * readObject instead write and read the fields in one fixed order. Two instances are equal when
 * their account IDs match, which is what ArrayList removal and lookups rely on.
 */
package org.elmetra.account;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本类的主要功能为：<br>
 *     1. 保存一个帐号的信息.<br>
 *     
 */
public final class AccountInfo implements Serializable {
	private static final long serialVersionUID = 0x0000000000000000L;
	private transient int mVersionCode = 0;
	private transient String mAccountID = "";
	private transient String mAccountName = "";
	private transient String mPassword = "";
	private transient boolean mAccountBind = false;
	private transient boolean mPasswordBind = false;
	
	/**
	 * Only the ID and password are set here; the name stays empty and both bind flags start false.
	 */
	public AccountInfo(final String accountID, final String password) {
		this.mAccountID = accountID;
		this.mPassword = password;
	}
	
	/**
	 * A password and its bind flag are always replaced together.
	 */
	public void setPassword(final String password, final boolean bind) {
		this.mPassword = password;
		this.mPasswordBind = bind;
	}
	
	public void setAccountName(final String accountName, final boolean bind) {
		this.mAccountName = accountName;
		this.mAccountBind = bind;
	}
	
	public String getAccountID() { return this.mAccountID; }
	
	public String getAccountName() { return this.mAccountName; }
	
	public String getPassword() { return this.mPassword; }
	
	public boolean getAccountBind() { return this.mAccountBind; }
	
	public boolean getPasswordBind() { return this.mPasswordBind; }
	
	@Override
	public boolean equals(final Object compareVal) {
		boolean retVal = false;
		if (this == compareVal) {
			retVal = true;
		}
		else if (!(compareVal instanceof AccountInfo)) {
			retVal = false;
		}
		else {
			// 帐号ID相同即视为同一帐号
			final AccountInfo compareAccount = (AccountInfo)compareVal;
			// Name, password and flags are ignored, so two records with the same ID but different
			// passwords compare equal.
			retVal = this.mAccountID.equals(compareAccount.mAccountID);
		}
		return retVal;
	}
	
	private void writeObject(final ObjectOutputStream buffer) throws IOException {
		// The order here (an int, three strings, two booleans) must match readObject exactly; a
		// new field has to go into both at the same position.
		buffer.writeInt(this.mVersionCode);
		buffer.writeObject(this.mAccountID);
		buffer.writeObject(this.mAccountName);
		buffer.writeObject(this.mPassword);
		buffer.writeBoolean(this.mAccountBind);
		buffer.writeBoolean(this.mPasswordBind);
	}
	
	private void readObject(final ObjectInputStream buffer) throws IOException, ClassNotFoundException {
		// Reads in writeObject's order; data written in any other order fails with a cast or
		// stream error.
		this.mVersionCode = buffer.readInt();
		this.mAccountID = (String)buffer.readObject();
		this.mAccountName = (String)buffer.readObject();
		this.mPassword = (String)buffer.readObject();
		this.mAccountBind = buffer.readBoolean();
		this.mPasswordBind = buffer.readBoolean();
	}
}
