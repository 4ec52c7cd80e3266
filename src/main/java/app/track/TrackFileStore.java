/*
 * Stores each track as a text file of comma-separated point lines, and reads those files back as
 * point lists or track summaries. init picks the folder and createTrackName stamps the start time
 * that names the file; after both, each writePoint appends one line. Writes made before both steps
 * are silently dropped. The read methods rebuild the folder from the user and project, so they
 * need no init.
 */
package app.track;

import com.calvira.dradavo.common.AppSettings;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * File storage of tracks: one text file a track, named by its create time (yyyyMMddHHmmss), in the
 * folder of the user and project; one line a point: gps time, longitude, latitude, speed,
 * altitude, direction, running distance.
 */
public class TrackFileStore {
    private static final String EXT = ".trk";
    private File folder;
    private String createTime;
    private long startTimeMillis;

    /**
     * An absolute user id is used as the folder itself; otherwise the folder is a subfolder of the
     * settings' track directory, or that directory for a null user. A non-empty project name adds
     * one level: user "u1" with project "p" gives trackDir/u1/p.
     */
    private static File folderOf(String userId, String projectName) {
        File base = userId != null && new File(userId).isAbsolute() ? new File(userId)
                : new File(AppSettings.getInstance().getTrackDir(), userId == null ? "" : userId);
        return projectName == null || projectName.isEmpty() ? base : new File(base, projectName);
    }

    public void init(String userId, String projectName) {
        folder = folderOf(userId, projectName);
    }

    public String createTrackName() {
        // The name and the millis come from one clock read, so they agree. Two tracks started
        // within the same second get the same name and write into one file.
        startTimeMillis = System.currentTimeMillis();
        createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(startTimeMillis));
        return createTime;
    }

    public void prepare() {
        if (folder != null) {
            folder.mkdirs();
        }
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void writePoint(TrackPoint point) {
        if (folder == null || createTime == null) {
            return;
        }
        // The folder is created again on each write, so appends still work if it went missing
        // after prepare.
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, createTime + EXT), true)) {
            writer.write(point.getGpsTime() + "," + point.getLongitude() + "," + point.getLatitude() + ","
                    + point.getSpeed() + "," + point.getAltitude() + "," + point.getDirection() + ","
                    + point.getDistance() + "\n");
        } catch (IOException e) {
            // The point is lost and the caller is not told.
            e.printStackTrace();
        }
    }

    private static List<String[]> readLines(File file) {
        List<String[]> rows = new ArrayList<>();
        if (!file.isFile()) {
            return rows;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Lines with fewer than seven fields, such as a cut-off last line, are skipped
                // rather than failing the whole load.
                if (parts.length >= 7) {
                    rows.add(parts);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rows;
    }

    public List<GeoPoint> loadPoints(String userId, String projectName, String trackName) {
        List<GeoPoint> points = new ArrayList<>();
        CoordinateSystem wgs84 = CoordinateSystem.fromSrid(CoordinateSystem.WGS84);
        for (String[] row : readLines(new File(folderOf(userId, projectName), trackName + EXT))) {
            // Only longitude and latitude are read. A non-numeric field throws
            // NumberFormatException out of this method.
            points.add(new GeoPoint(wgs84, Double.parseDouble(row[1]), Double.parseDouble(row[2])));
        }
        return points;
    }

    /** Each track file as a record: create time and name from the file, times and distance from its first and last points. */
    public List<TrackRecord> loadTracks(String userId, String projectName) {
        List<TrackRecord> tracks = new ArrayList<>();
        File[] files = folderOf(userId, projectName).listFiles((dir, name) -> name.endsWith(EXT));
        // A missing or unreadable folder gives null here, and so an empty list.
        if (files == null) {
            return tracks;
        }
        for (File file : files) {
            // The file name without .trk is the create time, and it stands for the name and the
            // start time. The end time and the distance come from fields 0 and 6 of the last row.
            String name = file.getName().substring(0, file.getName().length() - EXT.length());
            List<String[]> rows = readLines(file);
            TrackRecord track = new TrackRecord();
            track.setTrackCreateTime(name);
            track.setTrackName(name);
            track.setStartTime(name);
            track.setPointCount(rows.size());
            if (!rows.isEmpty()) {
                String[] last = rows.get(rows.size() - 1);
                track.setEndTime(last[0]);
                track.setDistance(Double.parseDouble(last[6]));
            }
            tracks.add(track);
        }
        return tracks;
    }

    public boolean removeTrack(String userId, String projectName, String trackName) {
        return new File(folderOf(userId, projectName), trackName + EXT).delete();
    }
}
