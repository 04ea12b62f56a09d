/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.bririro.app;

public final class IpvanishVpnService$$ExternalSyntheticBackport0 {}
