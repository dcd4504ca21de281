package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemFutureTask;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks connections to JTAG cables and devices.
 * 
 * Monitors rescan requests and queries the derived classes for updates to the
 * set of connected devices.
 */
public abstract class JtagConnectionProvider extends SystemPluginProvider {

	// Listener which responds to rescan requests

	private final ISystemNode.INodeListener2 listener = new ISystemNode.INodeListener2() {
		public void childrenRemoved(ISystemNode node, List<ISystemNode> children) {
		}

		public void childrenAdded(ISystemNode node, List<ISystemNode> children) {
		}

		// Only IRescanRequest changes trigger a scan.
		public void nodeChanged(ISystemNode node, Object change) {
			if (change == IRescanRequest.class) {
				rescan();
			}
		}

	};

	private boolean installed = false;
	private ISystemConsole sys;

	/** Thread responsible for talking to JTAG servers */
	private final AtomicReference<Thread> scannerThread = new AtomicReference<Thread>();

	/** Cables we may have created. */
	private final Map<String, JtagCable> cablesByName = new LinkedHashMap<String, JtagCable>();

	/**
	 * Special install if we're not using a full console.
	 * 
	 * @param console console
	 */
	public void installForTest(ISystemConsole console) {
		sys = console;
	}

	@Override
	public void install(ISystemConsole console) {

		// Don't scan for cables and devices when running as a JTAG server

		String[] args = console.getVirtualFilesystem().getRoot().getInterface(String[].class);
		// No stored arguments are treated as an empty argument list.
		if (args == null)
			args = new String[0];
		SystemConsoleArguments arguments = new SystemConsoleArguments(args);
		if (arguments.isJtagServer()) {
			// In JTAG server mode the provider reports itself installed, but adds no listener,
			// runs no scan and never sets sys.
			installed = true;
			return;
		}

		// Init fields

		sys = console;

		// Watch for requests to rescan for cables and devices

		sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections)
				.addNodeListener(listener);

		// Do an initial scan for available hardware

