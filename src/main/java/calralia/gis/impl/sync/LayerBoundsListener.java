/*
 * Handles an ADDED event for a layer of a GisMap. The new tile layer gets the map's viewport, and
 * the map's geographic bounds grow to cover the layer's box. Other event types, and layers that
 * are not TileLayerApi, are ignored.
 */
package calralia.gis.impl.sync;

import calralia.GeoCoordinate;
import calralia.gis.GeographyLayer;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.gadget.GridBbox;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.gis.impl.paint.GisMap;

public class LayerBoundsListener implements MapLayerListener {

  GisMap map;

  public LayerBoundsListener(GisMap map) {
    super();
    this.map = map;
  }

  public void layerChanged(MapLayerChangedEvent e) {
    String name = e.getLayerName();
    GeographyLayer layer = map.getLayer(name);
    if (layer instanceof TileLayerApi) {
      TileLayerApi l = (TileLayerApi) layer;
      int eventType = e.getEventType();

      switch (eventType) {
      case MapLayerChangedEvent.ADDED: {
        GridBbox mapBbox = map.getGeoBounds();
        l.setViewBounds(map.getViewport());

        GridBbox layerBbox = l.getLayerBbox();
        // A map with no bounds takes the layer's box as its bounds; a null layer box leaves the
        // map bounds untouched.
        if (mapBbox == null && layerBbox != null) {
          map.setGeoBounds(layerBbox);
        } else if (mapBbox != null && layerBbox != null) {
          // 合并
          GridBbox newBbox = new GridBbox();
          // Union of the two boxes, taking the smaller minimum and the larger maximum on each
          // axis; for example map x 0..10 and layer x 5..20 give x 0..20.
          newBbox.setMinx(mapBbox.getMinx() < layerBbox.getMinx() ? mapBbox.getMinx() : layerBbox.getMinx());
          newBbox.setMiny(mapBbox.getMiny() < layerBbox.getMiny() ? mapBbox.getMiny() : layerBbox.getMiny());
          newBbox.setMaxx(mapBbox.getMaxx() < layerBbox.getMaxx() ? layerBbox.getMaxx() : mapBbox.getMaxx());
          newBbox.setMaxy(mapBbox.getMaxy() < layerBbox.getMaxy() ? layerBbox.getMaxy() : mapBbox.getMaxy());
          // 无变化
          if (newBbox.equals(mapBbox)) {
            l.setCenter(map.getCenterPoint());
            break;
          }
          // 中心点未变化时直接设置图层中心
          GeoCoordinate newCenter = new GeoCoordinate((newBbox.getMinx() + newBbox.getMaxx()) / 2,
              (newBbox.getMiny() + newBbox.getMaxy()) / 2);
          // The layer gets the new center only when it equals the map's current center; the map
          // bounds are widened in either case.
          if (newCenter.equals(map.getCenterPoint())) {
            l.setCenter(newCenter);
          }
          map.setGeoBounds(newBbox);
        }
        break;
      }

      }
    }
  }

}
