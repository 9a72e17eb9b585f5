/*
 * Holds the name string of the custom C2D message permission.
 */
package com.alsator.p865;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.audi.mq.permission.C2D_MESSAGE";
    }
}
