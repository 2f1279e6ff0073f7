/*
 * Receives the result of a metadata download and passes the ShoutcastInfo and item to
 * showTrackInfo on success.
 */
package com.mivorio.dev130378.app326599;

final class Radio52897$15 implements MetadataTask.DownloadCallback {
   final Radio52897 radio;
   final AudioItem item;

   Radio52897$15(Radio52897 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onDownloaded(ShoutcastInfo si) {
      this.radio.showTrackInfo(this.item, si);
   }

   @Override
   public final void onError(String result, int responseCode) {
      // Codes -3 and -1 keep the returned text in lastBadHtml; -2 and every other code are
      // ignored.
      switch(responseCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = result;
         break;
      case -2:
      default:
      }

   }
}
