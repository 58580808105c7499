/*
 * On a VIEWPORT event whose source is a GisMap, passes the map's current viewport to each layer as
 * its view bounds and ignores other events. Each layer is cast to TileLayerApi, so a layer of any
 * other type throws ClassCastException.
 */
package calralia.gis.impl.sync;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.gis.impl.paint.GisMap;

@SuppressWarnings("deprecation")
public class ViewportChangeListener implements MapListener {
    public void mapChanged(MapEvent event) {
        Object source=event.getSource();
        if (source instanceof GisMap){
            if (MapEvent.VIEWPORT== event.getEventType()){
                GisMap map =(GisMap) source;
                // 更新各图层的视图范围
                Object[] layers=map.getLayers();
                for(int i=0;i<layers.length;i++){
                    TileLayerApi layer=(TileLayerApi)layers[i];
                    layer.setViewBounds(map.getViewport());
                }
            }
        }
    }
}
