/*
 * Callback that fills the owner's track-info fields from the interpreted info and the item, then
 * removes dialog 3 and shows dialog 2. It clears the owner's pending task and pending item, so
 * nothing is left waiting.
 */
package com.normerio.camilacabellobestsongs;

/**
 * Implementation of InterpretedInfoListener interface
 *
 */
final class Audio594997$17 implements InterpretedInfoListener {
    
	// The enclosing instance
	final Audio594997 owner;

	// The track's audio item
	final AudioItem item;
	
	Audio594997$17(Audio594997 host, AudioItem audioItem) {
		owner = host;
		item = audioItem;				
	}
	
	
	@Override
	public final void onInterpretedInfo(InterpretedTrackInfo interpretedTrackInfo) {		
        owner.removeDialog(3);
        owner.pendingTask = null;
        
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values remain from an earlier track.
        if (interpretedTrackInfo != null) {
        	owner.trackInfoArtist = interpretedTrackInfo.artist;
	        owner.trackInfoAlbum = interpretedTrackInfo.album;
	        owner.trackInfoYear = interpretedTrackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each newly shown info starts scrolled to the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
	}
	
}
