// Stand-in for the GPX library's writer: a GPX 1.1 document, one <trk> per track, one <trkseg>
// of <trkpt lat lon><time> per track.
package lib.gpx.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import lib.gpx.io.model.Gpx;
import lib.gpx.io.model.Track;
import lib.gpx.io.model.Waypoint;

public class GpxWriter {

    public void write(Gpx gpx, OutputStream out) throws IOException {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<gpx version=\"1.1\" creator=\"GpxWriter\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (Track track : gpx.getTracks()) {
            w.write("<trk><trkseg>\n");
            for (Waypoint p : track.getTrackPoints()) {
                w.write("<trkpt lat=\"" + p.getLatitude() + "\" lon=\"" + p.getLongitude() + "\">");
                if (p.getTime() != null) {
                    w.write("<time>" + utc.format(p.getTime()) + "</time>");
                }
                w.write("</trkpt>\n");
            }
            w.write("</trkseg></trk>\n");
        }
        w.write("</gpx>\n");
        w.flush();
    }
}
