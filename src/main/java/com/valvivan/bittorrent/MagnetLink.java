/*
 * Parses a magnet URI into a display name, a lowercase hex info hash and a normalized link string.
 * It also builds magnet URIs from a TorrentFile's hash, name and trackers. getMagnet is the only
 * way to get an instance: it returns null for anything but an opaque URI with the magnet scheme,
 * or when parsing throws. Android's Uri cannot read query parameters from an opaque URI, so the
 * constructor reparses the text as a hierarchical URI first.
 */
package com.valvivan.bittorrent;

import android.net.Uri;

public class MagnetLink {

    public static final String LINK_MAGNET = "magnet:";
    private static final String TAG = "MagnetLink";
    private static final String QUERY_XT = "xt";
    private static final String XT_HASH = "urn:btih:";
    private static final String QUERY_DISPLAY_NAME = "dn";
    private static final String LINK_TRACKER = "tr=";
    private static final String LINK_NAME = "dn=";
    private static final String LINK_SEPARATOR = "&";
    private static final String LINK_HASH = "xt=urn:btih:";
    private static final String SCHEME_MAGNET = "magnet";

    Uri magnetUri;
    Uri hierarchicalUri;
    String link;
    String displayName;
    String hash;

    public static MagnetLink getMagnet(Uri link) {
        boolean isMagnetLink = false;

        if (link != null && SCHEME_MAGNET.equals(link.getScheme()) && link.isOpaque()) {
            isMagnetLink = true;
        }

        MagnetLink magnetLink = null;
        try {
            magnetLink = isMagnetLink ? new MagnetLink(link) : null;
        } catch (Exception e) {
            Util.debug(TAG, "exception: " + e.getStackTrace());
            magnetLink = null;
        }
        return magnetLink;
    }

    private MagnetLink(Uri uriLink) {
        magnetUri = uriLink;
        // Inserting "//" after "magnet:" makes the URI hierarchical, so getQueryParameter can read
        // xt and dn.
        hierarchicalUri = Uri.parse (uriLink.toString().replace(LINK_MAGNET, LINK_MAGNET + "//"));

        link = Uri.decode(uriLink.toString());
        link = link.replace("&tr.1", "&tr");
        link = link.replace("&tr.2", "&tr");
        link = link.replace("&tr.3", "&tr");
        link = link.replace("&tr.4", "&tr");
        link = link.replace("&tr.5", "&tr");
        link = link.replace("&tr.6", "&tr");
        link = link.replace("&tr.7", "&tr");
        link = link.replace("&tr.8", "&tr");
        link = link.replace("&tr.9", "&tr");
        
        // Plus signs become spaces, so "My+File" reads "My File".
        displayName = hierarchicalUri.getQueryParameter(QUERY_DISPLAY_NAME);
        if(displayName != null)
        	displayName = displayName.replace("+", " ");

        // Strips the "urn:btih:" prefix. hash keeps the original case and is used to find the text
        // in the link, while newHash is its lowercase form.
        hash = hierarchicalUri.getQueryParameter(QUERY_XT); 
        if (hash != null)
        	hash = hash.replace(XT_HASH, "");
        
        String newHash = hierarchicalUri.getQueryParameter(QUERY_XT);
        if (newHash != null)
        	newHash = newHash.replace(XT_HASH, "").toLowerCase();
        
        if(hash != null) {
        	// A 32 character hash is base32 encoded; convert it to hex
        	if(hash.length() == 32) {
        		byte[] base32hash = Base32.decode(hash);
	        	newHash = Base32.toHexString(base32hash).toLowerCase();
			}
	        // The hash text in the link is swapped for newHash, so the link and getHash give the
	        // same value.
	        link = link.replace(hash, newHash);
        }
        
        hash = newHash;
        
        // With no dn parameter, the hash serves as the display name.
        if(displayName == null && hash != null)
        	displayName = hash;

        Util.debug(TAG, "displayName: " + displayName);
        Util.debug(TAG, "hash: " + hash);
        Util.debug(TAG, "link: " + link);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLink() {
        return link;
    }
    
    public String getHash() {
    	return hash;
	}
    
    /**
     * Returns null when the torrent has no trackers. Otherwise the URI carries xt, dn and one tr
     * parameter per tracker, in array order, with values encoded by Uri.Builder.
     */
    public static Uri createLink(TorrentFile torrentFile){
    	Uri result = null;
    	if(torrentFile.getTrackers().length > 0) {
	    	Uri.Builder builder = new Uri.Builder();
	    	builder.scheme(SCHEME_MAGNET);
	    	builder.appendQueryParameter(QUERY_XT, XT_HASH + torrentFile.getTorrentHash());
	    	builder.appendQueryParameter(QUERY_DISPLAY_NAME, torrentFile.getTorrentName());
	    	for (int i = 0; i < torrentFile.getTrackers().length; i++) {
	    		builder.appendQueryParameter("tr", torrentFile.getTrackers()[i]);
	    	}
	    	result = builder.build();
    	}
    	return result;
    }
}
