/*
 * Holds the custom permission name used for cloud-to-device messaging.
 */
package en.over.elems;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "en.over.elems.permission.C2D_MESSAGE";
  }
}
