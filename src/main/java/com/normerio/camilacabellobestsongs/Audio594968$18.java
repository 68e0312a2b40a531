/*
 * Runnable that shows dialog 2 for the item with only its title and description and blanks the
 * other track-info fields. Before that it removes dialog 3 and clears the owner's current task and
 * pending item.
 */
package com.normerio.camilacabellobestsongs;

final class Audio594968$18 implements Runnable {
	
	// The enclosing instance
	final Audio594968 owner;

	// The track's audio item
	final AudioItem item;
	
	Audio594968$18(Audio594968 host, AudioItem audioItem) {
		owner = host;
		item = audioItem;				
	}
	
	
	@Override
	public final void run() {
        owner.removeDialog(3);
	    owner.currentTask = null;
	    owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";	        
	    owner.trackInfoDescription = item.description;
	    
	    owner.trackInfoScrollY = 0;
	    
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
	
}
