// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * What an export of a data box includes. The stand-in only keeps the choices.
 */
public class DataBoxOutputSetting {
    private boolean withElementId;
    private boolean withUserProperty;
    private boolean withDataBoxBackground;

    public void setWithElementId(boolean withElementId) {
        this.withElementId = withElementId;
    }

    public boolean isWithElementId() {
        return withElementId;
    }

    public void setWithUserProperty(boolean withUserProperty) {
        this.withUserProperty = withUserProperty;
    }

    public boolean isWithUserProperty() {
        return withUserProperty;
    }

    public void setWithDataBoxBackground(boolean withDataBoxBackground) {
        this.withDataBoxBackground = withDataBoxBackground;
    }

    public boolean isWithDataBoxBackground() {
        return withDataBoxBackground;
    }
}
