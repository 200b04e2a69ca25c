/*
 * Holds one integer resource identifier constant for other code to reference.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131362374;
}