		installed = true;
		rescan();
	}

	/**
	 * Initiates a scan for cables. This fires an async task in the main event
	 * thread which in turn starts a thread to do the scan.
	 */
	public void rescan() {
		// Each call builds a thread on the event thread. The thread starts only if no scanner is
		// running, so a rescan requested during a scan is dropped.
		SystemConsole.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				Thread thread = new Thread("JTAG scanner") {
					@Override
					public void run() {
						try {
							doRescan();
						} finally {
							// Clears the slot only if it still holds this thread.
							scannerThread.compareAndSet(Thread.currentThread(), null);
						}
					}
				};
				if (scannerThread.compareAndSet(null, thread)) {
					sys.attachThread(thread);
					thread.start();
				}
			}
		});
	}

	/**
	 * Special backdoor method for requesting a rescan and waiting for it to
	 * complete.
	 */
	public void rescanForTest() {
		// Runs on the calling thread rather than the scanner thread. The device merges it queues
		// are waited for by waitForCurrentTasksToComplete.
		doRescan();
		try {
			sys.waitForCurrentTasksToComplete();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void doRescan() {
		try {
			final ISystemNode connections = getConnectionPoint(sys);
			Set<String> updatedCables = new HashSet<String>();
			/**
			 * This loop queries for cables and devices, retrying with a longer
			 * timeout while the cable query reports a timeout. Cables whose
			 * devices were already queried are not queried again.
			 */
			for (int totalWait = 0; totalWait < 10 * 1000;) {
				// Scan for all the cables

				final int timeout = totalWait < 1000 ? 250 : 1000;
				totalWait += timeout;
				JtagCableList scanResult = queryCables(timeout);
				final List<JtagCable> replacementCables = scanResult.cables;
				Callable<List<JtagCable>> cableScan = new Callable<List<JtagCable>>() {
					public List<JtagCable> call() throws Exception {
						return mergeCables(connections, replacementCables);
					}
				};

				// Wait for the scan to complete

				SystemFutureTask<List<JtagCable>> cablesTask = new SystemFutureTask<List<JtagCable>>(
						TaskPriority.MUTATOR, cableScan);
				SystemExecutor.addTaskIfNecessary(sys, cablesTask);
				// The merge runs on the event thread, and the scanner blocks until it finishes
				// before querying devices.
				List<JtagCable> cables = cablesTask.get();

				/**
				 * Scan each cable for connected devices, skipping cables that
				 * were already scanned on an earlier pass.
				 */
				for (final JtagCable cable : cables) {
					// Keyed by cable name, so a cable already queried on an earlier pass is not
					// queried again.
					if (updatedCables.contains(cable.getCableName())) {
						continue;
					}
					updatedCables.add(cable.getCableName());
					// Queried on the scanner thread. null means the query threw and the error was
					// logged.
					final List<JtagDevice> devices = queryCableDevices(cable);
					if (devices == null) {
						// No device scanning
						continue;
					}

					Callable<Void> deviceScan = new Callable<Void>() {
						public Void call() throws Exception {
							cable.mergeDevices(devices);
							return null;
						}
					};
					SystemFutureTask<Void> deviceTask = new SystemFutureTask<Void>(TaskPriority.MUTATOR, deviceScan);
					// Device merges are queued but not waited for, so the next pass can begin
					// before they finish.
					SystemExecutor.addTaskIfNecessary(sys, deviceTask);
				}

				// Stops when the cable query did not time out.
				if (scanResult.timeout == false) {
					break;
				}
			}

			SystemConsole.logInfo("Finished discovering JTAG connections");

		} catch (Exception e) {
			SystemConsole.logSevere("Error while discovering JTAG connections", e);
		}
	}

	private static List<JtagDevice> queryCableDevices(JtagCable cable) {
		try {
			return cable.queryDevices();
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
			return null;
		}
	}

	List<JtagCable> mergeCables(ISystemNode connections, List<JtagCable> replacementCables) {
		// Must run on the event thread, because it changes the node tree.
		Utility.assertRunningInEventThread(connections);
		List<JtagCable> removed = new LinkedList<JtagCable>(cablesByName.values());
		List<JtagCable> added = new ArrayList<JtagCable>(replacementCables.size());
		for (JtagCable cable : replacementCables) {
			// A returned cable whose name is already known is discarded, and the existing cable
			// object is kept.
			JtagCable exist = cablesByName.get(cable.getCableName());
			if (exist != null) {
				removed.remove(exist);
			} else {
				cablesByName.put(cable.getCableName(), cable);
				added.add(cable);
			}
		}

		for (JtagCable cable : removed) {
			cablesByName.remove(cable.getCableName());
		}

		connections.removeChildren(Collections.unmodifiableList(removed));
		// New cables are appended after the existing children.
		connections.addChildren(connections.getChildren().size(), Collections.unmodifiableList(added));

		// Returns every known cable in the order it was first seen, including those kept from
		// earlier scans.
		return new ArrayList<JtagCable>(cablesByName.values());
	}

	protected static ISystemNode getConnectionPoint(ISystemConsole sys) {
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void uninstall(ISystemConsole console) throws Exception {
		synchronized (this) {
			List<ISystemNode> nodes = new ArrayList<ISystemNode>(cablesByName.values());
			getConnectionPoint(console).removeChildren(nodes);
			cablesByName.clear();
		}
		console.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections)
				.removeNodeListener(listener);
		installed = false;
	}

	/**
	 * Implemented by subclasses, returns the list of installed cables.
	 * 
	 * @param timeout timeout for this query
	 * @return cables
	 * @throws Exception if anything goes wrong
	 */
	protected abstract JtagCableList queryCables(int timeout) throws Exception;

	public static class JtagCableList {
		public final List<JtagCable> cables;
		public final boolean timeout;

		public JtagCableList(List<JtagCable> cables, boolean timeout) {
			this.cables = cables;
			this.timeout = timeout;
		}
	}

}
