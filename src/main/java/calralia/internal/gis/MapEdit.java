package calralia.internal.gis;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;

/**
 * A step of a map's back and forward history: the centre and zoom when it was recorded. Undo
 * returns the map to them and remembers where the map was, so redo returns there.
 */
public class MapEdit extends AbstractUndoableEdit {
    private final GeographyMap map;
    private final GeoCoordinate center;
    private final int zoom;
    private GeoCoordinate redoCenter;
    private int redoZoom;

    public MapEdit(GeographyMap map) {
        this.map = map;
        this.center = copy(map.getCenterPoint());
        this.zoom = map.getZoom();
    }

    public void undo() throws CannotUndoException {
        super.undo();
        redoCenter = copy(map.getCenterPoint());
        redoZoom = map.getZoom();
        apply(center, zoom);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        apply(redoCenter, redoZoom);
    }

    // The map keeps the coordinate it was given, which is mutable, so the edit keeps its own copy.
    private static GeoCoordinate copy(GeoCoordinate c) {
        return c == null ? null : new GeoCoordinate(c.x, c.y);
    }

    private void apply(GeoCoordinate c, int z) {
        map.setCenterPoint(copy(c));
        map.setZoom(z);
    }
}
