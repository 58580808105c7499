/*
 * On a CENTER event whose source is a GisMap, gives the map's current center point to each of its
 * layers and ignores every other event. Each layer is cast to TileLayerApi, so a layer of any
 * other type throws ClassCastException.
 */
package calralia.gis.impl.sync;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.gis.impl.paint.GisMap;

@SuppressWarnings("deprecation")
public class CenterChangeListener implements MapListener {
    public void mapChanged(MapEvent event) {
        Object source=event.getSource();
        if (source instanceof GisMap){
            if (MapEvent.CENTER== event.getEventType()){
                GisMap map =(GisMap) source;
                Object[] layers=map.getLayers();
                for(int i=0;i<layers.length;i++){
                    TileLayerApi layer=(TileLayerApi)layers[i];
                    layer.setCenter(map.getCenterPoint());
                }
            }
        }
    }
}
