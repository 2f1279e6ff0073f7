/*
 * Fills the Radio52899 track-info fields from one AudioItem alone, leaving artist, album, genre
 * and comment empty, then marks them ready and shows the track info dialog. Unlike Radio52899$16,
 * it calls access$5400 before the fields are set rather than after.
 */
package com.mivorio.dev130378.app326599;

final class Radio52899$17 implements Runnable {
    final Radio52899 radio;
    final AudioItem item;
    
    Radio52899$17(Radio52899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3); // Track info progress dialog
        Radio52899.access$5200(this.radio);
        Radio52899.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoGenre = "";
        this.radio.trackInfoComment = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio52899.access$5000(this.radio);
        this.radio.trackInfoReady = true;
        this.radio.showDialog (2); // Track info dialog
    }
}
