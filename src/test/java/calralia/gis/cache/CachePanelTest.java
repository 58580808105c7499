/*
 * Drives a CachePanel with synthetic mouse events: a right drag selects an area, a right
 * double-click in it opens the popup, and "Cache selected area" opens a settings dialog asking for
 * start zoom, end zoom and folder. The tests then check the tile files that the caching loads
 * write, or the failure they report. One panel and frame, made in show, serve all tests, so the
 * map keeps its layers and view between them. Completion is known by counting CachingTileLoader
 * ready events for the provider of the map's first layer.
 */
package calralia.gis.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calralia.gis.GisTestSupport;
import calralia.gis.event.OnReadyListener;
import calralia.gis.impl.loader.image.CachingTileLoader;
import calralia.gis.impl.loader.image.LoadCounter;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.tile.TileManager;
import calralia.internal.gis.tile.layer.TileLayerApi;
import calralia.internal.gis.tile.layer.TileLayerTest;

class CachePanelTest {
    /**
     * Shared by every test, and so is the state of its map.
     */
    static CachePanel panel;
    static JFrame frame;
    /**
     * Base URL of the service, used to fetch the same tiles that the caching wrote, for
     * comparison.
     */
    static String base;

    @BeforeAll
    static void show() {
        // Must run before CachePanel constructs its GisMap.
        GisTestSupport.permitGis();
        base = GisTestSupport.mapService().getBaseUrl();
        GisTestSupport.onEdt(() -> panel = new CachePanel());
        frame = GisTestSupport.show(panel, 400, 300);
    }

