package com.obdelio.xmleditapp.vdrive;

import com.obdelio.netutil.PasswordUtil;

/**
 * A request to lock, unlock or query the locks for the file or directory
 * denoted by a FilePath. This class is used as a FilePath property value
 * to lock or unlock the file or directory denoted by the FilePath.
 *
 * @see FilePathLock
 */
public final class FilePathLockRequest {
	/**
	 * Only the drive fills locks: with the new lock after LOCK and with the current locks after
	 * QUERY. UNLOCK supplies the lock to release.
	 */
	public static enum Op { LOCK, UNLOCK, QUERY };

	private Op operation;
	private boolean shared;
	private String owner;
	FilePathLock[] locks; // for library internals

	public static FilePathLockRequest lockRequest(boolean shared, String owner) {
		// A null owner defaults to the current user's identifier, so a LOCK request always has an
		// owner.
		if (owner == null) {
			owner = PasswordUtil.getUserIdentifier();
		}

		FilePathLockRequest request = new FilePathLockRequest(Op.LOCK);
		request.shared = shared;
		request.owner = owner;
		return request;
	}

	public static FilePathLockRequest unlockRequest(FilePathLock lock) {
		if (lock == null) {
			throw new IllegalArgumentException("null lock");
		}

		FilePathLockRequest request = new FilePathLockRequest(Op.UNLOCK);
		// The lock to release goes in the locks array, which is why getLock also works for UNLOCK
		// requests.
		request.locks = new FilePathLock[] { lock };
		return request;
	}

	public static FilePathLockRequest queryRequest() {
		return new FilePathLockRequest(Op.QUERY);
	}

	private FilePathLockRequest(Op operation) {
		this.operation = operation;
	}

	public Op getOperation() {
		return operation;
	}

	/**
	 * Always <b>false</b> when the operation is QUERY.
	 */
	public boolean isShared() {
		return shared;
	}

	/**
	 * Always <b>null</b> when the operation is QUERY or UNLOCK.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the first of the locks, or null if there are none.
	 */
	public FilePathLock getLock() {
		return (locks == null || locks.length == 0 ? null : locks[0]);
	}

	/**
	 * The locks attached to this request.
	 *
	 * @see Drive
	 */
	public FilePathLock[] getLocks() {
		return locks;
	}
}
