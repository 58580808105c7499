/*
 * On a ZOOM event whose source is a GisMap, calls TileManager.clearPendingTasks and then sets
 * every layer to the map's new zoom. Each layer is cast to TileLayerApi, so a layer of any other
 * type throws ClassCastException.
 */
package calralia.gis.impl.sync;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.gis.tile.TileManager;
import calralia.gis.impl.paint.GisMap;

public class LayerZoomListener implements MapListener {
  public void mapChanged(MapEvent event) {
    Object source = event.getSource();
    if (source instanceof GisMap) {
      if (MapEvent.ZOOM == event.getEventType()) {
        GisMap map = (GisMap) source;
        // 清空队列
        TileManager.clearPendingTasks();
        // 说明层次改变了
        // 设置缩放级别
        Object[] layers = map.getLayers();
        for (int i = 0; i < layers.length; i++) {
          TileLayerApi layer = (TileLayerApi) layers[i];
          layer.setZoom(map.getZoom());
        }
      }
    }
  }
}
