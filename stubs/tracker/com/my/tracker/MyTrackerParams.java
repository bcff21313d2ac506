// Stand-in for the tracker SDK's parameters: it keeps the values it is given. Not part of the library.
package com.my.tracker;

public class MyTrackerParams {
    public String mrgsAppId;
    public String mrgsId;
    public String mrgsUserId;
    public boolean defaultVendorAppPackage;
    public boolean autotrackingPurchaseEnabled = true;

    public void setDefaultVendorAppPackage() {
        defaultVendorAppPackage = true;
    }

    public void setMrgsAppId(String appId) {
        mrgsAppId = appId;
    }

    public void setMrgsId(String id) {
        mrgsId = id;
    }

    public void setMrgsUserId(String userId) {
        mrgsUserId = userId;
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        autotrackingPurchaseEnabled = enabled;
    }
}
