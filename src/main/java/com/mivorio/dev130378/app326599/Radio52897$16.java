/*
 * Fills the track fields of radio from the item and the fetched TrackInfo, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class Radio52897$16 implements TrackInfoCallback {
      final Radio52897 radio;
      final AudioItem item;

      Radio52897$16(Radio52897 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(final TrackInfo info) {
         radio.removeDialog(3);

         radio.clearTrackInfoView();
         radio.trackTitle = item.title;
         // A null info blanks artist, album and year, so values from an earlier track are not left
         // showing; title and description always come from the item.
         if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
         } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
         }
         // The Shoutcast field is blanked on both paths.
         radio.trackShoutcast = "";
         radio.trackDescription = item.description;
         radio.refreshTrackInfoView();
         radio.showingTrackInfo = true;
         radio.prepareTrackInfoDialog();
         radio.showDialog(2);
      }
   }
