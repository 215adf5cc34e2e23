/*
 * Read-only holder of a torrent's metadata: name, hash, comment, creator, file and piece counts,
 * total size, piece length and trackers. The package-private constructor sets nothing, so every
 * field stays null or zero until it is assigned.
 */
package com.valvivan.bittorrent;

public class TorrentFile {
  private String torrentName;
  private String hash;
  private String torrentComment;
  private String creator;
  private int numFiles;
  private int numPieces;
  private long totalSize;
  private int pieceLength;
  private String[] trackers;

  TorrentFile() {

  }

  public String getTorrentName() {
    return torrentName;
  }

  public String getTorrentComment() {
    return torrentComment;
  }

  public String getTorrentHash() {
    return hash;
  }

  public String getTorrentCreator(){
    return creator;
  }

  public int getNumFiles() {
    return numFiles;
  }

  public int getNumPieces() {
    return numPieces;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public int getPieceLength() {
    return pieceLength;
  }

  /**
   * Returns the array itself, so callers share it with this object.
   */
  public String[] getTrackers() {
    return trackers;
  }

}
