package com.torrazo.systemconsole.internal.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The command-line options of the framework:
 * <ul>
 * <li>--jtag_server: run as a JTAG server (no cable scan);</li>
 * <li>--disable_timeout: no timeouts on master transactions.</li>
 * </ul>
 * Options are written with one or two dashes. All other arguments are left to the plug-ins.
 */
public class SystemConsoleArguments {
    static final String JTAG_SERVER = "jtag_server";
    static final String DISABLE_TIMEOUT = "disable_timeout";

    private boolean jtagServer;
    private boolean timeoutDisabled;
    private final String[] unused;

    public SystemConsoleArguments(String[] args) {
        List<String> rest = new ArrayList<String>();
        // A null array gives no options and no unused arguments.
        if (args != null) {
            for (String arg : args) {
                // Strips any number of leading dashes, so -jtag_server and --jtag_server both
                // match. The dash check keeps a bare "jtag_server" as a plug-in argument.
                String name = arg.replaceFirst("^-+", "");
                if (arg.startsWith("-") && JTAG_SERVER.equals(name)) {
                    jtagServer = true;
                } else if (arg.startsWith("-") && DISABLE_TIMEOUT.equals(name)) {
                    timeoutDisabled = true;
                } else {
                    // Arguments that are not framework options keep their dashes and their order.
                    rest.add(arg);
                }
            }
        }
        unused = rest.toArray(new String[rest.size()]);
    }

    /**
     * @return the arguments that are not options of the framework
     */
    public String[] getUnusedArguments() {
        // Returns a copy, so callers cannot change the stored arguments.
        return unused.clone();
    }

    public boolean isJtagServer() {
        return jtagServer;
    }

    public boolean isTimeoutDisabled() {
        return timeoutDisabled;
    }
}
