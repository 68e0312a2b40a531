/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.normerio.camilacabellobestsongs;

import android.widget.Toast;

final class Audio594968$19 implements Runnable {
	
	// The enclosing instance
	final Audio594968 owner;	

	
	Audio594968$19(Audio594968 host) {
		owner = host;		
	}
	
	
	@Override
	public final void run() {
	  owner.removeDialog(3);
	  Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	        
    }
	
}
