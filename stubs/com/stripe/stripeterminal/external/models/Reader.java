/* Stand-in for the Stripe Terminal SDK (stubs/): the card reader and Stripe's service cannot be had here. */
package com.stripe.stripeterminal.external.models;

/** A discovered or connected card reader; a connected one carries the location it was connected at. */
public final class Reader {
    private final String id;
    private final String serialNumber;
    private final String label;
    private final DeviceType deviceType;
    private final Location location;

    public Reader(String id, String serialNumber, String label, DeviceType deviceType, Location location) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.label = label;
        this.deviceType = deviceType;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLabel() {
        return label;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Location getLocation() {
        return location;
    }
}
