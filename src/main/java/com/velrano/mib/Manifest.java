/*
 * Exposes one permission name string as a compile-time constant.
 */
package com.velrano.mib;

public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with this package's name.
     */
    public static final java.lang.String C2D_MESSAGE="com.velrano.mib.permission.C2D_MESSAGE";
  }
}
