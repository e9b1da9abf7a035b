/*
 * Base for router usages: it holds the router, a string map of remoting information that
 * subclasses fill, and a supported-protocols bitmask that subclasses reset and extend. Parameter
 * writes go through setParameter, which accepts only the keys isParameterSupported allows and
 * checks the Bluetooth address format before storing the value in the router's settings. The four
 * abstract operations and an overridable destroy supply the behaviour of each usage.
 */
package com.lantarex.audiorouter;

import java.util.Hashtable;

abstract class Usage {

    public Usage(VNCAudioRouterImpl router) {
        mRouter = router;
    }

    public abstract void getAvailableProtocols() throws VNCAudioRouterException;
    public abstract void addLinks(int links) throws VNCAudioRouterException;
    public abstract void removeLinks(int links) throws VNCAudioRouterException;
    public abstract void checkBluetoothConnection() throws VNCAudioRouterException;

    public void destroy() {
    }

    public final String getRemotingInfo(String key) throws VNCAudioRouterException {
        // Returns null for any key a subclass never stored.
        return mRemotingInfoSettings.get(key);
    }

    public final void setParameter(String key, String value) throws VNCAudioRouterException {
        // Subclasses can change the accepted key set by overriding isParameterSupported.
        if(!isParameterSupported(key)) {
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
        }
        if(key.equals(VNCAudioRouter.ParameterKey.BT_ADDRESS)) {
            if(!isCorrectBtAddress(value)) {
                throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
            }
        }
        mRouter.getSettings().setParameter(key, value);
    }

    protected final void resetSupportedProtocols() {
        mSupportedProtocols = 0;
    }

    protected final void addSupportedProtocols(int protocols) {
        mSupportedProtocols |= protocols;
    }

    protected final int getSupportedProtocols() {
        return mSupportedProtocols;
    }

    protected boolean isParameterSupported(String key) {
        if((key.equals(VNCAudioRouter.ParameterKey.BT_ADDRESS)) ||
           (key.equals(VNCAudioRouter.ParameterKey.BT_PIN))     ||
           (key.equals(VNCAudioRouter.ParameterKey.BT_START))) {
            return true;
        }
        return false;
    }

    protected VNCAudioRouterImpl mRouter = null;
    protected Hashtable<String, String> mRemotingInfoSettings = new Hashtable<String, String>();

    /**
     * A null address passes; otherwise it must have exactly 17 characters, with a colon at each
     * third position (2, 5, 8, 11, 14) and uppercase hex digits elsewhere. For example
     * "00:11:22:AA:BB:CC" passes, while "00:11:22:aa:bb:cc" fails at offset 9 because lowercase is
     * rejected.
     */
    private final boolean isCorrectBtAddress(String btAddress) {
        boolean btAddressOK = true;
        if(btAddress != null) {
            if(btAddress.length() == BT_ADDR_LENGTH) {
                byte[] btAddrBytes = btAddress.getBytes();
                for(int i = 0; i < BT_ADDR_LENGTH; ++i) {
                    if((i%3) == 2) {
                        if(btAddrBytes[i] != ':') {
                            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "BT address '" + btAddress + "' doesn't have the correct format: 00:11:22:AA:BB:CC. Error at offset " + i);
                            btAddressOK = false;
                            break;
                        }
                    } else {
                        if(!((btAddrBytes[i] >= '0' && btAddrBytes[i] <= '9') || (btAddrBytes[i] >= 'A' && btAddrBytes[i] <= 'F'))) {
                            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "BT address '" + btAddress + "' doesn't have the correct format: 00:11:22:AA:BB:CC. Error at offset " + i);
                            btAddressOK = false;
                            break;
                        }
                    }
                }
            } else {
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "BT address '" + btAddress + "' doesn't have the correct format: 00:11:22:AA:BB:CC");
                btAddressOK = false;
            }
        }
        return btAddressOK;
    }

    protected static final int BT_ADDR_LENGTH = 17;
    /**
     * Starts at 0, so no protocol counts as supported until a subclass adds some.
     */
    private int mSupportedProtocols = 0;
}
