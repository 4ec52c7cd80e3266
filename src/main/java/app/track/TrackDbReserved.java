/*
 * Declares an empty class in the track package, with no members.
 */
package app.track;

public class TrackDbReserved {
}
