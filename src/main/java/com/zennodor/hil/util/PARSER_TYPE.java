package com.zennodor.hil.util;

/**
 * Tells a VolleyHandler which request a reply belongs to.
 */
public enum PARSER_TYPE {
    DEFAULT,
    CUSTOMER,
    CUSTOMER_DETAILS,
    START_TRIP,
    STOP_TRIP,
    MARK_ATTENDANCE,
    OPERATIONS,
    RECORD_PWS_FIRST,
    STATUS,
    VERSION_CHECK
}
