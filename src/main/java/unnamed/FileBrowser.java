/*
 * Browses the device filesystem as a page of rows, one row per entry, so a folder or a file can be
 * chosen. startListing sets m_listing, starts a Task with this, the page and the path, and adds
 * the page, while loadDirectory fills that page and clears the flag in its finally block.
 * Navigation goes through openPath, which builds the next path and lists it again. In mode 1
 * runAction takes the current folder as the download folder, and in mode 2 it writes the chosen
 * file path into the active form field of the parent screen. The static helpers copy, rename,
 * delete and size files through FileAccess and close each connection in a finally block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists a directory as page entries and, depending on mode, takes the current directory as the
 * download folder (mode 1) or picks a file into a form field (mode 2); other modes build no menu
 * or keys.
 */
public final class FileBrowser extends BaseCanvas {
  /**
   * Shared by every instance: rememberPath stores the current folder here, and the constructor
   * reads it back for modes 1 and 2, so the next browser opens where the last one was closed.
   */
  public static String m_fileBrowserLastPath = "/";
  
  /**
   * Chooses which menu buildMenu adds and what runAction 100 and 102 do; only 1 and 2 are acted
   * on.
   */
  private byte m_fileBrowserMode  = 0;
  
  /**
   * The directory listed, ending in "/"; "/" alone lists the filesystem roots.
   */
  private String m_currentFilesystemPath = "/";
  
  /**
   * Set while the listing task runs; its page is shown before the task fills it.
   */
  private volatile boolean m_listing = false;
  
  /**
   * Modes 1 and 2 differ only in the mode passed to buildMenu; any other mode leaves the commands
   * and the menu unset.
   */
  public FileBrowser (BrowserScreen parent, Window context, int mode) {
    super (parent, context);
    this.m_fileBrowserMode   = (byte) mode;
    this.m_currentFilesystemPath    = "/";
    
    // Modes 1 and 2 both start in the directory last stored in
    // FileBrowser.m_fileBrowserLastPath.
    if (this.m_fileBrowserMode == 1) {
      this.m_currentFilesystemPath        = FileBrowser.m_fileBrowserLastPath;
      this.leftCommand  = new Command2 (Strings.get(4), (short) -1);
      this.rightCommand = new Command2 (Strings.get(5), (short) -1);
      
      this.buildMenu (1);
      
      this.open (this.leftCommand, this.rightCommand);
    } else if (this.m_fileBrowserMode == 2) {
      this.m_currentFilesystemPath        = FileBrowser.m_fileBrowserLastPath;
      this.leftCommand  = new Command2 (Strings.get(4), (short) -1);
      this.rightCommand = new Command2 (Strings.get(5), (short) -1);
      
      this.buildMenu (2);
      
      this.open (this.leftCommand, this.rightCommand);
    }
  }
  
  /**
   * At the root there is no folder above to go back to, so only the right key is set there.
   */
  public final void open (Command2 left, Command2 right) {
    if (this.isRoot()) {
      this.parent.setKeys (null,   right);
    } else {
      this.parent.setKeys (left,  right);
    }
  }
  
  public final void load (Page doc) {
    this.startListing (doc, this.m_currentFilesystemPath);
  }
  
  public final boolean isFinished () {
    return !this.m_listing;
  }
  
  private final boolean isRoot () {
    return "/".equals(this.m_currentFilesystemPath);
  }
  
