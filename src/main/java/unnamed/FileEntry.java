/*
 * Holds the state of one file transfer in public fields, with no logic of its own: source URL and
 * referer, target folder and names, data, received and total byte counts, speed and seconds-left
 * figures, start time, the connection and a loader.
 */
package unnamed;

public final class FileEntry {
  public String url              = null;
  
  public String referer            = null;

  public String parentPath         = null;

  public String suggestedName       = null;
  
  public byte[] data         = null;
  
  public String mimeType       = null;
  
  public String fileName       = null;
  
  public String folder         = null;
  
  public int bytesReceived      = 0;
  public int totalSize      = 0;
  
  public FileAccess connection         = null;

  public int speed        = 0;
  
  public int secondsLeft      = 0;
  
  public long transferStart        = 0;
  
  public int bytesSinceStart    = 0;
  
  public int id        = 0;
  
  public byte kind             = 1;
  
  public byte state           = -1;
  
  public Object loader      = null;
}
