package com.torrazo.systemconsole.jtag;

import com.torrazo.systemconsole.core.ISystemObject;

/**
 * A device at one TAP position on a cable's JTAG chain. The cable name together with the tap
 * position locates it, and its freeze state can be polled with isFrozen or followed through
 * listeners.
 */
public interface IJtagDevice extends ISystemObject {

    /**
     * returns the name of the cable which this device is attached to
     * @return the name of the cable which this device is attached to
     */
    String getCableName();

    /**
     * The physical position on the jtag chain
     * @return the position in the jtag chain
     */
    int getTapPosition();

    /**
     * Returns true if the device is frozen (normal JTAG sequences won't work)
     * @return true if the device is frozen
     */
    boolean isFrozen();

    /**
     * Add a freeze listener
     * @param listener the freeze listener
     */
    void addFreezeListener(FreezeListener listener);

    /**
     * Remove a freeze listener
     * @param listener the listener
     */
    void removeFreezeListener(FreezeListener listener);

    int getDeviceID();

    String getDeviceName();
    /**
     * returns the length of the device's instruction register.
     * 
     * @return the length of the device's instruction register.
     */
    int getIrLength();
    
    /**
     * Indicates if a HUB master is potentially possible in the system
     * 
     * @return true if a HUB master is potentially possible
     */
    boolean isHubPossible(); 

    /**
     * Receives the new freeze state each time it changes. Register and unregister it on the device
     * with addFreezeListener and removeFreezeListener.
     */
    public static interface FreezeListener {
        /**
         * The freeze state has changed
         * @param isFrozen true if the device is frozen
         */
        void setFrozen(boolean isFrozen);
    }
}
