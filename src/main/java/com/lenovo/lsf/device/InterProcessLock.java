/*
 * Gives processes a shared lock keyed by a string. The key's MD5 digest, hex-encoded, names a
 * .lock file in the external storage root, and tryLock holds an exclusive FileLock on that file
 * until release. One instance holds at most one lock, and release resets its fields so tryLock can
 * be called again.
 */
package com.lenovo.lsf.device;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InterProcessLock {

	private File lockFile;

	private FileOutputStream lockStream;

	private FileLock fileLock;

	public InterProcessLock() {
		this.lockFile = null;
		this.lockStream = null;
		this.fileLock = null;
	}

	static private File computeLockFileName(String key) {
		String hexSum;
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("InterProcessLock", e.getLocalizedMessage());
			return null;
		}

		digest.update(key.getBytes());

		hexSum = HexEncoder.encode(digest.digest());

		return new File(Environment.getExternalStorageDirectory(), hexSum + ".lock");
	}

	public boolean tryLock(String keyName) {
		boolean retSuccess = true;

		// Already holding a lock, it returns true without looking at keyName.
		if (fileLock != null) {
			return true;
		}

		lockFile = computeLockFileName(keyName);
		if (lockFile == null) {
			return retSuccess;
		}

		try {
			lockStream = new FileOutputStream(lockFile);
		} catch (FileNotFoundException e) {
			Log.e("InterProcessLock", e.getLocalizedMessage());
			return retSuccess;
		}

		try {
			// FileChannel.lock blocks until no other process holds the file. On IOException the
			// stream is closed and false is returned.
			fileLock = lockStream.getChannel().lock();
		} catch (IOException e) {
			retSuccess = false;
			try {
				lockStream.close();
			} catch (IOException e1) {
				Log.e("InterProcessLock", e.getLocalizedMessage());
			}
			lockStream = null;
		}

		return retSuccess;
	}

	public void release() {
		// Does nothing when no lock is held, and errors from release or close are ignored.
		if (fileLock != null) {
			try {
				fileLock.release();
			} catch (IOException e) {
				//do nothing.
			}

			try {
				lockStream.close();
			} catch (IOException e) {
				//do nothing.
			}

			fileLock = null;
			lockStream = null;
			lockFile = null;
		}
	}
}
