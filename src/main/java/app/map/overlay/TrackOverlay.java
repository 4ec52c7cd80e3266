/*
 * Records GPS tracks as lists of geographic coordinates and draws each as a styled line. Every
 * track in trackBuffers has a partner at the same index in bufferBuffers; appendTrack adds both
 * and addLocation removes both, which keeps the two lists aligned. On each draw the partner is
 * reset from its track, passed to GeoUtils.buffer with the viewport's ground resolution, and then
 * drawn with trackStyle. The lastCoords and lastCount fields are scratch values shared by these
 * steps.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import app.geometry.CoordinateList;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.util.GeoUtils;
import app.map.layer.BaseLayer;
import app.map.render.CancelToken;
import app.map.symbol.MathUtil;
import app.map.symbol.line.LineSymbol;
import app.track.PlatformInit;
import app.track.TrackManager;

import com.calvira.dradavo.gps.GpsListener;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class TrackOverlay extends BaseLayer implements GpsListener {

    private LineSymbol trackStyle;
    /**
     * Index i here and index i in bufferBuffers always describe the same track.
     */
    List<CoordinateList> trackBuffers = new ArrayList<>();
    List<CoordinateList> bufferBuffers = new ArrayList<>();
    double[] lastCoords;
    int lastCount;

    private int trackColor;
    private float lineWidth = 0.1f;
    /**
     * Starts equal to lineWidth and is turned into pixels on every draw.
     */
    private float bufferWidth = lineWidth;

    public TrackOverlay(MapControl mapControl) {
        this.trackColor = Color.argb(255, 255, 0, 0);
        // The constructor registers with the map's GPS provider, so a MapControl with a GPS
        // provider is required.
        mapControl.getGeoMap().getGpsProvider().addGpsListener(this);
        trackStyle = new LineSymbol(bufferWidth, trackColor, true,
                lineWidth, trackColor);

        new PlatformInit();
        TrackManager manager = TrackManager.getInstance();

    }

    private void appendTrack(List<GeoPoint> points) {
        // Flattened x, y pairs: 3 points become [x0, y0, x1, y1, x2, y2]. These are always stored
        // as geographic, whatever system the points carry: each point is converted first.
        lastCoords = new double[points.size() * 2];
        GeoPoint geographic = new GeoPoint(CoordinateSystem.getGeographic(), 0, 0);
        for (int i = 0; i < points.size() * 2; i += 2) {
            CoordinateSystem.transform(points.get(i / 2), geographic);
            lastCoords[i] = geographic.getX();
            lastCoords[i + 1] = geographic.getY();
        }
        // Count of points, half the length of the flattened array.
        lastCount = points.size();
        CoordinateList track = new CoordinateList(CoordinateSystem.getGeographic());
        track.setCoordinates(lastCount, lastCoords);
        trackBuffers.add(track);

        // The partner list starts from the same coordinates as its track and is added at the same
        // index.
        CoordinateList buf = new CoordinateList(CoordinateSystem.getGeographic());
        lastCount = track.getPointCount();
        lastCoords = track.getCoordinates();
        buf.setCoordinates(lastCount, lastCoords);
        bufferBuffers.add(buf);
    }


    private void drawTracks(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        for (int i = 0; i < trackBuffers.size(); i++) {
            CoordinateList track = trackBuffers.get(i);
            CoordinateList buffer = bufferBuffers.get(i);
            lastCoords = track.getCoordinates();
            lastCount = track.getPointCount();
            // Starting from the track each frame means GeoUtils.buffer always works from the
            // recorded fixes rather than from the previous frame's list.
            buffer.setCoordinates(lastCount, lastCoords);
            double buffSize = 2.5;
            // 2.5 is passed together with the viewport's ground resolution.
            GeoUtils.buffer(buffer, mapViewport.getGroundResolution(), buffSize);
        }
    }

    // GpsListener
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onSatelliteStatus(int event, int satelliteNumber) {

    }

    @Override
    public void onNmeaMessage(long timestamp, String data) {

    }

    public void addPoints(ArrayList<GeoPoint> list) {
        appendTrack(list);
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getLayerType() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        drawTracks(canvas, mapViewport, cancelToken);
        // Colour and width are reapplied on every draw, so setTrackColor and setTrackStyle take
        // effect on the next frame.
        trackStyle.setColor(trackColor);
        trackStyle.setWidth(MathUtil.toPixels(5, bufferWidth));
        drawStyled(canvas, mapViewport, cancelToken);
    }

    private void drawStyled(Canvas canvas,
                            MapViewport mapViewport, CancelToken cancelToken) {
        for (int i = 0; i < bufferBuffers.size(); i++) {
            trackStyle.draw(bufferBuffers.get(i), canvas, mapViewport);
        }
    }

    // The recording in progress (GeoMap.getTrackLayer): its fixes, its line, the map it is drawn on.
    private MapControl shownOn;

    /**
     * Stores the control that redraw will refresh; until it is set, redraw does nothing.
     */
    public void showOn(MapControl mapControl) {
        shownOn = mapControl;
    }

    public void redraw() {
        if (shownOn != null) {
            shownOn.refresh();
        }
    }

    public LineSymbol getTrackStyle() {
        return trackStyle;
    }

    public void setTrackStyle(LineSymbol trackStyle) {
        this.trackStyle = trackStyle;
    }

    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
    }

    /** A fix extends the last track (the first fix starts one). */
    public void addLocation(Location location) {
        // The last track is rebuilt with one more point rather than edited in place, so each fix
        // costs time linear in the track's length.
        ArrayList<GeoPoint> points = new ArrayList<>();
        int last = trackBuffers.size() - 1;
        if (last >= 0) {
            // Its partner is removed at the same index to keep the two lists aligned.
            CoordinateList track = trackBuffers.remove(last);
            bufferBuffers.remove(last);
            double[] coords = track.getCoordinates();
            // Unflattens pairs back into geographic points; a track of 3 points yields 3 points
            // and the fix makes 4.
            for (int i = 0; i < track.getPointCount(); i++) {
                points.add(new GeoPoint(CoordinateSystem.getGeographic(), coords[i * 2], coords[i * 2 + 1]));
            }
        }
        // Longitude is X and latitude is Y; appendTrack then adds the rebuilt track as the new
        // last one.
        points.add(new GeoPoint(CoordinateSystem.getGeographic(), location.getLongitude(), location.getLatitude()));
        appendTrack(points);
    }
}
