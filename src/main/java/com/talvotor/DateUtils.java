/*
 * Returns the current time as a new Date on every call.
 */
package com.talvotor;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * The current time.
     */
    public static Date now() {
        return new Date();
    }
}
