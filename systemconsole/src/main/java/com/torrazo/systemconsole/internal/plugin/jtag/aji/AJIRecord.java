/*
 * Describes records that pair a type and a number with a name and are published through native
 * JTAG server calls. LocalRecord publishes and unpublishes a record for this process while
 * AJIChannel.callWithLockHeld holds its lock, and tracks whether the record is currently visible.
 * RemoteRecord is read-only, built from a type string, and rejects both publish and unpublish.
 * getPublishedRecords queries a server, drops null entries, and turns server error codes into an
 * exception, a null result or an empty list. The native libraries are loaded when the class is
 * initialised, before any native method can run.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class AJIRecord
{
    static
    {
        // Runs once at class initialisation, so publish0 and getPublishedRecords2 never run before
        // the libraries load.
        AJICable.loadNativeLibraries();
    }

    public static enum Type
    {
        /**
         * Every type requires exactly one number. A singleton type's token ends in "@":
         * SYSTEMCONSOLE gives "SYSTEMCONSOLE@", while TCPPHY gives "TCPPHY".
         */
        SYSTEMCONSOLE (1, true),
        TCPPHY        (1, false),
        JTAGSERVER    (1, false),
        DIRECTUSB     (1, true);

        private final int numberSize;
        private final String token;

        Type(int numberSize, boolean singleton)
        {
            this.numberSize = numberSize;
            token = singleton ? name () + "@" : name ();
        }

        public int getNumberSize ()
        {
            return numberSize;
        }

        String getToken ()
        {
            return token;
        }
    }

    public static enum Flag
    {
        /**
         * A flag whose allowOnLocal is false cannot be passed to a LocalRecord. SAME_PROCESS's bit
         * is still always set by encodeFlags.
         */
        SAME_PROCESS (1, false),
        LOCAL_ONLY   (2, true);

        private final int mask;
        private final boolean allowOnLocal;

        Flag (int mask, boolean allowOnLocal)
        {
            this.mask = mask;
            this.allowOnLocal = allowOnLocal;
        }
    }

    private final Type type;
    private final int[] numbers;
    private final String name;
    private final int flagMask;

    /**
     * Sent in place of the record's flags when tryUnpublish asks the server to refuse removing a
     * record that is in use.
     */
    private static int CHECK_IN_USE = (1 << 30);

    private AJIRecord(Type type, int[] numbers, String name, int flagMask)
    {
        if (type == null || numbers == null || name == null)
            throw new NullPointerException ();

        // The number count must equal the type's size, so a two-element array is rejected. The
        // array is stored as given, without a copy.
        if (numbers.length != type.getNumberSize ())
            throw new IllegalArgumentException ();

        this.type = type;
        this.numbers = numbers;
        this.name = name;
        this.flagMask = flagMask;
    }

    public abstract void publish () throws SingletonExistsException;
    public abstract boolean tryUnpublish ();

    @SuppressWarnings("serial")
    public class SingletonExistsException extends Exception
    {
        private final AJIRecord existingRecord;

        private SingletonExistsException(AJIRecord existingRecord)
        {
            this.existingRecord = existingRecord;
        }

        public AJIRecord getExistingRecord ()
        {
            return existingRecord;
        }
    }

    public Type getType ()
    {
        return type;
    }

    /* the caller should not attempt to modify the returned array */
    public int[] getNumbers ()
    {
        return numbers;
    }

    public String getName ()
    {
        return name;
    }

    public Set<Flag> getFlags ()
    {
        // Rebuilt from the mask on each call; a mask of 3 yields both flags, and bits matching no
        // flag are ignored.
        EnumSet<Flag> flags = EnumSet.noneOf (Flag.class);
        for (Flag flag : Flag.values ())
        {
            if ((flagMask & flag.mask) != 0)
            {
                flags.add (flag);
            }
        }
        return flags;
    }

    @Override
    public String toString ()
    {
        StringBuilder sb = new StringBuilder ();
        // Example: SYSTEMCONSOLE with numbers {5} and name "x" prints as "SYSTEMCONSOLE@.5 = x".
        sb.append (type.getToken ());
        for (int num: numbers)
            sb.append ('.').append (num);
        sb.append (" = ");
        sb.append (name);
        return sb.toString ();
    }

    public static AJIRecord create (Type type, int[] port, String name, Flag... flags)
    {
        // Always builds a LocalRecord; port becomes the numbers array and must have exactly one
        // element.
        return new LocalRecord (type, port, name, flags);
    }

    private static native void publish0 (String token, int[] numbers, int flags, String name)
            throws JtagException;
    private static native AJIRecord[] getPublishedRecords2 (String server, String[] types)
            throws JtagException;

    static class LocalRecord extends AJIRecord
    {
        private boolean visible;

        LocalRecord (Type type, int[] port, String name, Flag... flags)
        {
            super (type, port, name, encodeFlags(flags));
        }

        /* we want to recognize the process flag, so make sure we've included that */
        private static int encodeFlags(Flag[] flags)
        {
            // Starting at 1 sets SAME_PROCESS's bit. Passing SAME_PROCESS explicitly throws,
            // because its allowOnLocal is false.
            int mask = 1;
            for (Flag flag: flags)
            {
                mask |= flag.mask;
                if (!flag.allowOnLocal)
                {
                    throw new IllegalArgumentException ();
                }
            }
            return mask;
        }

        @Override
        protected void finalize ()
        {
            try
            {
                // When the record is collected it is unpublished without the in-use check, and the
                // state is left unchanged if it is already hidden.
                internalPublish (false, false);
            }
            catch (SingletonExistsException see)
            {
                // shouldn't happen with enable==false
            }
        }

        @Override
        public void publish () throws SingletonExistsException
        {
            internalPublish (true, false);
        }

        @Override
        public boolean tryUnpublish ()
        {
            try
            {
                return internalPublish (false, true);
            }
            catch (SingletonExistsException see)
            {
                return false;
            }
        }

        /* step 1: take the lock, then publish or unpublish */
        private synchronized boolean internalPublish (final boolean enable, final boolean checkInUse)
                throws SingletonExistsException
        {
            // Asking for the state the record is already in returns true without calling the
            // server.
            if (enable == visible)
            {
                return true;
            }
            Boolean ok = null;
            try
            {
                // The native call runs while callWithLockHeld holds its lock for the local server,
                // with a 5000 ms limit. Any exception other than the two rethrown below is
                // swallowed, and the result is then false.
                ok = AJIChannel.callWithLockHeld(null, 5000, new Callable<Boolean> ()
                {
                    @Override
                    public Boolean call () throws Exception
                    {
                        return doPublish (enable, checkInUse);
                    }
                });
            }
            catch (Exception e)
            {
                if (e instanceof SingletonExistsException)
                {
                    throw (SingletonExistsException) e;
                }
                else if (e instanceof UnsupportedOperationException)
                {
                    throw (UnsupportedOperationException) e;
                }
            }
            return ok != null && ok;
        }

        /* step 2: actually publish or unpublish */
        private boolean doPublish (boolean enable, boolean checkInUse)
                throws SingletonExistsException
        {
            // Visibility is set before the native call and put back to false on failure, except in
            // the in-use case.
            visible = enable;
            try
            {
                // Publishing sends the record's flag mask. Unpublishing sends CHECK_IN_USE only
                // for tryUnpublish, and 0 otherwise.
                int flags = enable ? super.flagMask : (checkInUse ? CHECK_IN_USE : 0);
                publish0 (getType ().getToken (), getNumbers (), flags, getName ());
                return true;
            }
            catch (JtagException e)
            {
                visible = false;
                JtagException.AjiError code = e.getCode ();
                if (code == JtagException.AjiError.UNIMPLEMENTED)
                {
                    throw new UnsupportedOperationException ("Local jtagserver/jtagd does not support records");
                }
                else if (code == JtagException.AjiError.CHAINS_CLAIMED && enable)
                {
                    /* get the existing records to expose which is the duplicate */
                    try
                    {
                        // The first published record of the same type is reported as the clash. If
                        // the lookup fails or finds no match, the exception carries null.
                        AJIRecord[] publishedRecords = getPublishedRecords2 (null, null);
                        if (publishedRecords != null)
                        {
                            for (AJIRecord r : publishedRecords)
                            {
                                if (r.getType () == getType ())
                                    throw new SingletonExistsException (r);
                            }
                        }
                    }
                    catch (JtagException ee)
                    {
                    }
                    throw new SingletonExistsException (null);
                }
                else if (code == JtagException.AjiError.CHAIN_IN_USE && !enable)
                {
                    /* cannot unpublish it when it's in use... but
                    flag it as visible again so that the user can try
                    again */
                    visible = true;
                    return false;
                }
            }
            // Any other error code returns false with the record marked not visible.
            return false;
        }
    }

    public static String[] getServers ()
    {
        return AJICable.getServers ();
    }

    public static List<AJIRecord> getPublishedRecords (String server)
    {
        return getPublishedRecords (server, null);
    }

    public static List<AJIRecord> getPublishedRecords (String server, Type[] autostart)
    {
        // With no autostart types, null is passed to the native query instead of an empty array.
        String[] tokens = null;
        if (autostart != null && autostart.length > 0)
        {
            tokens = new String[autostart.length];
            for (int i = 0; i < autostart.length; i++)
            {
                tokens[i] = autostart[i].getToken ();
            }
        }
        try
        {
            final String[] tokens2 = tokens;
            // The query runs while callWithLockHeld holds its lock for the given server, with a
            // 5000 ms limit.
            AJIRecord[] records = AJIChannel.callWithLockHeld(server, 5000, new Callable<AJIRecord[]> ()
            {
                @Override
                public AJIRecord[] call () throws Exception
                {
                    return getPublishedRecords2 (server, tokens2);
                }
            });

            List<AJIRecord> result = new ArrayList<AJIRecord> (records.length);

            for (AJIRecord record : records)
                if (record != null) result.add (record);
            return result;
        }
        catch (Exception e)
        {
            // UNIMPLEMENTED becomes UnsupportedOperationException and SERVER_ACTIVE returns null.
            // Any other failure returns an empty list, so callers must handle null as well as an
            // empty list.
            if (e instanceof JtagException)
            {
                JtagException je = (JtagException) e;
                if (je.getCode () == JtagException.AjiError.UNIMPLEMENTED)
                {
                    throw new UnsupportedOperationException ("Local jtagserver/jtagd does not support records");
                }
                else if (je.getCode () == JtagException.AjiError.SERVER_ACTIVE)
                {
                    return null;
                }
            }
            return Collections.emptyList ();
        }
    }

    private static AJIRecord createRemoteRecord (String typeStr, int[] numbers, String name)
    {
        return createRemoteRecord (typeStr, numbers, name, 0);
    }

    /**
     * A record built this way has flag mask 0 unless one is given.
     */
    private static AJIRecord createRemoteRecord (String typeStr, int[] numbers, String name, int flagMask)
    {
        try
        {
            // One trailing '@' is removed to find the type, and the original string must then
            // equal that type's token. "TCPPHY@" and a bare "SYSTEMCONSOLE" both give null.
            // Unknown names or wrong number counts also give null.
            Type type = Type.valueOf (typeStr.replaceAll ("[\\@]$", ""));
            if (!type.getToken ().equals (typeStr))
                return null;
            return new RemoteRecord (type, numbers, name, flagMask);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Built only from server data, so publish and tryUnpublish always throw
     * UnsupportedOperationException.
     */
    static class RemoteRecord extends AJIRecord
    {
        RemoteRecord (Type type, int[] numbers, String name, int flagMask)
        {
            super (type, numbers, name, flagMask);
        }

        @Override
        public void publish ()
        {
            throw new UnsupportedOperationException ();
        }

        @Override
        public boolean tryUnpublish ()
        {
            throw new UnsupportedOperationException ();
        }
    }
}
