package com.torrazo.systemconsole.internal.plugin.jtag;

/**
 * Lazily created singleton lock object for synchronization with JNI calls.
 */
public class JNILock {

	private static volatile JNILock instance = null;

	public static JNILock getInstance() {
		// Double-checked locking. The volatile field makes the unlocked fast path see a fully
		// built instance.
		if (JNILock.instance == null) {
			synchronized (JNILock.class) {
				if (JNILock.instance == null)
					JNILock.instance = new JNILock();
			}
		}
		return JNILock.instance;
	}
}
