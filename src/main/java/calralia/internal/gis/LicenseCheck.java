package calralia.internal.gis;

import calralia.CalraLiaUtil;

/**
 * The kit runs only with the host's GIS permission.
 */
public final class LicenseCheck {
    private LicenseCheck() {
    }

    /**
     * Throws a SecurityException when the host refuses the GIS permission.
     */
    public static void verify() {
        if (!CalraLiaUtil.isPermissionGIS()) {
            throw new SecurityException("No permission to use the GIS development kit");
        }
    }
}
