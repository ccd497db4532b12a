/*
 * Holds one history row; note the constructor order differs from the fields: url becomes imageUrl,
 * bigAlbumArt becomes bigImageUrl, time comes last.
 */
package com.melnetor.mea6bdedd9;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;
    Song(String title, String artist, String url, String bigAlbumArt, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = url;
        this.bigImageUrl = bigAlbumArt;
    }
}
