// Stand-in of the RCS service client API: the delivery of a group message to one participant.
package com.garvivan.services.rcs.groupdelivery;

public final class GroupDeliveryInfo {

    public enum Status {
        NOT_DELIVERED, DELIVERED, DISPLAYED, FAILED, UNSUPPORTED;

        public int toInt() {
            return ordinal();
        }
    }

    public enum ReasonCode {
        UNSPECIFIED, FAILED_DELIVERY, FAILED_DISPLAY;

        public int toInt() {
            return ordinal();
        }
    }

    private GroupDeliveryInfo() {
    }
}
