package com.gardavia.photoslideshow;

public class AppConfig {
    public static boolean adsEnabled = true;
    // Where ListSongsActivity asks for songs; a run or a test may point it at another server.
    public static String songsServer = "http://www.songs-server.example";
}
