/*
 * Converts cable names between a form that uses "localhost" as the server and a form that uses
 * this machine's lower-cased host name, and builds JTAG channel factories from a cable name. Every
 * cable name is parsed by one regular expression into a type, an optional server after " on ", and
 * an optional port in brackets. replaceServerName rebuilds the name only when the parsed server
 * matches the old server. findFactory first moves a name to its "localhost" form. It then
 * registers any remote server together with its password, looks up the cable, and wraps a device
 * at the given TAP index. Cable discovery is delegated to AJICable.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagConnectionProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AJIConnectionProvider extends JtagConnectionProvider
{
    private static final String LOCALHOST = "localhost";

    /**
     * Resolved once, when the class is initialised, and shared by both mapping directions.
     */
    private static final String hostName;

    static
    {
        String host;
        try
        {
            InetAddress localMachine = InetAddress.getLocalHost ();
            host = localMachine.getHostName ().toLowerCase ();
        }
        catch (UnknownHostException uhe)
        {
            // If the lookup fails, the host name is "localhost". Both mappings then swap
            // "localhost" for itself, so names pass through unchanged.
            host = LOCALHOST;
        }
        hostName = host;
    }

    /* overrides JtagConnectionProvider */
    @Override
    protected JtagCableList queryCables (int timeoutMs) throws Exception
    {
        return AJICable.getCables (timeoutMs);
    }

    public static String getHostname ()
    {
        return hostName;
    }

    /**
     * Replaces a "localhost" server part of the cable name with this machine's host name.
     */
    public static String canonicalCableName (String cableName)
    {
        return replaceServerName (cableName, LOCALHOST, hostName);
    }

    /**
     * Replaces this machine's host name as server part of the cable name with "localhost".
     */
    public static String localCableName (String cableName)
    {
        return replaceServerName (cableName, hostName, LOCALHOST);
    }

    static String replaceServerName (String cableName, String oldServer, String newServer)
    {
        CableNameParts split = splitCableName (cableName);
        // Returns the name untouched when it does not parse, for example an empty string, since
        // the type group needs at least one character. It also does so when the server is absent
        // or differs; that comparison ignores case.
        if (split == null || !oldServer.equalsIgnoreCase (split.server))
        {
            return cableName;
        }
        StringBuilder newName = new StringBuilder ();
        // Example with host "myhost": "Cable on localhost [USB-0]" becomes "Cable on myhost
        // [USB-0]". A name without a bracketed port gets no brackets.
        newName.append (split.type).append (" on ").append (newServer);
        if (split.port != null)
        {
            newName.append (" [").append (split.port).append ("]");
        }
        return newName.toString ();
    }

    /**
     * Returns null when the name does not parse or has no " on server" part.
     */
    static String getServerName (String cableName)
    {
        Matcher match = cableNamePattern.matcher (cableName);
        if (match.matches ())
        {
            /* server */
            return match.group (2);
        }
        else
        {
            return null;
        }
    }

    /**
     * Group 1 is the lazy type, group 2 is a server with no spaces, and group 3 is a port with no
     * ']'. Because matches() anchors the whole string, the type grows only until the rest fits.
     * "Cable on host [P]" therefore splits into "Cable", "host" and "P".
     */
    final static Pattern cableNamePattern =  Pattern.compile ("(.+?)(?: on ([^ ]+))?(?: \\[([^\\]]+)\\])?");

    public static class CableNameParts
    {
        final String type;
        final String port;
        final String server;

        CableNameParts (String type, String port, String server)
        {
            this.type = type;
            this.port = port;
            this.server = server;
        }
    }

    static CableNameParts splitCableName (String cableName)
    {
        Matcher match = cableNamePattern.matcher (cableName);
        if (!match.matches ())
        {
            return null;
        }
        // The constructor takes (type, port, server), so groups 3 and 2 are passed in swapped
        // order.
        return new CableNameParts (match.group (1), match.group (3), match.group (2));
    }

    public static IJtagChannelFactory findFactory (String cableName, String password,
            int tapIndex, int encodedNodeId)
    {
        try
        {
            // Turning this machine's own name into "localhost" first keeps a local cable from
            // being registered as a remote server. A remote server is registered only when a
            // password is supplied.
            cableName = localCableName (cableName);
            String serverName = getServerName (cableName);
            if (serverName != null && !LOCALHOST.equals (serverName) && password != null)
            {
                AJICable.addServer (serverName, password, true);
            }
            AJICable cable = AJICable.getCable (cableName);
            AJIDevice device = new AJIDevice (cable, tapIndex);
            return new AJIJtagChannelFactory (device, encodedNodeId);
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown cable or a failed server registration, is reported
            // as a null factory rather than an exception.
            return null;
        }
    }
}
