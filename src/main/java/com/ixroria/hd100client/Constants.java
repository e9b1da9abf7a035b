/*
 * Package-wide string constants: a web service address and the file name for stored device
 * details.
 */
package com.ixroria.hd100client;

public class Constants {

    protected static final String FLEET_WEB_LINK = "http://connect.example-maps.example/CSPRestService/CSPRestService.svc";

    // File Name Constants
    protected static final String deviceDetailsListFileName = "deviceDetailsList.bin";

}
