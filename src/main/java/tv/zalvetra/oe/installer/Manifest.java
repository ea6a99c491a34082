/*
 * Holds the permission string that receivers of the installer's result broadcasts must hold.
 */
package tv.zalvetra.oe.installer;

public final class Manifest {

    public static final class permission {
        public static final String CONTROL_PACKAGE_MANAGER = "tv.zalvetra.oe.installer.permission.CONTROL_PACKAGE_MANAGER";
    }
}
