/*
 * Declares the operations of a layered map view, with no behaviour of its own. Layers are reached
 * either by index or by uid string; they can be added from a URL or from service parameters,
 * hidden, moved, removed, and chosen as the query layer. The shown area is given as a window of
 * double coordinates and an integer viewport rectangle, and drawMap renders into a graphics
 * context, an image or a given canvas area. Centre point, zoom level and limits, projection type,
 * mode codes, listeners, pan filters and a back-and-forward history are declared alongside.
 */
package calralia.gis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.undo.CannotUndoException;

import calralia.GeoCoordinate;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;
import calralia.gis.filter.PanActionFilter;
import calralia.gis.gadget.GridBbox;

public interface GeographyMap {
	/**
	 * A negative layer index constant, so it stays apart from the zero-based mode and move codes
	 * declared below.
	 */
	public static final int IMAGELAYER_INDEX=-100;
    
	/**
	 * Four distinct move codes, 0 to 3, of the kind that the int move_to argument of moveLayer
	 * takes.
	 */
	public static final int LAYERMOVE_TYPE_UP=0;
	public static final int LAYERMOVE_TYPE_DOWN=1;
	public static final int LAYERMOVE_TYPE_TOTOP=2;
	public static final int LAYERMOVE_TYPE_TOBOTTOM=3;
	
	/**
	 * Mode codes for setMapMode and getMapMode: the default is -1 and the nine others run from 0
	 * to 8 without gaps.
	 */
	public static final int MAPMODE_DEFAULT=-1;
	public static final int MAPMODE_ZOOMIN=0;
	public static final int MAPMODE_ZOOMOUT=1;
	public static final int MAPMODE_ZOOMRESET=2;
	public static final int MAPMODE_PAN=3;
	public static final int MAPMODE_SELECT=4;
	public static final int MAPMODE_DISTANCE=5;
	public static final int MAPMODE_AREA_WITHIN_SELECT=6;
	public static final int MAPMODE_AREA_DWITHIN_SELECT=7;
	public static final int MAPMODE_ZOOMIN_BYSCALE=8;
	
	public void setGroundingColor(Color c);
	public Color getGroundingColor();
	
	public int getMapMode();
	public void setMapMode(int mode);
	public void addMapListener(MapListener listener);
	public void removeMapListener(MapListener listener);
	public void addMapLayerListeren(MapLayerListener listener);
	public void removeMapLayerListener(MapLayerListener listener);
	/**
	 * Visibility can be asked by uid here or by index below; both overloads return the same
	 * boolean kind of answer.
	 */
	public boolean isVisible(String uid);
	public void reset();
	public void moveLayer(String uid,int move_to);
	public Rectangle2D getMapArea();
    public GeographyLayer getLayer(int index);
    public int getLayerIndex(String uid);
	public GeographyLayer getLayer(String uid);
    public int getLayerCount();
    public Object[] getAllLayerNames();
    public void setQueryLayer(int index);
    public void setQueryLayer(String uid);
	public boolean isVisible(int index);
	
	/**
	 * The window is a rectangle of double coordinates, set from its four corners and readable
	 * whole or by single edge.
	 */
	public void setWindow(double minx,double miny,double maxx,double maxy);
	public Rectangle2D getWindow();
	public double getWindowMinx();
	public double getWindowMiny();
	public double getWindowMaxx();
	public double getWindowMaxy();
	/**
	 * The viewport uses the integer java.awt.Rectangle, unlike the double-based window above.
	 */
	public void setViewport(Rectangle vp);
	public Rectangle getViewport();
	
	/**
	 * Four drawing targets: a graphics context alone, a BufferedImage, a canvas area, or a canvas
	 * area with an explicit window.
	 */
	public void drawMap(Graphics2D g2d);
	public void drawMap(BufferedImage image);
	public void drawMap(Graphics2D g2d,Rectangle canvas_area);
	public void drawMap(Graphics2D g2d,Rectangle canvas_area,Rectangle2D window);
	public GeographyFeature[] getSelectedFeatures();
	public Rectangle2D getSelectedFeaturesArea();
	/**
	 * Three ways to select: by a field compared through an int relation code with a value, by a
	 * single point, or by a rectangle.
	 */
	public void selectFeatures(String fieldname,int relation,Object value);
	public void selectFeatures(double x,double y);
	public void selectFeatures(Rectangle2D window);
	public int getQueryLayerIndex();
	public double getDistance(double x1,double y1,double x2,double y2);
    public double getDistance(ArrayList points);
    public void removeLayer(String uid);
    public void removeLayer(int index);
    public void removeAllLayers();
    public void removeLayers(String[] uids);
    public void clearSelection();
	
    public Color getSelectedFilledColor();
    public Color getSelectedStrokeColor();
    
    /**
     * CannotUndoException, declared by goBack and goForward, is the unchecked javax.swing.undo
     * exception, so callers need not catch it.
     */
    public void setBackAndForwardLimit(int v);
    public void setSupportingBackAndForward(boolean b);
    public boolean isSupportingBackAndForward();
    public boolean canGoBack();
    public boolean canGoForward();
    public void goBack() throws CannotUndoException;
    public void goForward() throws CannotUndoException;
    public void addBackAndForwardTask();
    /**
     * getLL takes x and y and getXY takes lon and lat, each returning its result as a double
     * array.
     */
    public double[] getLL(double x,double y);
    public double[] getXY(double lon,double lat);
    
    public void addPanActionFilter(PanActionFilter filter);
    public boolean canPan();
    
    /**
     * Zoom limits and setZoom use int levels; setZoom reports its outcome as a boolean.
     */
    public void setZoomUpLimit(int v);
    public void setZoomLowLimit(int v);
    public int getZoomUpLimit();
    public int getZoomLowLimit();
    
    /**
     * Layers are added either from a URL with an int map type, optionally with a namespace, or
     * from a layer name with service type, grid box, style, CRS and namespace.
     */
    public void addLayer(String url,int map_type);
    public void addLayer(String url,int map_type,String namespace);
    public void addLayer(String layername,int serviceType,GridBbox bbox,String style,String crs,String namespace);
    
    /**
     * The centre point can be given as a GeoCoordinate or as a separate longitude and latitude
     * pair.
     */
    public void setCenterPoint(GeoCoordinate mapCenter);
    public GeoCoordinate getCenterPoint();
    public void setCenterPoint(double lon,double lat);
    public boolean setZoom(int level);
    public int getZoom();
    public int getProjectionType();
    public void setProjectionType(int projectionType);
    public Rectangle2D getViewportBounds();
    public void setOverviewTitle(String title);
    public String getOverviewTitle();
    public void setEnableMouseWheelZoom(boolean isEnable);
    public boolean isEnableMouseWheelZoom();
    public void setLimitedArea(GridBbox bb);
    public GridBbox getLimitedArea();
    public void setZoomLevels(int[] levels);
}
