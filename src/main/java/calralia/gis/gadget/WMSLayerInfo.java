/*
 * Holds what one WMS layer reports: its name, style, SRS, the list of supported SRS codes, output
 * format and two bounding boxes. WMSInformationTable keeps one per table row and reads the name,
 * style, SRS and boxes when adding the layer to a map.
 */
package calralia.gis.gadget;

public class WMSLayerInfo{

    private String layerName;
    private String format;
    /**
     * EPSG:4326 is used unless setSrs replaces it.
     */
    private String srs = "EPSG:4326";
    private String styleName;
    private String[] srsArray;
    private GridBbox latlonBox;
    private GridBbox boundingBox;

    public GridBbox getLatlonBox() {
        return latlonBox;
    }

    public void setLatlonBox(GridBbox latlonBox) {
        this.latlonBox = latlonBox;
    }

    public GridBbox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(GridBbox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String[] getSrsArray() {
        return srsArray;
    }

    public void setSrsArray(String[] srsArray) {
        this.srsArray = srsArray;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        // Keeps only the part after the first slash: image/png becomes png, while png stays png.
        // format must not be null, since indexOf is called on it.
        int index = format.indexOf("/");
        if (index < 0) {
            this.format = format;
        } else {
            this.format = format.substring(index + 1);
        }
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    @Override
    public String toString() {
        // The lat/lon box is preferred over the native box, as in addLayerToMap; with neither set,
        // the text reads " bbox is " followed directly by the format part.
        String bboxString = " bbox is ";
        GridBbox bbox = null;
        if (latlonBox != null) {
            bbox = latlonBox;
        } else if (boundingBox != null) {
            bbox = boundingBox;
        }
        if (bbox != null) {
            bboxString = bboxString + bbox.getMinx() + ", " + bbox.getMiny() + ", "
                    + bbox.getMaxx() + ", " + bbox.getMaxy();
        }
        return "Layer: " + layerName + " srs :" + srs + bboxString + " and format is " + format;
    }

    public String getSrs() {
        return srs;
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }
}