  /**
   * The page is added to the parent as soon as the task starts, while still empty, and isFinished
   * stays false until loadDirectory clears m_listing.
   */
  private void startListing (Page doc, String path) {
    if (doc == null) {
      doc = Page.create();
    }
    
    this.m_listing = true;
    new Task (20, new Object[] {this, doc, path}).start();
    this.parent.addPage (doc);
  }
  
  
  /**
   * Any path that cannot be opened or listed falls back to the filesystem roots; only when the
   * roots cannot be listed either is a message shown and the browser closed through rememberPath.
   */
  public final void loadDirectory (Page doc, String path) {
    FileAccess file      = null;
    
    String[] items       = null;
    
    try {
      try {
        if (!"/".equals(path)) {
          try {
            file          = FileAccess.openConnection (path, Connector.READ_WRITE);
            
            if (file != null) {
              items       = file.listEntries ();
            }
          } catch (Exception e) {
            // The notice is shown but listing goes on, now with the roots.
            this.app.showNotice ();
            
            path           = "/";
          }
          
          if (items == null) {
            path         = "/";
          }
        }
        
        if ("/".equals(path)) {
          FileAccess filelist  = FileAccess.openConnection (null, -1);
          
          items       = (filelist != null) ? filelist.listRoots () : null;
        }
        
        if (items == null) {
          // Without a file API the message joins strings 59 and 326, the same text used below for
          // a security exception.
          if (!Device.hasFileApi()) {
            this.app.showMessage (Strings.get(59) + Strings.get(326));
          } else {
            this.app.showNotice ();
          }
          this.rememberPath();
          
          return;
        }
        
        // The current path changes only once a listing has succeeded, so a failed open keeps the
        // previous folder for rememberPath.
        this.m_currentFilesystemPath        = path;
        
        if (doc == null) {
          doc         = Page.create();
        }
        
        doc.setUrl("ext:fls");
        
        doc.setOption(10);
        doc.setOption(9);
        doc.flags |= 0x0008;
        doc.setType(2);
        doc.clear();
        doc.begin();
        
        // The page width less the padding on both sides, since the shift doubles the padding.
        final int width     = BrowserScreen.pageWidth - (doc.padding << 1);
        final int rowH     = StringUtil.fontHeight (BrowserScreen.uiFont) + 4;
        
        doc.scrollY           = 0;
        
        if (!this.isRoot()) {
          // The "..." row for going up is added in every folder except the root. Its second type
          // byte is 3, unlike the 0 or 1 of real entries, and activateSelected and paintItem test
          // that byte with hasBit(..., 2).
          Window.addRecord (doc, 57, width, rowH, new Object[] {"...", "...", new byte[] {1, 3}});
        }
        
        // directories first, then files
        for (int pass = 0; pass < 2; ++pass) {
          for (int i = 0; items != null  &&  i < items.length; ++i) {
            final String entry  = items[i];
            final boolean notDir   = !entry.endsWith("/");
            
            if ((notDir  &&  (pass == 0))  ||  (!notDir  &&  (pass == 1))) {
              continue;
            }
            
            // Skips any entry with a '/' before its last character, so only direct children are
            // listed. A directory such as "sub/" has its slash at length-1 and is kept, while
            // "a/b" is dropped.
            final int idx       = entry.indexOf ('/', 0);
            if (idx >= 0  &&  idx < entry.length() - 1) {
              continue;
            }
            
            String name = entry;
            if (!notDir) {
              // The trailing slash is stripped for display; openPath adds it back when it builds
              // the next path.
              name       = entry.substring (0, (entry.length() - 1));
            }
            
            // Each record holds the text to draw, the name to open and two type bytes, which are 1
            // and 1 for a directory and 0 and 0 for a file.
            Window.addRecord (doc, 57, width, rowH, new Object[] {name, name, new byte[] {(byte) (notDir ? 0 : 1), (byte) (notDir ? 0 : 1)}});
          }
        }
        
        doc.complete();
        doc.markNode (doc.rootNode, -1, 2);
        
        this.open (this.leftCommand, this.rightCommand);
      } catch (Exception e) {
        this.rememberPath();
        
        if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
          this.app.showMessage (Strings.get(59) + Strings.get(326));
          
        } else {
          this.app.showNotice ();
        }
      }
      
    } finally {
      // Runs on success, on failure and on the early return, so isFinished always turns true and
      // the page version is bumped for the repaint.
      this.m_listing = false;
      doc.version++;
      this.parent.refreshRepaint ();
      
      try {
        if (file != null  &&  !file.isUnopened ()) {
          file.close();
        }
      } catch (Exception e) {}
    }
  }
  
  
  public final void handleCommand (Command2 cmd) {
    if (cmd == null) {
      return;
    }
    
    if (cmd == this.leftCommand) {
      this.parent.menu.open (this.parent);
      this.parent.refreshRepaint ();
      
    } else if (cmd == this.rightCommand) {
      // While the menu is open, the right key only closes it. Otherwise it leaves the browser at
      // the root or goes up one folder.
      if (this.parent.menu != null  &&  this.parent.menu.openState == 1) {
        this.parent.menu.close();
        this.parent.refreshRepaint ();
        return;
      }
      
      if (this.isRoot()) {
        this.rememberPath();
        this.app.updateScreen();
        return;
      }
      
      this.openPath (null);
      return;
    } else if (cmd != null  &&  this.parent != null) {
    	this.parent.handleWindowCommand (cmd);
    }
    
    return;
  }
  
  private void rememberPath () {
    FileBrowser.m_fileBrowserLastPath = this.m_currentFilesystemPath;
    this.parent.destroy();
  }
  
  public final void runAction (byte op) {
    switch (op) {
      case 1: {
        // Behaves the same as pressing FIRE on the selected row.
        this.handleKey (Canvas.FIRE, new int[1]);
        return;
      }
        
      case 101:
        this.rememberPath ();
        this.app.updateScreen();
        return;
        
      case 100:
        if (this.m_fileBrowserMode == 1) {
          // Mode 1 takes the current directory itself, not the selected entry, as the download folder.
          DownloadScreen.downloadFolder = this.m_currentFilesystemPath;
          this.parent.parent.setText (this.m_currentFilesystemPath);
          this.rememberPath();
          
          // Stores the same value that rememberPath has just written.
          FileBrowser.m_fileBrowserLastPath       = this.m_currentFilesystemPath;
        }
        this.app.updateScreen();
        return;
        
      case 102: {
        final Page p      = this.parent.activeEntry();
        
        // Quits when nothing is focused.
        if ((p.rootNode != null  &&  p.focusIndex != -1) == false) {
          return;
        }
        
        if (!this.canOpenSelected()) {
          return;
        }
        
        final int flags               = this.selectedFlags();
        // A flags value of -1 counts as no file; any other value is a file when hasBit(flags, 1)
        // is false.
        final boolean isFile         = (flags == -1) ? false : StringUtil.hasBit (flags, 1) == false;
        if (!isFile) {
          return;
        }
        
        if (this.m_fileBrowserMode == 2) {
          if (this.app != null) {
            final Page field        = this.parent.parent.activeEntry();
            final String acceptedExtensions      = field.getAcceptedExtensions();
            
            final int sizeLimit         = field.getSizeLimit();
            
            // The full path is the current folder, which ends in "/", plus the record's display
            // name.
            final String selectedPath         = this.m_currentFilesystemPath + (String)((Object[]) this.getItemInfo(this.getSelectedData()))[0];
            
            // fileSize gives -1 when the size cannot be read, and then this check does not stop
            // the pick. For example, a limit of 1000 and a file of 2048 bytes shows warning 112
            // with the limit formatted into it.
            if (sizeLimit != -1  &&  sizeLimit < FileBrowser.fileSize (selectedPath)) {
              // The warning leaves the browser open, so another file can be chosen.
              this.parent.showWarning (new String[] {StringUtil.format (Strings.get(112), StringUtil.formatSize (sizeLimit))});
            } else if (StringUtil.hasText(acceptedExtensions)  &&  -1 == StringUtil.find(acceptedExtensions, FileAccess.extensionOf(selectedPath).substring(1))) {
              // if accepted extensions are set up, the file's extension must be among them
              this.parent.showWarning (new String[] {Strings.get(113)});
            } else {
              // The page's characters are replaced with the full path, and the browser then
              // closes.
              field.setChars(selectedPath.toCharArray());
              FileBrowser.m_fileBrowserLastPath      = this.m_currentFilesystemPath;
              
              this.rememberPath ();
            }
          } else {
            this.rememberPath ();
          }
        }
        this.app.updateScreen();
        return;
      }
      case 103: {
        if (this.app != null) {
          // Clears the text of the selected item in the app before the browser closes.
          this.app.selectedItem().setText ("");
        }
        this.rememberPath();
        return;
      }
      case 104:
        this.activateSelected();
        return;
    }
  }
  
  
  /**
   * Copies one file to output in chunks of 10240 bytes and reports progress to loader. Any
   * failure, including a Throwable, is turned into an IOException with the same text.
   */
  public static void copyStream (String urlString, OutputStream output, PageLoader loader, int index, int fileCount) throws IOException {
    FileAccess file     = null;
    InputStream instr      = null;
    
    try {
      file  = FileAccess.openConnection (urlString, Connector.READ_WRITE);
      
      // Bytes are copied only from an existing entry that is not a directory; otherwise
      // nothing is written to output.
      if (!file.isDirectory()  &&  file.exists()) {
        instr      = file.openInputStream();
      }
      
      int count  = 0;
      
      if (instr != null) {
        // Transfer bytes from instr to output
        byte[] buffer             = new byte[10240];
        int len      = 0;
        long lastReport    = 0;
        
        final StringBuffer workBuffer    = new StringBuffer (Strings.get(70));
        
        final long fileSize  = file.fileSize();
        
        // Stops at end of stream or as soon as loader.isReady() is false, so an unready loader
        // ends the copy early with no error.
        while ((len = instr.read(buffer)) != -1  &&  loader.isReady()) {
          output.write (buffer, 0, len);
          
          count  += len;
          
          // lastReport starts at 0, so the first chunk always reports progress, and later reports
          // come at most once a second. For index 0 of 3 the status reads the base text, then "
          // [1/3] ", then the copied and total sizes.
          if (System.currentTimeMillis() - lastReport  >  1000) {
            // Cuts the buffer back to the base text of string 70 so each report is built fresh.
            workBuffer.setLength (Strings.get(70).length());
            
            if (fileCount > 1) {
              workBuffer.append (" [").append (index + 1).append ('/').append (fileCount).append (']').append (' ');
            }
            workBuffer.append (StringUtil.formatSize (count)).append ('/').append (StringUtil.formatSize (fileSize));
            
            final String status = workBuffer.toString();
            
            if (loader.isReady()) {
              loader.setProgress (status);
            }
            lastReport         = System.currentTimeMillis();
          }
        }
        // Called only after a stream was copied.
        Device.collectGarbage();
      }
      
    } catch (Throwable e) {
      throw new IOException (e.toString());
    } finally {
      StringUtil.closeQuietly (instr);
      StringUtil.closeQuietly (null);
      
      if (file != null  &&  !file.isUnopened ()) {
        try {
          file.close ();
        } catch (final IOException e) {
        }
      }
    }
  }
  
  /**
   * Renames the file at filePath to newName. Returns false if either name is empty or the rename
   * throws.
   */
  public static boolean renameFile (String filePath, String newName) {
    boolean status     = false;
    FileAccess file  = null;
    
    try {
      if (StringUtil.hasText (filePath)  &&  StringUtil.hasText (newName)) {
        // shorten very long names
        if (newName.length() > 200) {
          newName    = newName.substring (0, 200);
        }
        file         = FileAccess.openConnection (filePath, Connector.READ_WRITE);
        file.rename (newName);
        status       = true;
      }
    } catch (Exception e) {
      status       = false;
      
    } finally {
      try {
        if (file != null  &&  !file.isUnopened ()) {
          file.close();
        }
      } catch (final Exception e) {}
    }
    
    return status;
  }
  
  public static boolean deleteFile (String filePath) {
    // Reports failure only when opening or deleting throws.
    boolean status     = true;
    FileAccess file  = null;
    
    try {
      file         = FileAccess.openConnection (filePath, Connector.READ_WRITE);
      file.delete ();
    } catch (Exception e) {
      status       = false;
      
    } finally {
      try {
        if (file != null  &&  !file.isUnopened ()) {
          file.close();
        }
      } catch (final Exception e) {}
    }
    
    return status;
  }
  
  /**
   * An open menu, and then an open overlay, take every key before the browser does. The key codes
   * -7 and -6 run the right and left soft-key commands.
   */
  public final void handleKey (int key, final int[] result) {
    if (this.parent.menu != null  &&  this.parent.menu.openState == 1) {
      this.parent.menu.onKey (key);
      return;
    }
    
    if (this.parent.overlay != null  &&  this.parent.overlay.openState == 1) {
      this.parent.overlay.onKey (key);
      return;
    }
    
    boolean consumed     = false;
    switch (key) {
      case -7: {
        this.handleCommand (this.parent.rightSoftKey());
        return;
      }
        
      case -6: {
        this.handleCommand (this.parent.leftSoftKey());
        return;
      }
        
      case Canvas.FIRE:
      case Canvas.KEY_NUM5: {
        // A focused row that is not a file record returns false here, and the key then goes on to
        // the parent.
        consumed     = this.activateSelected();
        
        if (consumed) {
          return;
        }
        break;
      }
        
    }
    
    this.parent.dispatchKey (key, result);
  }
  
  /**
   * Returns false when the type flags are -1 or have bit 2 set according to hasBit.
   */
  public final boolean canOpenSelected () {
    final int flags         = this.selectedFlags();
    if (flags == -1) {
      return false;
    }
    return !StringUtil.hasBit (flags, 2);
  }
  
  /**
   * Returns the second type byte of the focused record.
   */
  private final int selectedFlags () {
    final byte[] typeBytes      = (byte[])((Object[]) this.getItemInfo(this.getSelectedData()))[2];
    return typeBytes[1];

  }
  
  /**
   * Returns null unless the focus index lies inside the root's children and the page has a record
   * for it. A child is either raw node bytes or a LayoutNode whose data is used.
   */
  private byte[] getSelectedData () {
    final Page p      = this.parent.activeEntry();
    
    final LayoutNode root               = p.rootNode;
    final int focus      = p.focusIndex;
    
    if (root != null  &&  focus >= 0  &&  focus < root.childCount  &&  p.hasFocusRecord(root, focus)) {
      byte[] data = null;
      if (root != null  &&  focus != -1) {
        data = (root.children[focus] instanceof byte[]) ? (byte[]) root.children[focus] : ((LayoutNode) root.children[focus]).data;
      }
      return data;
    }
    return null;
  }
  
  /**
   * Reads the record index stored in the node data and fetches that Object[] from the page's
   * records.
   */
  private Object getItemInfo (final byte[] target) {
    final Page doc        = this.parent.activeEntry();
    final int offset             = LayoutNode.readField (target, Window.SCHEMA_RECORD_INDEX, 0);
    
    return (Object[]) doc.records.elementAt (offset);
  }
  
  /**
   * Returns true when nothing is focused, so the key counts as handled. It returns false for nodes
   * that are not kind 57, the kind used for every row loadDirectory adds.
   */
  private boolean activateSelected () {
    final byte[] target      = this.getSelectedData();
    if (target == null) {
      return true;
    }
    if (target[0] != 57) {
      return false;
    } 
    
    final Object[] info            = (Object[]) this.getItemInfo (target);
    
    final byte[] ftype    	      = (byte[])info[2];
    
    if (ftype[0] == 1) {
      // if it's a directory
      if (StringUtil.hasBit (ftype[1], 2)) {
        // The "..." row goes up one folder, and any other directory is opened by its name.
        this.openPath (null);
      } else {
        this.openPath ((String)info[1]);
      }

    } else {
      // if it's not a directory
      if (ftype[0] == 0) {
        if (this.m_fileBrowserMode == 1) {
          this.runAction ((byte)100);
          		      
        } else if (this.m_fileBrowserMode == 2) {
          this.runAction ((byte)102);
        }
      }
    }
    return true;
  }
  
  /**
   * A null entry means going up, and nothing happens at the root. Otherwise the entry is added to
   * the current path with a trailing '/', which gives for example "/a/" plus "b" as "/a/b/".
   */
  private void openPath (final String entry) {
    final StringBuffer workBuffer    = new StringBuffer (30);
    
    if (entry == null) {
      if (this.isRoot()) {
        return;
      } else {
        workBuffer.append (parentPath (this.m_currentFilesystemPath));
      }
    } else {
      workBuffer.append (this.m_currentFilesystemPath).append (entry);
      if (!"".equals(entry)  &&  !entry.endsWith("/")) {
        workBuffer.append ('/');
      }
    }
    
    this.startListing (null, workBuffer.toString());
  }
  
  // cuts the path back to its second-to-last '/'
  private static String parentPath (final String path) {
    int idx       = 0;
    String result      = path;
    
    for (int i = path.length() - 1; i >= 0; --i) {
      if (path.charAt(i) == '/') {
        if (idx == 1) {
          idx = i;
          break;
        }
        idx++;
      }
    }
    if (idx >= 0) {
      result     = result.substring (0, idx + 1);
    }
    return result;
  }
  
  /**
   * Row bounds are packed in the node bytes: x in the high 12 bits and y in the low 20 bits of the
   * word at offset 1, and width and height in the same way at offset 5.
   */
  public static boolean paintItem (final Graphics2 g, final Page doc, final byte[] target, final Object item) {
    final int x         = LayoutNode.readHigh12 (target, 1);
    final int y         = LayoutNode.readLow20 (target, 1) + 2;
    final int w         = LayoutNode.readHigh12 (target, (1 + 4));
    final int h         = LayoutNode.readLow20 (target, (1 + 4));
    
    // Centres a 15-pixel icon in the row. A height of 25 gives an offset of (25-15)>>1 = 5.
    final int drawY        = y + ((h - 15)>> 1);
    final Object[] info        = (Object[]) item;
    final String text      = (String) info[0];
    
    final byte[] ftype        = (byte[])info[2];
    
    Image icon      = null;
    
    if (ftype[0] == 1) {
      // if it's a folder
      if (StringUtil.hasBit (ftype[1], 2)) {
        icon      = RecordStorage.getImage (27);     
      } else {
        icon      = RecordStorage.getImage (26);
      }
      
    } else if (ftype[0] == 0) {
      // if it's not a directory
      icon        = RecordStorage.getImage (28);
    }
    
    if (icon != null) {
      g.drawImage (icon, x, drawY, Graphics.LEFT | Graphics.TOP);
    }
    
    g.setColor (RecordStorage.registers[250]);
    g.setFontSize (doc.sizeLevel);
    // The text starts 15 pixels to the right of the icon, and its width is cut by the same amount.
    // Text that does not fit is shortened with "...".
    g.drawText (text, x + 13 + 2, y, w - 13 - 2, h, 1, "...", true, 0);
    return true;
  }
  
  /**
   * The action codes added here are the ones handled in runAction.
   */
  private final void buildMenu (int mode) {
    this.menu                = new MenuController (10, -121, this.app);
    
    if (mode == 1) {
      this.menu.addItem (Strings.get(22), (byte) 100, null);
      this.menu.addItem (Strings.get(317),    (byte) 101, null);
      
    } else if (mode == 2) {
      this.menu.addItem (Strings.get(318),         (byte) 102, null);
      this.menu.addItem (Strings.get(336), (byte) 103, null);
      this.menu.addItem (Strings.get(317),    (byte) 101, null);
    }
  }
  
  /**
   * Returns -1 when opening the file or reading its size throws.
   */
  private static long fileSize (String targetFile) {
    FileAccess file  = null;
    try {
      return (file = FileAccess.openConnection (targetFile, Connector.READ_WRITE)).fileSize();
    } catch (final IOException e) {
    } catch (final Exception e) {
    } finally {
      try {
        if (file != null  &&  !file.isUnopened ()) {
          file.close();
        }
      } catch (final Exception e) {}
    }
    
    return -1;
  }
}
