/*
 * Holds the full name of this package's custom C2D_MESSAGE permission as a constant string.
 */
package __PACKAGE__.__NAME__;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="__PACKAGE__.__NAME__.permission.C2D_MESSAGE";
    }
}
