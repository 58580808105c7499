// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * A component that shows the elements of a data box (TNetwork, TElementTable).
 */
public interface TView {
    TDataBox getDataBox();
}
