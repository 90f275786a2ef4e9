package com.amazon.device.drm.model;

/** Stand-in for the Amazon Appstore SDK: the modes the SDK can run in (live store or sandbox tester). */
public enum AppstoreSDKModes {
    SANDBOX,
    PRODUCTION
}
