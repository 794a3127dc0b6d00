// Stand-in for the Baidu location SDK's BDAbstractLocationListener: the callback a LocationClient
// delivers its BDLocation results to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
    }
}
