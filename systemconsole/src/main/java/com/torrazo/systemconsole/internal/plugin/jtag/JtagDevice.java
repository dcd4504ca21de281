package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.ident.IdentMatcher;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.BaseDeviceConnection;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class JtagDevice extends SystemNode implements IJtagDevice, JtagIdentChannelFactory.IJtagIdentProvider {

	private final String deviceName;
	private final BaseDeviceConnection dc;
	private final IIdentChannelFactory icf;
	private List<NodeInfo> nodes = Collections.<NodeInfo> emptyList();

	/**
	 * Weak references to freeze listeners.
	 */
	private final List<WeakReference<FreezeListener>> listeners = new LinkedList<WeakReference<FreezeListener>>();

	/**
	 * Counts nested freeze calls. Only the change from 0 to 1 freezes the device, and only the
	 * change from 1 to 0 thaws it.
	 */
	private AtomicInteger frozen = new AtomicInteger();

	private AtomicBoolean hasBeenFrozen = new AtomicBoolean();

	protected JtagDevice(String name) {
		this(name, name);
	}

	protected JtagDevice(String nodeName, String deviceName) {
		super(nodeName);
		this.deviceName = deviceName;
		dc = new BaseDeviceConnection(this, deviceName, IDeviceConnection.Type.JTAG);
		icf = new JtagIdentChannelFactory(this);
		putInterface(IJtagDevice.class, this);
		putInterface(IDeviceConnection.class, dc);
		// The programmer is constructed here and the instance is not kept.
		new SofProgrammer(this);
	}

	protected void updateIds(int deviceId, int usercode, BigInteger identRom) {
		this.dc.setDeviceID(deviceId);
		this.dc.setJtagUsercode(usercode);
		this.dc.setIdentRom(identRom);
	}

	public String getDeviceName() {
		return deviceName;
	}

	public BigInteger getDesignHash() {
		return dc.getDesignHash();
	}

	public IIdentChannelFactory getIdentChannelFactory() {
		return icf;
	}

	public void setDeviceIdent(int number) {
		dc.setDeviceInstance(number);
	}

	public void freeze() {

		// If we were already frozen then there's nothing to do.

		if (frozen.getAndIncrement() > 0)
			return;

		// Disconnect and then notify listeners.

		doFreeze();
		callFreezeListeners(true);
	}

	protected void doFreeze() {
	};

	public void thaw() {

		// Loop until frozen is reduced by one.

		while (true) {
			int f = frozen.get();
			// Thawing a device that is not frozen does nothing, so the count never goes below
			// zero.
			if (f <= 0)
				return;
			// Retries when another thread changes the count between the read and the update.
			if (frozen.compareAndSet(f, f - 1)) {
				if (f == 1) {
					// Set on the final thaw, so the next mergeNodes rebuilds the children even if
					// the nodes look unchanged.
					hasBeenFrozen.set(true);
					callFreezeListeners(false);
				}
				break;
			}
		}
	}

	public boolean isFrozen() {
		return frozen.get() > 0;
	}

	/**
	 * Adds a listener to this class. Only weak references are stored.
	 * 
	 * @param l listener
	 */
	public synchronized void addFreezeListener(FreezeListener l) {
		listeners.add(new WeakReference<FreezeListener>(l));
	}

	/**
	 * Removes a listener from this class.
	 * 
	 * @param l listener
	 */
	public synchronized void removeFreezeListener(FreezeListener l) {
		List<WeakReference<FreezeListener>> removed = new ArrayList<WeakReference<FreezeListener>>();
		for (WeakReference<FreezeListener> ref : listeners) {
			FreezeListener ll = ref.get();
			if (ll != null) {
				// Matches by identity. References whose listener has been collected are also
				// dropped.
				if (ll != l)
					continue;
			}
			removed.add(ref);
		}
		listeners.removeAll(removed);
	}

	/**
	 * Calls all the freeze listeners when the master freeze is changed.
	 * 
	 * @param f true if frozen
	 */
	private void callFreezeListeners(boolean f) {

		// Gather the live listeners

		List<FreezeListener> result;
		// The live listeners are copied under the lock, and the callbacks run without holding it.
		synchronized (this) {
			result = new ArrayList<FreezeListener>(listeners.size());
			for (WeakReference<FreezeListener> ref : listeners) {
				FreezeListener ll = ref.get();
				if (ll != null)
					result.add(ll);
			}
		}

		// Notify outside the sync block

		for (FreezeListener l : result) {
			l.setFrozen(f);
		}
	}

	/**
	 * Merge in the results of a discovery run
	 * 
	 * @param qnodes new nodes
	 * @param serial serial number
	 * @param firstPosition true for the first one
	 * @throws Exception if anything goes wrong
	 */
	void mergeNodes(List<NodeInfo> qnodes, String serial, boolean firstPosition) throws Exception {

		dc.setSerial(serial);
		// Legacy matching is allowed only for the first device on the cable.
		dc.setAllowLegacyMatch(firstPosition);
		boolean hubPossible = isHubPossible();
		if (hubPossible) {
			IdentMatcher.getIdentMatcher(getInterface(ISystemConsole.class)).identifyConnection(icf);
		}

		// compareAndSet clears the flag. When the flag was set, the node comparison is skipped and
		// the children are rebuilt.
		if (hasBeenFrozen.compareAndSet(true, false) || !nodesUnchanged(nodes, qnodes)) {
			removeChildren(Collections.unmodifiableList(nodes));

			// Create a fixed number of children for this device

			nodes = new ArrayList<NodeInfo>(qnodes);
			addChildren(0, Collections.unmodifiableList(nodes));

			// Enabled after the new children are in place.
			dc.enable(hubPossible);

			ISystemFilesystem fs = getInterface(ISystemFilesystem.class);
			if (fs != null) {
				for (NodeInfo node : nodes) {
					ServiceManager.addServiceInstanceLink(fs, node, IJtagChannelFactory.class);
					ServiceManager.addServiceInstanceLink(fs, node, IDebugMarker.class);
				}
			}
		} else {
			dc.enable(hubPossible);

			// Notify all nodes that they have changed

			for (NodeInfo node : nodes) {
				// Unchanged nodes are kept and given a rescan request, which RescanSource
				// listeners below them receive.
				node.fireNodeChanged(IRescanRequest.class);
			}
		}
	}

	/**
	 * Test the given nodes.
	 * 
	 * @param prev previous nodes
	 * @param current current nodes
	 * @return true if the sets are the same
	 */
	private static boolean nodesUnchanged(List<NodeInfo> prev, List<NodeInfo> current) {
		if (prev.size() != current.size())
			return false;
		for (int i = 0; i < prev.size(); i++) {
			NodeInfo prevInfo = prev.get(i);
			NodeInfo currentInfo = current.get(i);
			// Compared position by position, so a reorder counts as changed.
			if (prevInfo.getEncodedForm() != currentInfo.getEncodedForm()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Queries the list of child nodes.
	 * 
	 * @return child nodes
	 * @throws Exception if anything goes wrong
	 */
	protected abstract List<NodeInfo> queryNodes() throws Exception;

	protected void mergeFrom(JtagDevice replacement) {
		// Do nothing default.
	}

	public String getCableName() {
		return null;
	}

	public int getTapPosition() {
		final List<ISystemNode> devices = getParent().getChildren();
		// Returns the position among the parent's children, or -1 if this device is not one of
		// them.
		return devices.indexOf(this);
	}

	public ISystemNode getNode() {
		return this;
	}

	public abstract int getDeviceID();

	/**
	 * @return default value.
	 */

	public int getIrLength() {
		return 10;
	}

	/**
	 * Normal instances of JtagDevice do not have a hub embedded in them.
	 * 
	 * @return default value.
	 */
	public boolean isHubPossible() {
		return false;
	}

	public int getUsercode() {
		return -1;
	}

	public IJtagChannel openIdentChannel() throws ChannelException, InterruptedException {
		throw new UnsupportedOperationException();
	}

}
