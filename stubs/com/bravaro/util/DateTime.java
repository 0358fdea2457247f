// Stand-in for the vendor SDK's DateTime helper: the signed-in user's time zone, or the device's when signed out.
package com.bravaro.util;

import com.bravaro.core.Session;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTime {

    public static SimpleTimeZone getSimpleTimeZone() {
        Session s = Session.getInstance();
        if (s.getId() != null) return new SimpleTimeZone(s.getTimeZoneOffset() * 1000, "User");
        TimeZone d = TimeZone.getDefault();
        return new SimpleTimeZone(d.getOffset(System.currentTimeMillis()), d.getID());
    }
}
