/*
 * A system node for one JTAG cable, whose children are the devices found on it. mergeDevices takes
 * a fresh device list: it replaces the children when the sequence of device IDs has changed, and
 * otherwise merges each device in place. It then asks each device for its SLD nodes. Failures are
 * logged through the node's Logger interface instead of being thrown.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IBoardConnection;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.BoardConnection;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JtagCable extends SystemNode {

	/**
	 * Cable name as given, before '/' is replaced for the node name.
	 */
	private final String cableName;

	private List<JtagDevice> devices = Collections.emptyList();

	/**
	 * The node id replaces every '/' with '|', and the display name also turns the first bracketed
	 * part into parentheses, so "usb/1 [2-3]" gives id "usb|1 [2-3]" and name "usb|1 (2-3)".
	 */
	protected JtagCable(String cable) {
		super(cable.replace("/", "|"));
		setName(cable.replace("/", "|").replaceFirst("\\[([^\\]]+)\\]", "\\($1\\)"));
		this.cableName = cable;
		putInterface(JtagCable.class, this);
		putInterface(IBoardConnection.class, new JtagConnection());
	}

	void mergeDevices(List<JtagDevice> replacementDevices) {
		try {
			// A change in count, or in any device ID at the same position, swaps the whole child
			// list; otherwise device i merges from replacement i, which devicesUnchanged has shown
			// to exist.
			if (!devicesUnchanged(devices, replacementDevices)) {
				// replace the children out from under them
				removeChildren(Collections.unmodifiableList(devices));
				devices = new ArrayList<JtagDevice>(replacementDevices);
				addChildren(0, Collections.unmodifiableList(devices));
			} else {
				// simple, normal, case merge
				for (int i = 0; i < devices.size(); i++)
					devices.get(i).mergeFrom(replacementDevices.get(i));
			}

			int pos = 0;

			for (JtagDevice dev : devices)
				// see if we have SLD nodes...
				try {
					List<NodeInfo> nodes = dev.queryNodes();
					// pos++ == 0 passes true only for the first device in the list; the cable
					// serial is passed along as well.
					dev.mergeNodes(nodes, getSerial(), pos++ == 0);
				} catch (Exception e) {
					Logger l = getInterface(Logger.class);
					l.log(Level.WARNING, "Exception thrown for Device " + dev.getName()
							+ ", no SLD nodes will be added for this device: " + e.getMessage(), e);
				}
		} catch (Exception e) {
			Logger l = getInterface(Logger.class);
			l.log(Level.WARNING, "Exception thrown for cable: " + getName() + ", some devices may be missing: "
					+ e.getMessage(), e);
		}

	}

	/**
	 * Compares the lists position by position on device ID; a previous entry that is not a
	 * JtagDevice counts as a change.
	 */
	private static boolean devicesUnchanged(List<JtagDevice> prev, List<JtagDevice> current) {
		if (current.size() != prev.size())
			return false;

		for (int i = 0; i < current.size(); i++) {
			ISystemNode pn = prev.get(i);
			if (!(pn instanceof JtagDevice))
				return false;
			JtagDevice p = (JtagDevice) pn;
			JtagDevice c = current.get(i);
			if (p.getDeviceID() != c.getDeviceID()) {
				return false;
			}
		}

		return true;
	}

	protected abstract List<JtagDevice> queryDevices() throws Exception;

	@Override
	public String toString() {
		return getName();
	}

	public String getCableName() {
		return cableName;
	}

	/**
	 * Returns no serial by default; this value is what mergeDevices passes to each device's
	 * mergeNodes.
	 */
	public String getSerial() {
		return null;
	}

	//
	// IBoardConnection API.
	//

	/**
	 * Board connection for this cable.
	 */
	class JtagConnection extends BoardConnection {

		JtagConnection() {
			super(JtagCable.this);
		}
	}
}
