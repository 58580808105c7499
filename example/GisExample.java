import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import calralia.GeoCoordinate;
import calralia.Node;
import calralia.gis.GisManager;
import calralia.gis.GisNetworkAdapter;
import calralia.network.TNetwork;
import mapservice.MapService;

/**
 * A network of a few cities on an OpenStreetMap layer, with the GIS toolbar. The map services are
 * the stand-in of stubs/mapservice, started beforehand: arguments are its host and port
 * (127.0.0.1 and 8088 by default).
 */
public class GisExample {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        String port = args.length > 1 ? args[1] : "8088";
        Map settings = MapService.settings("http://" + host + ":" + port);
        for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            GisManager.registerDefaultSetting((String) e.getKey(), e.getValue());
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TNetwork network = new TNetwork();
                addCity(network, "Denver", -104.99, 39.74);
                addCity(network, "Salt Lake City", -111.89, 40.76);
                addCity(network, "Cheyenne", -104.82, 41.14);

                GisNetworkAdapter adapter = new GisNetworkAdapter(network);
                adapter.installAdapter();
                adapter.getMap().addLayer("osm", 5);
                adapter.getMap().setZoom(5);
                adapter.getMap().setCenterPoint(-106, 40);

                JFrame frame = new JFrame("GIS example");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(network);
                frame.setSize(900, 700);
                frame.setVisible(true);
            }
        });
    }

    private static void addCity(TNetwork network, String name, double longitude, double latitude) {
        Node node = new Node();
        node.setName(name);
        node.putClientProperty("geocoordinates", new GeoCoordinate(longitude, latitude));
        network.getDataBox().addElement(node);
    }
}
