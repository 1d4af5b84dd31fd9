/*
 * Holds the custom permission name used for cloud-to-device messages.
 */
package au.com.elrebex.myfoodlink;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="au.com.elrebex.myfoodlink.permission.C2D_MESSAGE";
    }
}
