/*
 * Shows dialog 2 for the item with only its title and description, blanking artist, album, year
 * and Shoutcast text after removing dialog 3.
 */
package com.mivorio.dev130378.app326599;

final class Radio52897$17 implements Runnable {
      final Radio52897 radio;
      final AudioItem item;

      Radio52897$17(Radio52897 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void run() {
         radio.removeDialog(3);

         radio.clearTrackInfoView();
         // Unlike the TrackInfo callback, this prepares the dialog before the fields are set and
         // refreshed.
         radio.prepareTrackInfoDialog();
         radio.trackTitle = item.title;
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
         radio.trackShoutcast = "";
         radio.trackDescription = item.description;
         radio.refreshTrackInfoView();
         radio.showingTrackInfo = true;
         radio.showDialog(2);
      }
 }
