/*
 * Keeps a process-wide list of accounts used locally, plus one bound account that setAccountBind
 * moves to the front. Every instance method synchronizes on the single object from getInstance, so
 * the list and the bound account change together. readAccount loads the list from a file under a
 * given directory, at most once per instance, and writeAccount saves the whole list back. Whenever
 * the bound account is cleared and the list is not empty, its first entry becomes the bound one.
 */
package org.elmetra.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本类的主要功能为：<br>
 *     1. 记录本地曾经登陆过的帐号信息.<br>
 *     
 */
public final class AccountRecord {
	private static final Logger msLogger;

	private static final String RECORD_DATABASE = "tb_hzgames_account.tab";
	private static AccountRecord msInstance;

	private ArrayList<AccountInfo> mAccountList;
	private AccountInfo mAccountBind;
	/**
	 * Set after the first readAccount call that finds the file, even if reading fails, so later
	 * calls never reload.
	 */
	private boolean mAlreadyLoaded;

	static {
		msLogger = LoggerFactory.getLogger(AccountRecord.class);
		msInstance = null;
	}

	private AccountRecord() {
		this.mAccountList = new ArrayList<AccountInfo>();
		this.mAccountBind = null;
		this.mAlreadyLoaded = false;
	}

	public synchronized static AccountRecord getInstance() {
		if (AccountRecord.msInstance == null) {
			AccountRecord.msInstance = new AccountRecord();
		}
		return AccountRecord.msInstance;
	}

	/**
	 * Falls back to the first entry and keeps it as bound; returns null only when nothing is bound
	 * and the list is empty.
	 */
	public synchronized AccountInfo getAccountBind() {
		if (this.mAccountBind == null && !this.mAccountList.isEmpty()) {
			this.mAccountBind = this.mAccountList.get(0);
		}
		return this.mAccountBind;
	}

	/**
	 * Removing before re-adding keeps one copy: with [A,B,C], binding B gives [B,A,C], and binding
	 * a new D gives [D,A,B,C]. An entry with the same ID is replaced by the passed object. Null
	 * leaves the list unchanged and binds its first entry, or null if empty.
	 */
	public synchronized AccountInfo setAccountBind(final AccountInfo account) {
		this.mAccountBind = account;
		this.mAccountList.remove(this.mAccountBind);
		if (this.mAccountBind != null) {
			this.mAccountList.add(0, this.mAccountBind);
		}
		else if (!this.mAccountList.isEmpty()) {
			this.mAccountBind = this.mAccountList.get(0);
		}
		return this.mAccountBind;
	}

	public synchronized int getAccountCount() { return this.mAccountList.size(); }

	public synchronized AccountInfo getAccount(final int index) {
		AccountInfo retVal = null;
		// Only the upper bound is checked; a negative index reaches ArrayList.get and throws
		// IndexOutOfBoundsException.
		if (this.mAccountList.size() > index) {
			retVal = this.mAccountList.get(index);
		}
		return retVal;
	}

	/**
	 * Linear scan; returns the first entry whose ID matches, or null.
	 */
	public synchronized AccountInfo getAccountById(final String accountID) {
		AccountInfo retVal = null;
		for (final AccountInfo account : this.mAccountList) {
			if (account.getAccountID().equals(accountID)) {
				retVal = account;
				break;
			}
		} // the for statement
		return retVal;
	}

	/**
	 * With [A,B] bound to A, remove(0) gives [B] bound to B.
	 */
	public synchronized AccountInfo remove(final int index) {
		AccountInfo retVal = null;
		if (this.mAccountList.size() > index) {
			retVal = this.mAccountList.remove(index);
			if (this.mAccountBind != null && this.mAccountBind.equals(retVal)) {
				this.mAccountBind = null;
			}
			if (this.mAccountBind == null && !this.mAccountList.isEmpty()) {
				this.mAccountBind = this.mAccountList.get(0);
			}
		}
		return retVal;
	}

	/**
	 * Matches by ID through equals, so a different object with a bound account's ID still clears
	 * and reassigns the binding.
	 */
	public synchronized void remove(final AccountInfo account) {
		if (this.mAccountBind != null && this.mAccountBind.equals(account)) {
			this.mAccountBind = null;
		}
		this.mAccountList.remove(account);
		if (this.mAccountBind == null && !this.mAccountList.isEmpty()) {
			this.mAccountBind = this.mAccountList.get(0);
		}
	}

	public synchronized void writeAccount(final String databankRoot) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream不会自己创建目录
			fos = new FileOutputStream(databankRoot + "/" + AccountRecord.RECORD_DATABASE);
			oos = new ObjectOutputStream(fos);
			// The file holds an int count followed by that many AccountInfo objects, the layout
			// readAccount expects.
			oos.writeInt(this.mAccountList.size());
			for (AccountInfo account : this.mAccountList) {
				oos.writeObject(account);
			}
		}
		catch (Exception err) {
			// Failures are only logged, so callers cannot tell that the save did not happen.
			AccountRecord.msLogger.error(AccountRecord.class.getName() + "#writeAccount() error occurred!!!", err);
		}
		finally {
			if (oos != null) {
				try {
					// Closing the object stream flushes its buffer and closes fos as well; the
					// later fos.close repeats that close.
					oos.close();
				}
				catch (Exception err) {
					AccountRecord.msLogger.debug(AccountRecord.class.getName() + "#writeAccount() error occured!!!",
							err);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (Exception err) {
					AccountRecord.msLogger.debug(AccountRecord.class.getName() + "#writeAccount() error occurred!!!",
							err);
				}
			}
		}
	}

	public synchronized void readAccount(final String databankRoot) {
		final File record = new File(databankRoot, AccountRecord.RECORD_DATABASE);
		// The flag is set only when the file exists, so a missing file lets a later call load it
		// once it appears.
		if (record.exists() && !this.mAlreadyLoaded) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
				fis = new FileInputStream(record);
				ois = new ObjectInputStream(fis);
				for (int i = 0, size = ois.readInt(); i < size; i++) {
					accounts.add((AccountInfo)ois.readObject());
				} // the for statement
				// The list is replaced only after every entry reads; a failure midway keeps the
				// old list. The bound account is not reset and may refer to an object from before
				// the load.
				this.mAccountList = accounts;
			}
			catch (Exception err) {
				AccountRecord.msLogger.debug(AccountRecord.class.getName() + "#readAccount() error occurred!!!", err);
			}
			finally {
				if (ois != null) {
					try {
						ois.close();
					}
					catch (Exception err) {
						AccountRecord.msLogger.debug(AccountRecord.class.getName() + "#readAccount() error occurred!!!",
								err);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					}
					catch (Exception err) {
						AccountRecord.msLogger.debug(AccountRecord.class.getName() + "#readAccount() error occurred!!!",
								err);
					}
				}
			}
			this.mAlreadyLoaded = true;
		}
	}
}
