package com.lantarex.audiorouter;

import com.lantarex.discoverysdk.VNCEntity;
import com.lantarex.viewersdk.VNCException;
import com.lantarex.viewersdk.VNCExtension;
import com.lantarex.viewersdk.VNCViewer;

import java.util.Hashtable;

/**
 * VNCAudioRouter implementation class
 *
 */

class VNCAudioRouterImpl implements VNCAudioRouter {


    private static final int AUDIO_ROUTER_FEATURE_ID = 167;
    private Listener mListener = null;
    private VNCViewer mViewer = null;
    private VNCExtension mRfb4Extension = null;
    private Rfb4ExtensionListenerProxy mRfb4ExtensionListenerProxy = new Rfb4ExtensionListenerProxy ();
    private Usage mUsage = null;
    private Settings mSettings = new Settings();
    private Logger mLogger = new Logger();

    /**
     * Constructor.
     * @param viewer VNC viewer.
     * @param listener Audio router listener.
     * @throws VNCAudioRouterException if an argument is null or the audio
     * router feature is not licensed.
     */
    public VNCAudioRouterImpl (VNCViewer viewer, Listener listener) throws VNCAudioRouterException {
        // Both arguments are checked before any field is set, so a failed construction never
        // leaves a half-built router; error 101 is the code used for every null-argument rejection
        // in this class.
        if ((viewer == null) || (listener == null)){
            throw new VNCAudioRouterException (101);
        }
        /*
         * Initialise instance fields
         */
        mViewer = viewer;
        mListener = listener;
        // Stays false if localFeatureCheck throws, so a failed check is treated the same as an
        // unlicensed feature and ends in error 114 below.
        boolean licensed = false;
        /*
         * Check that audio router feature is licensed
         */
        try {
            int[] featureIds = {AUDIO_ROUTER_FEATURE_ID};
            licensed = viewer.localFeatureCheck (featureIds);
        }
        catch (VNCException e) {
            // Logged through the listener, which is already assigned above; that ordering is what
            // lets log() run inside the constructor without a null listener.
            log (10, "Error " + e.errorCode + " reported while checking the audio router feature license");
        }
        if (!licensed) {
            throw new VNCAudioRouterException (114);
        }
    }

    /**
     * Get listener property.
     * @return listener.
     */
    public Listener getListener (){
        return mListener;
    }

    /**
     * Get settings repository.
     * @return settings.
     */
    public Settings getSettings () {
        return mSettings;
    }

    /**
     * Get VNC Viewer object.
     * @return viewer.
     */
    public VNCViewer getViewer () {
        return mViewer;
    }

    /**
     * Get RFB4 extension object.
     * @return RFB4 extension.
     */
    public VNCExtension getRfb4Extension () {
        return mRfb4Extension;
    }

    /**
     * Set RFB4 extension.
     * @param rfb4Extension RFB4 extension instance.
     */
    public void setRfb4Extension (VNCExtension rfb4Extension) {
        mRfb4Extension = rfb4Extension;
    }

    /**
     * Get RFB4 extension listener proxy.
     * @return RFB4 extension listener proxy.
     */
    public Rfb4ExtensionListenerProxy getRfb4ExtensionListenerProxy () {
        return mRfb4ExtensionListenerProxy;
    }

    /**
     * Log miscellaneous internal info.
     * @param severity
     * @param text
     */
    public void log (int severity, String text) {
        mLogger.log (severity, text);
    }

    // Mode setting methods


    /**
     * Mode selection method, selects the RFB4 extension mode.
     * Any previously selected mode is destroyed.
     * @throws VNCAudioRouterException if the mode cannot be selected.
     */
    @Override
     public void useRfb4Extension () throws VNCAudioRouterException {
        log (VNCAudioRouter.LogSeverity.DEBUG, "Requested RFB4 extension mode");
        /*
         * Create an instance of RFB4 extension usage and assign it if
         * creation succeeds.
         */
        Usage usage = new Rfb4ExtensionUsage (this);
        // The Rfb4ExtensionUsage receives this router and may use its viewer, settings and
        // extension accessors while it is being built, before it becomes the current mode.
        setUsage (usage);
    }

