/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.sydavia.asimobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sydavia.asimobile.permission.C2D_MESSAGE";
    }
}
