/*
 * Holds one integer resource id as a compile-time constant.
 */
package viewmodel;

public abstract class ResourceIds {
    public static final int resourceId = 2131296757;
}