    @AfterAll
    static void close() throws Exception {
        GisTestSupport.onEdt(() -> {
            frame.dispose();
            // Also closes any cache settings dialog that a test left open.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && "Cache settings:".equals(((JDialog) w).getTitle())) {
                    w.dispose();
                }
            }
        });
        // the panel's ready listener would save, and prompt, for later tests' caching loads
        Field f = TileManager.class.getDeclaredField("listeners");
        f.setAccessible(true);
        // Iterates a copy, since removing a listener changes the list; the panel's listeners are
        // recognised by their nested class names.
        for (Object l : ((List<?>) f.get(null)).toArray()) {
            if (l.getClass().getName().startsWith(CachePanel.class.getName() + "$")) {
                TileManager.removeOnReadyListener((OnReadyListener) l);
            }
        }
    }

    /**
     * Depth-first, with each component listed before its own children.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** The first shown window that is or holds a T. */
    static <T> T shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        // The hit is stored in a list because the lambda can only change effectively final state;
        // List.add returns true, which ends the wait.
        assertTrue(GisTestSupport.await(() -> {
            for (Window w : Window.getWindows()) {
                List<T> in = type.isInstance(w) ? List.of(type.cast(w)) : find(w, type);
                if (w.isShowing() && !in.isEmpty()) {
                    return found.add(in.get(0));
                }
            }
            return false;
        }), type.getName());
        return found.get(0);
    }

    static void click(AbstractButton b) {
        // Queued rather than waited for, because the click opens a window the test must then find
        // and answer, and invokeAndWait would not return while a modal one stays open.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void mouse(int id, int x, int y, int mask, int clicks) {
        // Every event is sent as button 3.
        GisTestSupport.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, mask, x, y, clicks, false, MouseEvent.BUTTON3)));
    }

    /**
     * Right drag over the area, right double-click in it, "Cache selected area": fills the settings
     * dialog's start and end zoom (and folder, if given) and answers its fields.
     */
    static List<JTextField> cacheDialog(String start, String end, Path folder) {
        // Selects a 60 by 60 area from (150, 100) to (210, 160); the release carries no mask, and
        // the double-click at (180, 130) lies inside it.
        mouse(MouseEvent.MOUSE_PRESSED, 150, 100, InputEvent.BUTTON3_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, 210, 160, InputEvent.BUTTON3_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_RELEASED, 210, 160, 0, 1);
        mouse(MouseEvent.MOUSE_CLICKED, 180, 130, 0, 2);
        JMenuItem item = (JMenuItem) panel.popupMenu.getComponent(0);
        assertTrue(panel.popupMenu.isVisible());
        assertEquals("Cache selected area", item.getText());
        click(item);
        // The dialog's first three fields are start zoom, end zoom and folder.
        List<JTextField> fields = find(shown(JDialog.class).getContentPane(), JTextField.class);
        GisTestSupport.onEdt(() -> {
            fields.get(0).setText(start);
            fields.get(1).setText(end);
            if (folder != null) {
                fields.get(2).setText(folder.toString());
            }
        });
        return fields;
    }

    static Set<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths relative to the folder, with the platform separator, sorted so sets compare
            // equal.
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static AbstractButton button(Container c, String text) {
        // Takes the first button with that text; get() throws if there is none.
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    void cachesTheSelectedAreasTilesForATilesPathLayer(@TempDir Path temp) throws Exception {
        // The first request gives a start zoom above its end zoom and must leave this folder
        // empty.
        Path reversed = Files.createDirectory(temp.resolve("reversed")), dir = Files.createDirectory(temp.resolve("tiles"));
        GisMap map = (GisMap) panel.getMap();
        map.addLayer("osm", 5);
        map.setCenterPoint(16.875, 48.92249926375824);
        map.setZoom(5);
        // Waits until the view's tiles are painted, so the area is over loaded tiles.
        TileLayerTest.paintLoaded(map);
        List<JTextField> fields = cacheDialog("6", "5", reversed);
        GisTestSupport.onEdt(button(fields.get(0).getRootPane(), "OK")::doClick);

        AtomicInteger cached = new AtomicInteger();
        OnReadyListener counter = e -> cached.addAndGet(e.getTask() instanceof CachingTileLoader
                && ((CachingTileLoader) e.getTask()).getProvider() == ((TileLayerApi) map.getLayer(0)).getProvider() ? 1 : 0);
        TileManager.addOnReadyListener(counter);
        TileManager.setHandler(1, new LoadCounter()); // no count left by other tests' dropped caching loads
        List<JTextField> again = cacheDialog("5", "6", null);
        click(button(fields.get(0).getRootPane(), "Directory"));
        JFileChooser chooser = shown(JFileChooser.class);
        GisTestSupport.onEdt(() -> {
            chooser.setSelectedFile(dir.toFile());
            chooser.approveSelection();
        });
        // Waits until the chooser's folder shows in the dialog's folder field before pressing OK.
        assertTrue(GisTestSupport.await(() -> dir.toString().equals(again.get(2).getText())));
        GisTestSupport.onEdt(button(fields.get(0).getRootPane(), "OK")::doClick);

        // the area's world pixels at zoom 5, scaled to each zoom, give its tiles
        Rectangle2D b = map.getViewportBounds();
        Set<String> expected = new TreeSet<>();
        // Viewport bounds are world pixels at zoom 5 and tiles are 256 pixels, so s doubles per
        // zoom; a left edge at world x 4250 gives tile 16 at zoom 5 and 33 at zoom 6.
        for (int z = 5, s = 1; z <= 6; z++, s *= 2) {
            for (int x = (int) ((b.getMinX() + 150) * s / 256); x <= (int) ((b.getMinX() + 210) * s / 256); x++) {
                for (int y = (int) ((b.getMinY() + 100) * s / 256); y <= (int) ((b.getMinY() + 160) * s / 256); y++) {
                    expected.add(z + File.separator + x + File.separator + y + ".png");
                }
            }
        }
        // An array so the lambda can count.
        int[] finished = { 0 };
        assertTrue(GisTestSupport.await(() -> {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = find(w, JOptionPane.class);
                // Each "finished" message is closed as it appears, so the caching can go on.
                if (w.isShowing() && !panes.isEmpty() && panes.get(0).getMessage().toString().startsWith("Cache operation finished!")) {
                    finished[0]++;
                    GisTestSupport.onEdt(w::dispose);
                }
            }
            // Done once one ready event has come for each expected tile.
            return cached.get() == expected.size();
        }));
        TileManager.removeOnReadyListener(counter);
        assertTrue(finished[0] > 0);
        assertEquals(expected, files(dir));
        assertEquals(Set.of(), files(reversed));
        for (String f : expected) {
            BufferedImage file = ImageIO.read(dir.resolve(f).toFile()), served = ImageIO.read(new URL(base + "/" + f.replace(File.separatorChar, '/')));
            // Samples every 15th pixel along the anti-diagonal of each written tile against the
            // tile served at the same z/x/y path.
            for (int i = 0; i < 256; i += 15) {
                assertEquals(served.getRGB(i, 255 - i), file.getRGB(i, 255 - i), f);
            }
        }

        // Reads the folder back through a layer of type 9 built on its file URI, at the cached
        // zoom 6.
        GisMap tiles = TileLayerTest.map(400, 300, "cache", 9, dir.toUri().toString());
        tiles.setCenterPoint(16.875, 48.92249926375824);
        tiles.setZoom(6);
        assertEquals(1, TileLayerTest.paintLoaded(tiles), 1e-9);
    }

    @Test
    void anAreaDraggedUpLeftOpensTheCacheMenuUntilALeftClickClearsIt() {
        // The same area, dragged from its bottom-right corner to its top-left, must still open the
        // menu.
        mouse(MouseEvent.MOUSE_PRESSED, 210, 160, InputEvent.BUTTON3_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, 150, 100, InputEvent.BUTTON3_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_RELEASED, 150, 100, 0, 1);
        mouse(MouseEvent.MOUSE_CLICKED, 180, 130, 0, 2);
        assertTrue(panel.popupMenu.isVisible());
        GisTestSupport.onEdt(() -> {
            panel.popupMenu.setVisible(false);
            // A left click clears the selection, so the next right double-click at the same point
            // must open no menu.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
        });
        mouse(MouseEvent.MOUSE_CLICKED, 180, 130, 0, 2);
        assertFalse(panel.popupMenu.isVisible());
    }

    @Test
    void cachingIntoAMissingFolderReportsAFailure(@TempDir Path temp) {
        GisMap map = (GisMap) panel.getMap();
        map.addLayer("osm", 5);
        // a view not the other test's, at another zoom than its cached tiles, whose ready events both await
        map.setCenterPoint(-101.25, 40.97989806962013);
        map.setZoom(4);
        Rectangle2D b = map.getViewportBounds();
        // Viewport pixels at zoom 4 divided by 128 give tile indexes at zoom 5; for example, world
        // x 1000 falls in tile 7.
        int tiles = ((int) ((b.getMinX() + 210) / 128) - (int) ((b.getMinX() + 150) / 128) + 1) * ((int) ((b.getMinY() + 160) / 128) - (int) ((b.getMinY() + 100) / 128) + 1);
        AtomicInteger cached = new AtomicInteger();
        OnReadyListener counter = e -> cached.addAndGet(e.getTask() instanceof CachingTileLoader
                && ((CachingTileLoader) e.getTask()).getProvider() == ((TileLayerApi) map.getLayer(0)).getProvider() ? 1 : 0);
        TileManager.addOnReadyListener(counter);
        TileManager.setHandler(1, new LoadCounter());
        List<JTextField> fields = cacheDialog("5", "5", temp.resolve("missing"));
        GisTestSupport.onEdt(button(fields.get(0).getRootPane(), "OK")::doClick);
        Set<String> told = new TreeSet<>();
        assertTrue(GisTestSupport.await(() -> {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = find(w, JOptionPane.class);
                if (w.isShowing() && !panes.isEmpty()) {
                    // Cuts each message after its "!" so that only the kind of message is
                    // compared.
                    told.add(panes.get(0).getMessage().toString().replaceAll("!.*", "!"));
                    GisTestSupport.onEdt(w::dispose);
                }
            }
            // Every tile load still reports ready even though its file cannot be written, so the
            // count reaches the tile total.
            return cached.get() == tiles;
        }));
        TileManager.removeOnReadyListener(counter);
        assertEquals(Set.of("Cache operation failed!"), told);
    }
}
