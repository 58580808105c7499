/*
 * Lists the layers a WMS server reports in a table and lets a popup menu add the chosen layer to a
 * GeographyMap. The constructor fetches the layer list through WMSUtils, builds table rows from it
 * on a background thread, registers the columns and installs the popup. Each row is a Node holding
 * a WMSLayerInfo as its business object. The popup actions pass that layer's name, style, SRS,
 * bounding box and a server path to map.addLayer.
 */
package calralia.gis.gadget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import calralia.Element;
import calralia.ElementAttribute;
import calralia.Node;
import calralia.PopupMenuGenerator;
import calralia.TView;
import calralia.gis.GeographyMap;
import calralia.gis.ogc.WMSUtils;
import calralia.table.TElementTable;

/**
 * A table which shows the available WMS layer informations.
 *
 */
public class WMSInformationTable extends TElementTable {

    private String serverPath;
    /**
     * Passed to WMSUtils and map.addLayer; the value 1 also makes addLayerToMap pass cachePath
     * instead of serverPath.
     */
    private int executorType;
    private GeographyMap map;
    /**
     * Null when the three-argument constructor is used.
     */
    private String cachePath;

    public WMSInformationTable(String serverPath, int executorType, GeographyMap map) {
        this(serverPath, executorType, map, null);
    }

    public WMSInformationTable(String serverPath, int executorType, GeographyMap map, String cachePath) {
        this.serverPath = serverPath;
        this.cachePath = cachePath;
        this.executorType = executorType;
        // The layer list is fetched synchronously in the constructor; only the building of rows is
        // handed to another thread.
        final List infos = WMSUtils.getWMSAbilities(executorType, serverPath);
        this.addLayersInfo(infos);
        this.setEditable(false);
        this.registerAttributes();
        // map is read only by addLayerToMap from a popup action, so setting it after the rows are
        // queued is enough.
        this.map = map;
        this.initPopupMenu();
        this.setEditable(true);
    }

    private void initPopupMenu() {
        this.setTableHeaderPopupMenuFactory(null);
        this.setPopupMenuGenerator(new PopupMenuGenerator(){

            public JPopupMenu generate(TView tview, MouseEvent mouseEvent) {
                JPopupMenu popup = new JPopupMenu();
                TElementTable table = (TElementTable) tview;
                // rowAtPoint gives the row under the mouse; when no element is found there, the
                // popup is returned empty.
                final Element element = table.getElementByRowIndex(table.rowAtPoint(mouseEvent.getPoint()));
                if (element != null) {
                    WMSLayerInfo layerInfo = (WMSLayerInfo) element.getBusinessObject();
                    // Add keeps the map's current layers, while Display only removes them all
                    // first; both hand the same element to addLayerToMap.
                    JMenuItem item = new JMenuItem("Add " + layerInfo.getLayerName());
                    item.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            addLayerToMap(element, true);
                        }
                    });
                    popup.add(item);
                    item = new JMenuItem("Display only " + layerInfo.getLayerName());
                    item.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            addLayerToMap(element, false);
                        }
                    });
                    popup.add(item);
                }
                return popup;
            }
        });
    }

    /**
     * A null list leaves the table as it is. The nodes are built on a new thread and handed to the
     * Swing event thread with invokeLater. There the data box is cleared first, so each call
     * replaces all rows rather than appending.
     */
    protected void addLayersInfo(final List list) {
        if (list == null) {
            return;
        }
        new Thread(new Runnable() {

            public void run() {
                final List nodes = new ArrayList();
                final int length = list.size();
                for (int i = 0; i < length; i++) {
                    WMSLayerInfo layerInfo = (WMSLayerInfo) list.get(i);
                    Node node = new Node();
                    // The layer's SRS list is stored as a client property under array.relative,
                    // beside the WMSLayerInfo itself.
                    node.putClientProperty("array.relative", layerInfo.getSrsArray());
                    node.setBusinessObject(layerInfo);
                    nodes.add(node);
                }
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        getDataBox().clear();
                        getDataBox().addElements(nodes);
                    }
                });
            }
        }).start();
    }

    /**
     * addlayer true keeps existing layers, false removes them first. With executorType 1,
     * cachePath is passed as the server path, with any other type serverPath. The lat/lon box is
     * preferred; the native bounding box is used only when that is null, and may itself be null.
     */
    private void addLayerToMap(final Element element, boolean addlayer) {
        WMSLayerInfo layerInfo = (WMSLayerInfo) element.getBusinessObject();
        String serverPath = "";
        if (1 == this.executorType) {
            serverPath = this.cachePath;
        } else {
            serverPath = this.serverPath;

        }
        GridBbox bbox = layerInfo.getLatlonBox();
        if (bbox == null) {
            bbox = layerInfo.getBoundingBox();
        }
        if (!addlayer) {
            this.map.removeAllLayers();
        }

        this.map.addLayer(layerInfo.getLayerName(), this.executorType, bbox, layerInfo.getStyleName(), layerInfo.getSrs(), serverPath);
    }

    /**
     * Columns shown for each Node: only srs is editable, through the ArrayEditor class named by
     * its string; no renderer class is set for any of them.
     */
    private void registerAttributes() {
        this.setElementClass(Node.class);
        List attributes = new ArrayList();
        attributes.add(this.createAttribute("layerName", "Layername", null, null, false));
        attributes.add(this.createAttribute("styleName", "StyleName", null, null, false));
        attributes.add(this.createAttribute("srs", "SRS", null, "calralia.gis.gadget.ArrayEditor", true));
        attributes.add(this.createAttribute("latlonBox", "LatLonBoundingBox", null, null, false));
        attributes.add(this.createAttribute("boundingBox", "BoudingBox", null,null,false));
        this.registerElementClassAttributes(Node.class, attributes);
    }

    /**
     * Null renderer or editor class names are skipped, leaving those settings untouched.
     */
    private ElementAttribute createAttribute(String key, String displayName, String rendererClass, String editorClass, boolean editable) {
        ElementAttribute attribute = new ElementAttribute();
        attribute.setBusinessProperty(true);
        attribute.setName(key);
        attribute.setEditable(editable);
        attribute.setDisplayName(displayName);
        if (editorClass != null) {
            attribute.setEditorClass(editorClass);
        }
        if (rendererClass != null) {
            attribute.setRendererClass(rendererClass);
        }
        return attribute;
    }
}
