/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package world.pickap.casino;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "world.pickap.casino.permission.C2D_MESSAGE";
    }
}
