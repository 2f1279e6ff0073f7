/*
 * Fills the Radio52899 track-info fields when a TrackInfoCallback delivers a result for one
 * AudioItem, then shows the track info dialog. Title and description always come from the item.
 * Artist, album and genre come from the network result and become empty strings when it is null,
 * and the comment is always cleared. trackInfoReady is set only after all the fields are filled.
 */
package com.mivorio.dev130378.app326599;

final class Radio52899$16 implements TrackInfoCallback {
    final Radio52899 radio;
    final AudioItem item;
    
    Radio52899$16(Radio52899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo network_track_info) {
        this.radio.removeDialog (3); // Track info progress dialog
        Radio52899.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (network_track_info != null) {
            this.radio.trackInfoArtist = network_track_info.artist;
            this.radio.trackInfoAlbum = network_track_info.album;
            this.radio.trackInfoGenre = network_track_info.genre;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoGenre = "";
        }
        this.radio.trackInfoComment = "";
        this.radio.trackInfoDescription = this.item.description;
        
        Radio52899.access$5000(this.radio);
        
        this.radio.trackInfoReady = true;
        Radio52899.access$5400(this.radio);
        this.radio.showDialog (2); // Track info dialog
    }
}