    /**
     * Mode selection method, selects MirrorLink device mode.
     * Any previously selected mode is destroyed.
     * @param mirrorLinkEntity MirrorLink entity.
     * @throws VNCAudioRouterException if the mode cannot be selected.
     */
    @Override
    public void useMirrorLinkDevice (VNCEntity mirrorLinkEntity) throws VNCAudioRouterException {
        log (VNCAudioRouter.LogSeverity.DEBUG, "Requested MirrorLink device mode");
        Usage usage = new MirrorLinkUsage (this, mirrorLinkEntity);
        setUsage (usage);
    }

    /**
     * Mode selection method, destroys the current mode and selects no mode.
     * @throws VNCAudioRouterException
     */
    @Override
    public void useNone () throws VNCAudioRouterException {
        log (VNCAudioRouter.LogSeverity.DEBUG, "Requested mode none");
        setUsage (null);
    }

    // Util public methods


    /**
     * Set logging severity.
     * @param severity Verbosity of output from the {@link Listener#log} method.
     */
    @Override
    public void setLoggingSeverity (int severity) {
        mLogger.setLoggingSeverity (severity);
    }

    // Public operational methods

    /**
     * Request the available protocols from the current mode.
     * @throws VNCAudioRouterException if no mode has been selected.
     */
    @Override
    public void getAvailableProtocols () throws VNCAudioRouterException {
        Usage usage = getUsage ();
        if (usage == null){
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        else {
            usage.getAvailableProtocols ();
        }
    }
    /**
     * Get remoting information from the current mode.
     * @param infoKey Status information key that should be obtained.
     * @return String containing info requested.
     * @throws VNCAudioRouterException if infoKey is null, no mode has been
     * selected, or the current mode could not obtain the requested info.
     */

    @Override
    public String getRemotingInfo (String infoKey) throws VNCAudioRouterException {
        // The empty initial value is never returned; every path either throws or assigns the
        // result from the mode.
        String result = "";
        // Check for invalid args
        if ((infoKey == null)){
            throw new VNCAudioRouterException (VNCAudioRouter.Error.INVALID_PARAMETER);
        }
        /**
         * Get remote status info
         */
        Usage usage = getUsage ();
        if (usage == null){
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        else {
            result = usage.getRemotingInfo (infoKey);
        }
        return result;
    }

    /**
     * Set a parameter through the current mode.
     * @param key The parameter that should be set.
     * @param value Value to set.
     * @throws VNCAudioRouterException if key is null, no mode has been
     * selected, or the current mode rejects the parameter.
     */
    @Override
    public void setParameter (String key, String value) throws VNCAudioRouterException {
        // Logged before the null check, so a null key still appears in the log as "null".
        log (VNCAudioRouter.LogSeverity.DEBUG, "Setting parameter " + key + " to " + value);
        // Check for invalid args
        if (key == null){
            throw new VNCAudioRouterException (VNCAudioRouter.Error.INVALID_PARAMETER);
        }

        // check if current mode exists
        Usage usage = getUsage ();
        if (usage == null) {
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        else {
            // validate and store parameter
            usage.setParameter (key, value);
        }
    }
    /**
     * Get a parameter from the settings repository.
     * @param key The parameter name.
     * @return Stored value, or null if not set.
     * @throws VNCAudioRouterException if key is null.
     */
    @Override
    public String getParameter (String key) throws VNCAudioRouterException {
        // Check for invalid args
        if (key == null){
            throw new VNCAudioRouterException (VNCAudioRouter.Error.INVALID_PARAMETER);
        }

        // No mode is required to read a stored parameter.
        return mSettings.getParameter (key);


    }

    /**
     * Check the Bluetooth connection through the current mode.
     * @throws VNCAudioRouterException if no mode has been selected or the
     * current mode reports an error.
     */
    @Override
    public void checkBluetoothConnection () throws VNCAudioRouterException {
        Usage usage = getUsage ();
        //Check if there is a mode
        if (usage == null) {
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        // Otherwise pass call on to the current mode
        else {
            usage.checkBluetoothConnection ();
        }
    }
    // Comms control methods

    /**
     * Add comms links for the specified protocol or protocols.
     * @param protocols Mask of protocols to add.
     * @throws VNCAudioRouterException if no mode has been selected or the
     * current mode reports an error.
     */

    @Override
    public void addLinks (int protocols) throws VNCAudioRouterException {
        log (VNCAudioRouter.LogSeverity.DEBUG, "Requested addLinks for protocols " + protocols);
        // Check if there is a mode, throw exception if not
        Usage usage = getUsage ();
        if (usage == null) {
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        else {
            // Pass on request to the selected mode
            usage.addLinks (protocols);
        }
    }

    /**
     * Remove comms links for the specified protocol or protocols.
     * @param protocols Mask of protocols to remove.
     * @throws VNCAudioRouterException if no mode has been selected or the
     * current mode reports an error.
     */
    @Override
    public void removeLinks (int protocols) throws VNCAudioRouterException {
        log (VNCAudioRouter.LogSeverity.DEBUG, "Requested removeLinks for protocols " + protocols);
        // Check if there is a mode, throw exception if not
        Usage usage = getUsage ();
        if (usage == null) {
            throw new VNCAudioRouterException (VNCAudioRouter.Error.USAGE_NOT_SET);
        }
        else {
            // Pass call on to the current mode
            usage.removeLinks (protocols);
        }
    }
    /**
     * Destroy the current mode, if any.
     */
    @Override
    public synchronized void destroy() {
        if (mUsage != null) {
            mUsage.destroy();
            mUsage = null;
        }
    }

    /**
     * Synchronized together with destroy() so the outgoing mode is destroyed exactly once and no
     * two threads install modes at the same time. Passing null only tears down the current mode.
     */
    private synchronized void setUsage (Usage usage) {
        if (mUsage != null) {
            // The old mode is destroyed before the new one is stored; the new mode has already
            // been constructed by the caller, so a constructor that throws leaves the previous
            // mode in place.
            mUsage.destroy ();
        }
        mUsage = usage;
    }

    /**
     * Not synchronized: callers may read a mode that another thread is replacing, and every caller
     * checks for null before using it.
     */
    private Usage getUsage () {
        return mUsage;
    }

    /**
     * Logger which forwards messages to the listener when their severity is
     * within the configured logging severity.
     *
     */
    private class Logger {
        private int mLoggingSeverity = 0;

        public synchronized void log (int severity, String text) {

            // Lower numbers are more important: with the default severity of 0, only messages of
            // severity 0 or below reach the listener, so the severity 10 and 100 messages here are
            // dropped until setLoggingSeverity raises the threshold.
            if (severity <= mLoggingSeverity) {
                mListener.log(severity, text);
            }
        }

        public synchronized void setLoggingSeverity (int severity) {
            mLoggingSeverity = severity;
        }
    }

    /**
     * Local storage for setting parameters. There is no validation of the
     * key name.
     *
     */

    public class Settings {
        /**
         * Hashtable is internally synchronized, so individual calls from different threads do not
         * corrupt the map.
         */
        private Hashtable<String, String> mHashtable = new Hashtable <String, String> ();

        /**
         * Store setting. A null value removes the setting.
         * @param key Setting key.
         * @param value Setting value to store.
         */
        public void setParameter (String key, String value) {
            // A null value removes the key rather than being stored; Hashtable rejects null
            // values, so put would throw on null.
            if (value != null) {
                mHashtable.put (key, value);
            }
            else {
                mHashtable.remove (key);
            }
        }

        /**
         * Retrieve setting.
         * @param key Setting key.
         * @return Stored setting value or null if not set.
         */
        public String getParameter (String key) {
            return (mHashtable.get (key));
        }
    }
}
