package app.canvas;

import java.util.Locale;

/**
 * The services an embed hotspot can play, told apart by the host in its URL or embed HTML.
 */
public enum VideoSource {
    SOUNDCLOUD("soundcloud.com"),
    SPOTIFY("spotify.com"),
    YOUTUBE("youtube.com", "youtu.be"),
    VIMEO("vimeo.com");

    private final String[] hosts;

    VideoSource(String... hosts) {
        this.hosts = hosts;
    }

    /**
     * Returns null when the URL names none of the services.
     */
    public static VideoSource parse(String externalUrl) {
        if (externalUrl == null) return null;
        String url = externalUrl.toLowerCase(Locale.US);
        for (VideoSource source : values()) {
            for (String host : source.hosts) {
                if (url.contains(host)) return source;
            }
        }
        return null;
    }
}
