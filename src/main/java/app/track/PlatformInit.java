package app.track;

/**
 * Made by the track overlay before it reads the track manager; the platform needs no set-up of
 * its own on this host.
 */
public class PlatformInit {
}
