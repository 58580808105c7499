package calralia.gis;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import calralia.CalraLiaUtil;
import mapservice.MapService;

/**
 * What the tests share: the licence answer while GisMap initialises, the map-service stand-in
 * with the settings pointed at it, and small Swing waits.
 */
public final class GisTestSupport {

    private static MapService service;

    private GisTestSupport() {
    }

    /**
     * The host stand-in refuses the GIS licence; tests begin behind that check, answering it with
     * true only while GisMap's class initialises.
     */
    public static void permitGis() {
        try (MockedStatic<CalraLiaUtil> util = Mockito.mockStatic(CalraLiaUtil.class, Mockito.CALLS_REAL_METHODS)) {
            util.when(CalraLiaUtil::isPermissionGIS).thenReturn(true);
            Class.forName("calralia.gis.impl.paint.GisMap", true, GisTestSupport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The map-service stand-in, started once, with the GisManager settings pointed at it. */
    public static synchronized MapService mapService() {
        if (service == null) {
            service = MapService.start(0);
            service.settings().forEach(GisManager::registerDefaultSetting);
        }
        return service;
    }

    /** Runs on the event dispatch thread and waits for it. */
    public static void onEdt(Runnable r) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for the condition, letting pending Swing events run. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            onEdt(() -> { });
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** A shown frame of that size holding the component. */
    public static JFrame show(Component c, int width, int height) {
        JFrame[] frame = new JFrame[1];
        onEdt(() -> {
            frame[0] = new JFrame();
            frame[0].getContentPane().add(c);
            frame[0].setSize(width, height);
            frame[0].setVisible(true);
        });
        await(c::isShowing);
        return frame[0];
    }

    /** What the component paints, as an image. */
    public static BufferedImage snapshot(Component c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        onEdt(() -> c.paint(image.getGraphics()));
        return image;
    }
}
