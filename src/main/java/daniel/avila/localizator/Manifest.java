/*
 * Holds the app's custom permission names as string constants.
 */
package daniel.avila.localizator;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="daniel.avila.localizator.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="daniel.avila.localizator.permission.MAPS_RECEIVE";
    }
}
