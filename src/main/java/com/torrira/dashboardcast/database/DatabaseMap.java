/*
 * Plain holder for a map widget's settings: the map type and traffic layer, a default view, route
 * endpoints and travel mode, route line styling, and an overlay. All values are stored as given,
 * with no checks or conversion.
 */
package com.torrira.dashboardcast.database;

public class DatabaseMap {
    private int id;

    private String mapType;
    private boolean showTrafficLayer;

    /**
     * Each place is kept twice, as a location string and a separate latlng string. The setters
     * update one without touching the other, so callers must keep each pair consistent.
     */
    private String defaultLocation;
    private String defaultLatlng;
    /**
     * defaultZoom is 0 until set, and no range is enforced here.
     */
    private int defaultZoom;

    private boolean showInfoPanel;

    private String startLocation;
    private String endLocation;

    private String startLatlng;
    private String endLatlng;

    private String directionsMode;

    /**
     * Path colour, width and opacity are plain ints stored exactly as set; this class applies no
     * scale or limit to them.
     */
    private int pathColor;
    private int pathWidth;
    private int pathOpacity;

    private String overlayType;
    /**
     * Like pathOpacity, overlayOpacity is an int with no bounds check.
     */
    private int overlayOpacity;

    /**
     * Fields keep their Java defaults: ints 0, strings null, flags false. A fresh map therefore
     * starts with zero zoom and zero opacities.
     */
    public DatabaseMap() {
    }

    /**
     * Sets only the id; every other setting keeps its default.
     */
    public DatabaseMap(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public void setShowTrafficLayer(boolean showTrafficLayer) {
        this.showTrafficLayer = showTrafficLayer;
    }

    public boolean isShowTrafficLayer() {
        return showTrafficLayer;
    }

    public String getDefaultLocation() {
        return defaultLocation;
    }

    public void setDefaultLocation(String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    public String getDefaultLatlng() {
        return defaultLatlng;
    }

    public void setDefaultLatlng(String defaultLatlng) {
        this.defaultLatlng = defaultLatlng;
    }

    public int getDefaultZoom() {
        return defaultZoom;
    }

    public void setDefaultZoom(int defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    public void setShowInfoPanel(boolean showInfoPanel) {
        this.showInfoPanel = showInfoPanel;
    }

    /**
     * Boolean getters mix the isX and getX forms, so callers must use each name as declared.
     */
    public boolean getShowInfoPanel() {
        return showInfoPanel;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public String getStartLatlng() {
        return startLatlng;
    }

    public void setStartLatlng(String startLatlng) {
        this.startLatlng = startLatlng;
    }

    public String getEndLatlng() {
        return endLatlng;
    }

    public void setEndLatlng(String endLatlng) {
        this.endLatlng = endLatlng;
    }

    public void setDirectionsMode(String directionsMode) {
        this.directionsMode = directionsMode;
    }

    public String getDirectionsMode() {
        return directionsMode;
    }

    public int getPathColor() {
        return pathColor;
    }

    public void setPathColor(int pathColor) {
        this.pathColor = pathColor;
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
    }

    public int getPathWidth() {
        return pathWidth;
    }

    public int getPathOpacity() {
        return pathOpacity;
    }

    public void setPathOpacity(int pathOpacity) {
        this.pathOpacity = pathOpacity;
    }

    public String getOverlayType() {
        return overlayType;
    }

    public void setOverlayType(String overlayType) {
        this.overlayType = overlayType;
    }

    public int getOverlayOpacity() {
        return overlayOpacity;
    }

    public void setOverlayOpacity(int overlayOpacity) {
        this.overlayOpacity = overlayOpacity;
    }

}
