package unnamed;

/**
 * Plain holder of per-file fields with no behaviour; kind starts at 1 and state at -1 until set.
 */
public final class FileEntry {
  public String name              = null;
  
  public String path            = null;

  public String parentPath         = null;

  public String label       = null;
  
  public byte[] data         = null;
  
  public String mimeType       = null;
  
  public String extension       = null;
  
  public String owner         = null;
  
  public int pageSize      = 0;
  public int pageIndex      = 0;
  
  public FileAccess connection         = null;

  public int flags        = 0;
  
  public int index      = 0;
  
  public long size        = 0;
  
  public int count    = 0;
  
  public int selectedIndex        = 0;
  
  public byte kind             = 1;
  
  public byte state           = -1;
  
  public Object attachment      = null;
}
