/*
 * Checks a table that lists the WMS layers of the service whose base URL comes from the
 * "GeoServer.Tile" setting. The test waits for two rows, then checks the names, the SRS column and
 * the text of the bounding-box cell. It edits one row's SRS through the combo box editor. Finally
 * it uses each row's popup menu to add layers to a `GisMap` and to keep only one of them.
 * `popup()` performs the right-click and the item click on the EDT.
 */
package calralia.gis.gadget;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.gis.GisManager;
import calralia.gis.GisTestSupport;
import calralia.gis.impl.paint.GisMap;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.tile.provider.AbstractTileProvider;

class WMSInformationTableTest {
    static JFrame frame;

    @BeforeAll
    static void setUp() {
        GisTestSupport.permitGis();
        GisTestSupport.mapService();
    }

    @AfterAll
    static void tearDown() {
        GisTestSupport.onEdt(() -> {
            // Clears any open menu path as well as disposing the frame, so a popup left open does
            // not outlive the test.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    /** Right-clicks the row and clicks the popup's item with that text. */
    static void popup(WMSInformationTable table, int row, String item) {
        GisTestSupport.onEdt(() -> {
            // The click lands 5 px inside the top-left corner of the row's first cell, with cell
            // spacing included in the rectangle.
            Rectangle cell = table.getCellRect(row, 0, true);
            // A BUTTON3 press marked as a popup trigger makes the table open its row menu. The
            // menu then sits at the head of the selected menu path.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                    cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            JPopupMenu menu = (JPopupMenu) path[0];
            // Every row menu is expected to hold exactly two items.
            assertEquals(2, menu.getComponentCount());
            for (Object c : menu.getComponents()) {
                if (((JMenuItem) c).getText().equals(item)) {
                    // The open menu path is cleared before the item is clicked.
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    ((JMenuItem) c).doClick();
                    return;
                }
            }
            fail("no item " + item);
        });
    }

    @Test
    void listsLayersAddsThemAndEditsTheirSrs() {
        GisMap map = new GisMap();
        WMSInformationTable table = new WMSInformationTable(GisManager.getString("GeoServer.Tile"), 0, map);
        frame = GisTestSupport.show(new JScrollPane(table), 600, 300);
        // Rows arrive after the table is built, so the test polls until there are two.
        assertTrue(GisTestSupport.await(() -> table.getRowCount() == 2));
        assertEquals("topp:states topp:cities", table.getValueAt(0, 0) + " " + table.getValueAt(1, 0));
        assertEquals("SRS", table.getColumnName(2));
        GisTestSupport.onEdt(() -> {
            WMSLayerInfo states = (WMSLayerInfo) table.getElementByRowIndex(0).getBusinessObject();
            GridBbox box = states.getLatlonBox();
            // the box cell reads as its four numbers
            assertEquals(box.getMinx() + "," + box.getMiny() + "," + box.getMaxx() + "," + box.getMaxy(),
                    ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 3), 0, 3)).getText());
        });

        GisTestSupport.onEdt(() -> {
            // Column 2 is the SRS column. Editing it must be allowed, and its editor is a
            // `JComboBox`.
            assertTrue(table.editCellAt(1, 2));
            JComboBox box = (JComboBox) table.getEditorComponent();
            String[] items = new String[box.getItemCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (String) box.getItemAt(i);
            }
            // The editor offers exactly three SRS codes, in this order.
            assertEquals(Arrays.asList("EPSG:4326", "EPSG:900913", "EPSG:3857"), Arrays.asList(items));
            box.setSelectedItem("EPSG:900913");
            // Picking an item ends the edit at once, with no separate commit step.
            assertFalse(table.isEditing());
            // The name column is not editable.
            assertFalse(table.isCellEditable(1, 0));
        });
        WMSLayerInfo cities = (WMSLayerInfo) table.getElementByRowIndex(1).getBusinessObject();
        // The chosen SRS is stored on the row's `WMSLayerInfo`, and the table then reads it back
        // from there.
        assertEquals("EPSG:900913", cities.getSrs());
        assertEquals("EPSG:900913", table.getValueAt(1, 2));

        popup(table, 1, "Add topp:cities");
        popup(table, 0, "Add topp:states");
        // Map layers keep the order in which they were added: cities first, then states.
        assertEquals(Arrays.asList("topp:cities", "topp:states"), Arrays.asList(map.getAllLayerNames()));
        TileLayerApi layer = (TileLayerApi) map.getLayer(0);
        assertEquals(cities.getLatlonBox(), layer.getLayerBbox());
        // The added tile layer is named after the SRS chosen for that row, not after the WMS
        // layer.
        assertEquals("EPSG:900913", layer.getName());
        assertEquals(GisManager.getString("GeoServer.Tile"), ((AbstractTileProvider) layer.getProvider()).getBaseUrl());
        popup(table, 1, "Display only topp:cities");
        // "Display only" removes every other layer from the map.
        assertEquals(Arrays.asList("topp:cities"), Arrays.asList(map.getAllLayerNames()));
    }
}
