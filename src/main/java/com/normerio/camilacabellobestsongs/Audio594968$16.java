package com.normerio.camilacabellobestsongs;

/**
 * Implementation of HtmlFetchTask.Listener interface
 */
final class Audio594968$16 implements HtmlFetchTask.Listener {

	// The enclosing instance
	final Audio594968 owner;
	
	// The track's audio item
	final AudioItem item;
	
	Audio594968$16(Audio594968 host,AudioItem audioItem) {
		owner = host;
		item = audioItem;
	}

	@Override
	public final void onHtmlFetch(ShoutcastInfo shoutcastInfo) {
		// Hands the parsed info to the owner, together with the item this listener was created
		// for.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onHtmlFetchFailed(String html,int failWhy) {
        // Remember the html for these failure codes
        if (failWhy == HtmlFetchTask.FAIL_PARSE || failWhy == HtmlFetchTask.FAIL_IO) {
        	owner.lastBadHtml = html;
        }
	}
    
}
