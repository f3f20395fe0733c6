package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Download list screen with two collapsible tabs (1 in progress, 2 completed). It also uploads
 * queued files in chunks to the server named by PageLoader.serverConfig. Entry states are -1
 * queued, 0 running, 1 stopped, 2 completed, and 3 when a start failed.
 */
public final class DownloadScreen extends BaseCanvas implements CommandListener {

    /**
     * Shared by every instance and the static helpers. loadItems replaces its contents and
     * saveItems writes it.
     */
    public static Vector downloads = new Vector();

    /**
     * Each element is a String[2] of {server reference, local path}. uploadAll skips entries whose
     * path is null.
     */
    private Vector pendingUploads = new Vector();

    private Page page = null;

    private PageLoader activeUpload = null;

    private byte uploadState = 0;

    private byte[] boundaryBytes = null;

    /**
     * Upper bound for one POST body, boundaries included.
     */
    public static int chunkSize = 1000;

    private MenuController[] menus = null;

    /**
     * Holds {entry, new name, current folder + file name} for applyRename.
     */
    private Object pendingRename = null;

    /**
     * Tab expanded before the last toggle. buildPage focuses its header when both tabs are
     * collapsed.
     */
    private byte previousTabMode = 0;

    /**
     * Selected row index kept across a rebuild (removeItem sets it), -1 when none is kept.
     */
    private int keptSelection = -1;

    // 1 = downloads in progress expanded, 2 = completed downloads expanded, 0 = none
    public static byte tabMode = 1;

    /**
     * All three commands share label and type, and commandAction tells them apart by reference
     * only, so each must stay a separate instance.
     */
    private final Command deleteCommand = new Command(Strings.get(22), Command.OK, 1);

    private final Command deleteAllCommand = new Command(Strings.get(22), Command.OK, 1);

    private final Command renameCommand = new Command(Strings.get(22), Command.OK, 1);

    /**
     * Number of completed entries as of the last countCompleted. paintEntry reads it without
     * recounting.
     */
    private static short completedCount = 0;

    public byte bufferMode = 0;

    /**
     * Set by the constructor from PageLoader.serverConfig. Because they are static, the last
     * parse applies to every instance.
     */
    private static String serverId = null;

    private static String uploadUrl = null;

    private static String serverAddress = null;

    /**
     * Last id handed out by addItem, persisted by saveItems.
     */
    private static int nextItemId;

    public static String downloadFolder = "/";

    /**
     * copyStream picks these sizes or falls back to 4 KB.
     */
    private static final int STREAM_BUFFER_LARGE = 128 << 10;
    private static final int STREAM_BUFFER_MEDIUM = 64 << 10;

    /**
     * Bits in FileEntry.kind. FLAG_ACTIVE is also the uploadState value while an upload is in
     * progress. FLAG_PROGRESSIVE marks ":lnk" links and FLAG_MULTIPART marks POST entries.
     */
    private static final byte FLAG_ACTIVE = 1;

    private static final byte FLAG_PROGRESSIVE = 2;

    private static final byte FLAG_MULTIPART = 8;

    public DownloadScreen(BrowserScreen mgr, Page page) {
        super(mgr, null);

        // serverConfig is split as "x|id|host,port,url": "a|7|h,80,/up" gives serverId "7",
        // serverAddress "h:80" and uploadUrl "/up". Both levels need at least three parts.
        if (PageLoader.serverConfig != null && PageLoader.serverConfig.length() != 0) {
            String[] parts = StringUtil.split(PageLoader.serverConfig, "|");
            serverId = parts[1];
            String[] serverParts = StringUtil.split(parts[2], ",");
            String host = serverParts[0];
            String port = serverParts[1];
            uploadUrl = serverParts[2];
            serverAddress = host + ":" + port;
        }

        this.page = page;

        if ((this.page != null) && (!this.page.isLocked()) && (!this.page.isLoading())) {
            int selected = this.page.focusIndex;
            byte[] nodeData;
            if (((nodeData = Page.itemAt(this.page.focusNode, selected)) != null) && (nodeData[0] != 14)) {
                this.page.upload = this;
            }
        }
    }

    // Returns true if an upload is in progress
    public final boolean isUploading() {
        return (uploadState == FLAG_ACTIVE);
    }

    // Uploads all pending files to the server
    public final void uploadAll(PageLoader notifier) {
        // Runs on the caller's thread, in list order. The notifier is polled before each file,
        // each chunk and each POST attempt, and a false isReady() stops everything. boundaryBytes
        // is only set during this call.
        activeUpload = notifier;
        if (!activeUpload.isReady()) {
            return;
        }

        int numPending = pendingUploads.size();
        boundaryBytes = createBoundary();
        
        for (int fileIndex = 0; fileIndex < numPending && activeUpload.isReady(); fileIndex++) {
            String serverRef = ((String[]) pendingUploads.elementAt(fileIndex))[0];
            String filePath = ((String[]) pendingUploads.elementAt(fileIndex))[1];
            
            if (filePath == null) {
                continue;
            }

            boolean isLastChunk = false;
            int prefixLength = 0;
            FileAccess fileConn = null;
            InputStream fileStream = null;

            int uploadSeq = 0;
            int totalBytesRead = 0;

            byte[] firstHeaderBlock = null;
            // Each POST body is at most chunkSize bytes. Room for one boundary is always held back
            // so the closing boundary added to the last chunk still fits. The first chunk of a
            // file also starts with a boundary and the header block. With chunkSize 1000 and the
            // name "a.txt", the 20-byte boundary and 20-byte header leave 940 file bytes, so the
            // first chunk is 20 + 20 + 940 = 980. Later chunks carry up to 980 file bytes, and the
            // last one can reach 1000.
            int availableSpace = chunkSize;
            long lastUpdateTime = 0;

            // Initialize progress indicator
            StringBuffer progressText = new StringBuffer(Strings.get(70));

            try {
                // Main upload loop for one file
                while (!isLastChunk && activeUpload.isReady()) {
                    // Space left for file data in this chunk
                    availableSpace = chunkSize - boundaryBytes.length;
                    byte[] chunkData = null;

                    try {
                        if (fileConn == null) {
                            fileConn = FileAccess.openConnection(filePath, Connector.READ_WRITE);
                        }

                        if (fileStream == null) {
                            fileStream = fileConn.openInputStream();
                        }

                        // prefixLength is 0 only until the first chunk of this file is built. It then
                        // holds that chunk's prefix length, so the header goes out once per file.
                        if (prefixLength == 0) {
                            // 47 is '/', so only the last path segment is sent as the name.
                            String fileName = filePath.substring(filePath.lastIndexOf(47) + 1, filePath.length());
                            
                            ByteArrayOutputStream headerByteStream = new ByteArrayOutputStream();
                            DataOutputStream headerOut = new DataOutputStream(headerByteStream);
                            headerOut.writeByte(1);
                            headerOut.writeUTF("filename");
                            headerOut.writeUTF(fileName);
                            byte[] fnameBytes = headerByteStream.toByteArray();
                            headerOut.close();
                            headerByteStream.close();
                            
                            
                            // The block is a 2-byte length that counts itself plus the header
                            // bytes. For "a.txt" the header is 1 + (2 + 8) + (2 + 5) = 18 bytes,
                            // so the prefix value is 20. writeUTF counts modified UTF-8 bytes, so
                            // non-ASCII names take more room.
                            ByteArrayOutputStream firstHeaderStream = new ByteArrayOutputStream();
                            DataOutputStream firstHeaderOut = new DataOutputStream(firstHeaderStream);
                            
                            // Write with length prefix
                            firstHeaderOut.writeShort(fnameBytes.length + 2);
                            firstHeaderOut.write(fnameBytes);
                            
                            firstHeaderBlock = firstHeaderStream.toByteArray();
                            firstHeaderOut.close();
                            firstHeaderStream.close();
                            
                            // Adjust available space for upload chunk
                            availableSpace = availableSpace - firstHeaderBlock.length - boundaryBytes.length;
                            
                            chunkData = StringUtil.concatBytes(boundaryBytes, firstHeaderBlock);
                            prefixLength = chunkData.length;
                        }

                        if (!activeUpload.isReady()) {
                            break;
                        }

                        // Read the next chunk from the file
                        byte[] fileChunk = readChunk(chunkData, fileStream, availableSpace);
                        // chunkData is non-null only on the first pass, so only the first chunk
                        // carries the opening boundary and header.
                        if (fileChunk != null) {
                            totalBytesRead += fileChunk.length - (chunkData == null ? 0 : chunkData.length);

                            // Check if we're at the end of the file
                            if ((fileConn != null) && (totalBytesRead < fileConn.fileSize())) {
                                isLastChunk = false; // More chunks to come
                            } else {
                                // Reached once totalBytesRead reaches fileSize(), or when there is
                                // no connection. Only this chunk gets the closing boundary.
                                isLastChunk = true; // This is the last chunk
                                fileChunk = StringUtil.concatBytes(fileChunk, boundaryBytes);
                            }
                        }

                        // seq restarts at 0 for each file. end=1 goes only with the chunk that
                        // carries the closing boundary.
                        final int currentSeq = uploadSeq++;
                        
                        // Build upload URL with parameters
                        StringBuffer urlBuilder = new StringBuffer(40);
                        urlBuilder.append(uploadUrl).append('?');
                        urlBuilder.append("sn=").append(serverId).append('&');
                        urlBuilder.append("session=").append(serverRef).append('&');
                        // This marker must stay equal to the one written by createBoundary.
                        urlBuilder.append("boundary=").append("-----Ajzlizbchdz").append('&');
                        urlBuilder.append("seq=").append(currentSeq).append('&');
                        if (isLastChunk) {
                            urlBuilder.append("end=1");
                        } else {
                            urlBuilder.append("end=0");
                        }
                        String uploadUrlFull = urlBuilder.toString();

                        // Try uploading the chunk up to three times
                        if (!activeUpload.isReady() || (!postChunk(uploadUrlFull, fileChunk) && activeUpload.isReady() && !postChunk(uploadUrlFull, fileChunk) && activeUpload.isReady() && !postChunk(uploadUrlFull, fileChunk) && activeUpload.isReady()) || !activeUpload.isReady()) {
                            // Reached when the notifier stops being ready or three postChunk
                            // attempts all fail. Readiness is checked between attempts so a stop
                            // does not wait for the remaining ones. Leaving the loop abandons the
                            // rest of this file.
                            break;
                        }

                        // Update progress display
                        int numFiles = pendingUploads.size();
                        long currentTime = System.currentTimeMillis();
                        
                        // Update progress every second
                        if ((currentTime - lastUpdateTime) > 1000L) {
                            // The text is rebuilt at most once per second, and truncating to the
                            // prefix length drops the previous counters.
                            progressText.setLength(Strings.get(70).length());
                            
                            // Show file count if multiple files
                            if (numFiles > 1) {
                                progressText.append('[').append((fileIndex + 1)).append('/').append(numFiles).append("] ");
                            }
                            
                            // Show bytes sent
                            progressText.append(StringUtil.formatSize(totalBytesRead)).append('/').append(StringUtil.formatSize(fileConn.fileSize()));
                            String progressMessage = progressText.toString();
                            activeUpload.setProgress(progressMessage);
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    } catch (Exception ioe) {
                        // Any exception ends this file only. The outer loop moves on to the next
                        // file while the notifier stays ready.
                        break;
                    }

                    Device.collectGarbage();
                }
            } finally {
                // Clean up resources
                StringUtil.closeQuietly(fileStream);
                StringUtil.closeQuietly(null);
                if (fileConn != null && !fileConn.isUnopened()) {
                    try {
                        fileConn.close();
                    } catch (Exception ioex) {
                        // Ignore
                    }
                }
            }
        }

        // The files handled leave the queue and the upload ends; a stopped upload keeps them for
        // the next send.
        if (activeUpload.isReady()) {
            for (int i = 0; i < numPending; i++) {
                pendingUploads.removeElementAt(0);
            }
            uploadState = 0;
        }

        // Release boundary data
        boundaryBytes = null;
        Device.collectGarbage();
    }

    // Posts a chunk of data to the server and checks for completion
    private final boolean postChunk(String url, byte[] data) {
        // Returns true only when the response has upload_rst equal to "0". A Content-Type
        // containing text/vnd.wap.wml makes the same data be posted once more, and retried caps
        // this at two attempts per call. Any Throwable counts as failure, and the connection and
        // stream are closed after every attempt.
        boolean success = false;
        HttpConnection conn = null;
        OutputStream out = null;
        boolean retried = false;
        
        for (boolean retry = true; retry && !success;) {
            try {
                retry = false;
                // Open connection to server
                conn = PageLoader.openConnection("http://", serverAddress, url);

                if (conn == null) {
                    break;
                }

                // Send POST request with data
                conn.setRequestMethod("POST");
                out = conn.openOutputStream();
                out.write(data);

                if (!activeUpload.isReady()) {
                    break;
                }

                out.close();

                // Check response
                String contentType = conn.getHeaderField("Content-Type");
                if (contentType != null) {
                    String contentTypeLower = contentType.toLowerCase();
                    // Retry once on a WML response
                    if (!retried && contentTypeLower.indexOf("text/vnd.wap.wml") >= 0) {
                        retry = true;
                        retried = true;
                    }
                }

                // Check success status
                success = "0".equals(conn.getHeaderField("upload_rst"));

            } catch (Throwable e) {
                // Ignore errors
            } finally {
                StringUtil.closeQuietly(conn);
                conn = null;
                StringUtil.closeQuietly(out);
                out = null;
            }
        }

        StringUtil.closeQuietly(conn);
        StringUtil.closeQuietly(out);
        return success;
    }

    // Creates a boundary byte array for multipart upload
    private static byte[] createBoundary() {
        // Produces CR LF, the marker, then CR LF, which is 20 bytes for the 16-character marker.
        // Keep the marker ASCII so getBytes() yields one byte per character.
        ByteArrayOutputStream boundaryStream = new ByteArrayOutputStream();
        
        // Add initial CRLF
        boundaryStream.write(0x0D); // CR
        boundaryStream.write(0x0A); // LF
        
        // Add boundary string
        try {
            boundaryStream.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException ioe) {
            // Ignore - byte array stream won't throw
        }
        
        // Add final CRLF
        boundaryStream.write(0x0D); // CR
        boundaryStream.write(0x0A); // LF
        
        byte[] result = boundaryStream.toByteArray();
        StringUtil.closeQuietly(boundaryStream);
        return result;
    }

    // Reads a chunk of data from the input stream
    private static byte[] readChunk(byte[] prefix, InputStream input, int maxLength) throws IOException {
        // Returns prefix followed by at most maxLength bytes from input, fewer at end of stream.
        // maxLength must not be negative: a negative value makes the allocation below throw before
        // any read. Read errors are swallowed and the bytes gathered so far are returned, so a
        // failing stream looks like a short chunk.
        ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();
        
        // Add prefix if provided
        if (prefix != null) {
            chunkStream.write(prefix);
        }
        
        // Read data from input
        byte[] buffer = new byte[1024];
        int totalRead = 0;
        
        if (1024 > maxLength) {
            buffer = new byte[maxLength];
        }
        
        try {
            int bytesRead;
            while (-1 != (bytesRead = input.read(buffer))) {
                if (totalRead >= maxLength) {
                    break;
                }
                
                totalRead += bytesRead;
                chunkStream.write(buffer, 0, bytesRead);
                
                // Adjust buffer size if needed
                if (totalRead + buffer.length > maxLength) {
                    // The buffer shrinks to the remaining room so the total never passes
                    // maxLength. maxLength 2500 reads 1024, 1024, then 452 bytes. Once the room is
                    // 0, a zero-length read returns 0 and the check above ends the loop.
                    buffer = new byte[maxLength - totalRead];
                }
            }
        } catch (Exception e) {
            // Ignore read errors
        }
        
        return chunkStream.toByteArray();
    }

    public DownloadScreen(BrowserScreen mgr, Window window) {
        super(mgr, window);

        leftCommand = new Command2(Strings.get(4), (short) -1);
        rightCommand = new Command2(Strings.get(342), (short) -1);
        buildMenus();

        menus = new MenuController[2];

        // menus[0] serves rows that are not completed and menus[1] completed ones (see openItem).
        // The byte codes are the cases of runAction.
        this.menus[0] = new MenuController(10, -122, this.app);
        this.menus[1] = new MenuController(10, -122, this.app);

        this.menus[0].addItem(Strings.get(343), (byte) 10, null);
        this.menus[0].addItem(Strings.get(344), (byte) 11, null);
        this.menus[0].addItem(Strings.get(345), (byte) 32, null);
        this.menus[0].addItem(Strings.get(346), (byte) 13, null);

        this.menus[1].addItem(Strings.get(293), (byte) 34, null);
        this.menus[1].addItem(Strings.get(316), (byte) 3, null);
        this.menus[1].addItem(Strings.get(350), (byte) 1, null);
        this.menus[1].addItem(Strings.get(346), (byte) 13, null);
        window.setKeys(leftCommand, rightCommand);

        // Each time this screen is built, the shared list is replaced with the stored copy.
        loadItems(downloads);
    }

    public DownloadScreen(BrowserScreen mgr) {
        super(mgr, null);
    }

    private static void loadItems(Vector vector) {
        // Rebuilds the list from RecordStorage.loadSlotE(), and saveItems must write exactly this
        // layout. It holds a count (signed byte) and nextItemId (short), then every entry's
        // fields, then for every entry an int size. When the size is positive, that many data
        // bytes and a mime-type string follow. Null data leaves the list untouched, while a
        // failure part way leaves it cleared or partly filled and throws nothing.
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        byte[] data;
        try {
            data = RecordStorage.loadSlotE();
            if (data != null) {
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                vector.removeAllElements();

                // Read item count and next item ID
                byte itemCount = dataInputStream.readByte();
                // The count comes back as a signed byte, so the format only round-trips 0 to 127
                // entries.
                nextItemId = dataInputStream.readShort();
                
                // Read item metadata
                for (int i = 0; i < itemCount; i++) {
                    FileEntry item = new FileEntry();
                    item.url = dataInputStream.readUTF();
                    item.referer = dataInputStream.readUTF();
                    item.parentPath = dataInputStream.readUTF();
                    item.suggestedName = dataInputStream.readUTF();

                    item.id = dataInputStream.readShort();
                    item.kind = dataInputStream.readByte();
                    item.state = dataInputStream.readByte();
                    item.fileName = dataInputStream.readUTF();
                    item.folder = dataInputStream.readUTF();
                    item.bytesReceived = dataInputStream.readInt();
                    item.totalSize = dataInputStream.readInt();
                    vector.addElement(item);
                }

                // Read associated data if available
                for (int i = 0; i < itemCount; i++) {
                    // Data blocks follow all metadata, in the same entry order.
                    FileEntry item = (FileEntry) vector.elementAt(i);
                    int dataSize = dataInputStream.readInt();
                    if (dataSize <= 0) {
                        continue;
                    }

                    item.data = null;
                    item.data = new byte[dataSize];
                    dataInputStream.read(item.data);
                    item.mimeType = dataInputStream.readUTF();
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            StringUtil.closeQuietly(dataInputStream);
            StringUtil.closeQuietly(byteArrayInputStream);
        }
    }

    // Saves downloads to record storage
    public static final void saveItems(Vector vector, boolean saveMetadata) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            if (vector != null) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                // Write item count and next item ID
                dataOutputStream.writeByte(vector.size());
                // The id counter is written as a short, so values above 32767 come back wrapped.
                dataOutputStream.writeShort(nextItemId);

                // Write item metadata
                for (int i = 0; i < vector.size(); i++) {
                    FileEntry item = (FileEntry) vector.elementAt(i);
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.url));
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.referer));
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.parentPath));
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.suggestedName));

                    dataOutputStream.writeShort(item.id);
                    dataOutputStream.writeByte(item.kind);
                    // States 0 and below are saved as 1, so entries that were running or queued
                    // come back as stopped after a reload.
                    dataOutputStream.writeByte(item.state <= 0 ? 1 : item.state);
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.fileName));
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.folder));

                    dataOutputStream.writeInt(item.bytesReceived);
                    dataOutputStream.writeInt(item.totalSize);
                }

                // Write associated data
                for (int i = 0; i < vector.size(); i++) {
                    FileEntry item = (FileEntry) vector.elementAt(i);
                    // Data over 2048 bytes is not persisted. Its size is written as 0 and its mime
                    // type is skipped, matching loadItems, which reads a mime type only after a
                    // positive size.
                    int dataSize = (item.data == null || item.data.length > 2048) ? 0 : item.data.length;
                    dataOutputStream.writeInt(dataSize);

                    if ((dataSize <= 0) || (dataSize > 2048)) {
                        continue;
                    }
                    
                    dataOutputStream.write(item.data);
                    dataOutputStream.writeUTF(StringUtil.orEmpty(item.mimeType));
                }

                RecordStorage.saveSlotE(byteArrayOutputStream.toByteArray(), saveMetadata);
            }
        } catch (Exception e) {
        } finally {
            // When vector is null both streams are still null here, and the resulting exception is
            // caught together with any close failure.
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (Exception e) {
                // Ignore close errors
            }
        }
    }

    public final void load(Page page) {
        buildPage(page, 1);
    }

    public final void handleKey(int keyCode, int[] result) {
        // An open menu or overlay (state 1) takes every key first. -6 and -7 go to the soft key
        // commands. -8 deletes the selected entry or leaves the screen when nothing is selected.
        // Keys that are not consumed reach parent.dispatchKey.
        if ((parent.menu != null) && (parent.menu.openState == 1)) {
            parent.menu.onKey(keyCode);
            return;
        }
        if ((parent.overlay != null) && (parent.overlay.openState == 1)) {
            parent.overlay.onKey(keyCode);
            return;
        }
        
        switch (keyCode) {
            case -6:
                handleCommand(parent.leftSoftKey());
                return;
            case -7:
                handleCommand(parent.rightSoftKey());
                return;
            case -8:
                if (hasSelection()) {
                    runAction((byte) 13);
                } else {
                    app.removeCurrent();
                    BrowserScreen.getInstance().applyMask(62);
                    app.updateScreen();
                }
                return;
            case Canvas.KEY_NUM1:
                openItem();
                return;
            case Canvas.KEY_NUM3:
                app.navigateTo((byte) 21);
                return;
            case Canvas.KEY_NUM5:
            // Node type 55 is a download row, 56 a tab header and 60 a settings item, as drawn by
            // paintEntry. Only 55 and 56 consume the key, so type 60 also reaches the parent after
            // onSelect.
            case Canvas.FIRE: {
                boolean handled = false;
                Page current = this.parent.activeEntry();
                byte[] nodeData;
                if ((nodeData = this.readCurrentData()) != null) {
                    switch (nodeData[0]) {
                        case 55:
                            this.openItem();
                            handled = true;
                            break;
                        case 56:
                            byte mode = ((byte[]) this.lookupPayload(this.readCurrentData()))[0];
                            this.toggleTab(mode);
                            handled = true;
                            break;
                        case 60:
                            Object payload = this.lookupPayload(nodeData);
                            BrowserScreen.getInstance().getSettings().applyRecord(current, nodeData, payload);
                            break;
                    }
                }

                if (handled) {
                    return;
                }
                break;
            }

            default:
                break;
        }

        parent.dispatchKey(keyCode, result);
    }

    private byte[] readCurrentData() {
        Page current;
        return Page.itemAt((current = parent.activeEntry()).rootNode, current.focusIndex);
    }

    private Object lookupPayload(byte[] data) {
        Page current = parent.activeEntry();
        // For rows the payload is an int[] holding the entry id, and for headers a byte[] holding
        // the tab mode.
        int index = LayoutNode.readField(data, Window.SCHEMA_RECORD_INDEX, 0);
        return current.records.elementAt(index);
    }

    // Displays file options menu
    public final void openItem() {
        FileEntry item = getSelectedItem();
        if (item == null) {
            return;
        }
        
        // Get current page
        Page currentPage = parent.activeEntry();
        
        // Open the tooltip with menu based on item state
        if (item.state == 2) {
            // Completed entries get menus[1], every other state menus[0].
            parent.showContextMenu(currentPage, -1, -1, menus[1]);
        } else {
            parent.showContextMenu(currentPage, -1, -1, menus[0]);
        }
        
        refreshView();
    }

    // Counts completed downloads
    private static short countCompleted() {
        // Counts entries in state 2 and caches the number in completedCount for the tab headers. It
        // must run after state changes and before headers are painted.
        completedCount = 0;
        int i = 0;
        while (i < downloads.size()) {
            FileEntry item = (FileEntry)downloads.elementAt(i);
            if (item.state == 2) {
                completedCount++;
            }
            i++;
        }
        return completedCount;
    }

    // Builds the page for display
    private final void buildPage(Page page, int tabMode) {
        // Lays out header 1, then header 2, each followed by its rows when that tab is expanded:
        // state other than 2 under tab 1, state 2 under tab 2. Mode 0 shows only the headers.
        // Exceptions are swallowed, leaving the page as far as it got.
        try {
            countCompleted();
            DownloadScreen.tabMode = (byte) tabMode;

            page.setUrl("ext:dws");
            page.setOption(11);
            page.setOption(9);
            page.flags |= 8;
            page.layout(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.screenHeight);
            page.setSize(BrowserScreen.screenWidth, BrowserScreen.screenHeight);
            page.setLimits(BrowserScreen.screenWidth, -1);
            page.layoutMode = 1;
            page.clear();

            LayoutNode[] rootHolder = {page.rootNode};
            int[] focusHolder = {-1};
            int headerWidth = BrowserScreen.screenWidth - (page.padding << 1);
            // Header height is 1.5 font heights, so 24 for a font height of 16.
            int headerHeight = StringUtil.fontHeight(BrowserScreen.uiFont) + (StringUtil.fontHeight(BrowserScreen.uiFont) >> 1);
            byte[] modes = {1, 2};

            for (int i = 0; i < modes.length; i++) {
                StyleBlock style = new StyleBlock();
                style.set(60, 115, (byte) 16);
                page.setStyle(style);

                Window.addRecord(page, 56, headerWidth, headerHeight, new byte[]{modes[i]});

                // With no saved index, the header just drawn gets focus when its tab is expanded
                // or, with both tabs collapsed, when it was the one expanded before. childCount -
                // 1 is that header's index.
                if ((keptSelection == -1) && (
                            (tabMode == modes[i]) || ((tabMode == 0) && (previousTabMode == modes[i]))) && (focusHolder[0] == -1)) {
                    focusHolder[0] = rootHolder[0].childCount - 1;
                }

                switch (tabMode) {
                    case 1:
                    case 2:
                        if (tabMode != modes[i]) {
                            break;
                        }
                        int rowCount = 0;
                        int rowWidth = BrowserScreen.screenWidth - (page.padding << 1);
                        int rowHeight;

                        if (downloads != null) {
                            int numDownloads = downloads.size();
                            for (int itemIndex = 0; itemIndex < numDownloads; itemIndex++) {
                                FileEntry item = (FileEntry) downloads.elementAt(itemIndex);
                                if (item == null) {
                                    continue;
                                }

                                if (((tabMode == 1) && (item.state != 2)) || ((tabMode == 2) && (item.state == 2))) {
                                    if (item.state == 2) {
                                        // Completed rows use (3 * font + 1) / 2 and others 2 *
                                        // font + 4, so a font height of 16 gives 24 and 36.
                                        rowHeight = ((StringUtil.fontHeight(BrowserScreen.uiFont) * 3) + 1) / 2;
                                    } else {
                                        rowHeight = (StringUtil.fontHeight(BrowserScreen.uiFont) << 1) + 4;
                                    }

                                    page.setStyle(new StringBuffer()
                                            .append("vertical-align:middle; border-bottom: 1px solid #")
                                            .append(Integer.toHexString(RecordStorage.registers[215])).toString());
                                    Window.addRecord(page, 55, rowWidth, rowHeight, new int[]{item.id});
                                    rowCount++;
                                }

                                // Keep the focus on the row that was selected before the rebuild
                                if (keptSelection == -1 || (keptSelection != page.rootNode.childCount - 1)) {
                                    // keptSelection holds the selected index from before the rebuild
                                    // (removeItem sets it). When a row lands at that index it
                                    // takes focus, and keptSelection is cleared so no later row
                                    // matches.
                                    continue;
                                }

                                focusHolder[0] = keptSelection;
                                keptSelection = -1;
                            }

                            // If the saved index was past the last row, for example after the
                            // bottom entry was removed, the last row of this tab gets focus.
                            if ((keptSelection != -1) && (focusHolder[0] == -1) && (rowCount > 0)) {
                                focusHolder[0] = page.rootNode.childCount - 1;
                            }
                            break;
                        }
                }
            }

            // Fall back to the first node when no index was chosen, the index is out of range, or
            // it points at a node that is not inline.
            if ((focusHolder[0] == -1) || (focusHolder[0] >= page.rootNode.childCount) || (!Page.isInlineType(Page.itemAt(page.rootNode, focusHolder[0])[0]))) {
                focusHolder[0] = 0;
            }

            // Always cleared, so a stale index cannot reach the next rebuild.
            keptSelection = -1;

            app.getSettings().applyToPage(page, "lp_download", app);
            page.finish();
            page.setTitle(Strings.get(238));
            page.markNode(rootHolder[0], focusHolder[0], 0);
        } catch (Exception e) {
            return;
        }
    }

    // Paints a download entry or tab on the canvas
    public static final void paintEntry(Graphics2 graphics, Page page, byte[] data, Object obj) {
        // Bounds are packed at offsets 1 and 5, each split by readHigh12 and readLow20. Exceptions
        // are swallowed, and the clip is restored whatever happens.
        switch (data[0]) {
            case 55: {

                graphics.saveClip();
                try {
                    int x = LayoutNode.readHigh12(data, 1);
                    int y = LayoutNode.readLow20(data, 1);
                    int width = LayoutNode.readHigh12(data, 5);
                    int height = LayoutNode.readLow20(data, 5) - 1;
                    int textY = y + 2;
                    int innerHeight;
                    int halfHeight = (innerHeight = height - 4) >> 1;
                    FileEntry item = findItem(((int[]) obj)[0]);

                    if (item != null) {
                        int[] colors = RecordStorage.registers;
                        boolean finished = (item.state == 2);

                        String[] segments = new String[4];
                        if (item != null) {
                            String status;
                            switch (item.state) {
                                // Entry states are -1 queued, 0 running (with its speed), 1
                                // stopped, and 2 completed (size in totalSize). Any other value,
                                // such as 3 after a failed start, gets the generic label.
                                case -1:
                                    status = Strings.get(347);
                                    break;
                                case 0:
                                    status = new StringBuffer().append(item.speed).append("K/S").toString();
                                    break;
                                case 1:
                                    status = Strings.get(348);
                                    break;
                                case 2:
                                    status = StringUtil.formatSize(item.totalSize);
                                    break;
                                default:
                                    status = Strings.get(78);
                                    break;
                            }

                            segments[0] = status;
                            if (item.state != 2) {
                                segments[1] = new StringBuffer().append(StringUtil.formatSize(item.bytesReceived)).append((item.totalSize > 0) ? "/" : "").append((item.totalSize > 0) ? StringUtil.formatSize(item.totalSize) : "").append(' ').toString();
                            } else {
                                segments[1] = null;
                            }

                            // secondsLeft holds the remaining seconds from copyStream, shown as h:m:s
                            // without zero padding, so 3725 becomes 1:2:5. It only appears while
                            // running, with a known total and a screen at least 240 wide.
                            int remaining = item.secondsLeft;
                            segments[2] = (item.state == 0) && (BrowserScreen.screenWidth >= 240) && (item.totalSize > 0) ? new StringBuffer().append(remaining / 3600).append(':').append((remaining / 60) % 60).append(':').append(((remaining % 3600) % 60)).toString() : null;
                            segments[3] = item.fileName;
                        }
                        long filled = 0L;
                        if ((finished == false) && (item.totalSize > 0)) {
                            // bytesReceived is bytes received and totalSize the total, and both are
                            // divided by 4 first. The total is forced to 1 so a total under 4
                            // bytes cannot divide by zero. The product is taken in long so width *
                            // done cannot overflow int. Width 200 at 300000 of 1200000 bytes gives
                            // 200 * 75000 / 300000 = 50 filled pixels.
                            int done = item.bytesReceived >> 2;

                            int total;
                            if ((total = item.totalSize >> 2) == 0) {
                                total = 1;
                            }

                            filled = (long) width * done / total;
                        }

                        int background = colors[213];

                        if (finished == false) {
                            graphics.setColor(colors[217]);
                            graphics.fillRect(x, y, (int) filled, height);
                        }

                        graphics.setColor(background);
                        graphics.fillRect(x + (int) filled, y, width - (int) filled, height);

                        int statusWidth = StringUtil.textWidth(StringUtil.fontIdOf(graphics.currentFont()), segments[0]);
                        statusWidth += 12;

                        graphics.setColor(colors[219]);
                        graphics.drawText(segments[0], x, textY, width - 12, (item.state == 2) ? innerHeight : halfHeight, 3, 2);

                        graphics.setColor(colors[219]);
                        if (segments[3] != null) {
                            String fileName = segments[3];

                            int nameWidth = width - statusWidth - 4;
                            String tail = "";
                            if (fileName.length() > 5) {
                                tail = StringUtil.concat("...", fileName.substring(fileName.length() - 5));
                            }

                            graphics.drawText(fileName, x + 4, textY, nameWidth, (item.state == 2) ? innerHeight : halfHeight, 1, tail, true, 0);
                        }

                        if (item.state != 2) {
                            graphics.drawText(segments[1], x + 4, y, width - 4, height, 1, 3);
                            if (StringUtil.hasText(segments[2])) {
                                int sizeWidth = StringUtil.textWidth(StringUtil.fontIdOf(graphics.currentFont()), segments[1]);
                                graphics.drawText(segments[2], x + 4 + sizeWidth + 4, textY, width - sizeWidth - 11, innerHeight, 3, 3);
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    graphics.restoreClip();
                }
                break;
            }

            case 56: {
                try {
                    int x = LayoutNode.readHigh12(data, 1);
                    int y = LayoutNode.readLow20(data, 1);
                    int width = LayoutNode.readHigh12(data, 5);
                    int height = LayoutNode.readLow20(data, 5);
                    byte mode = ((byte[]) obj)[0];
                    int[] colors = RecordStorage.registers;

                    graphics.setColor(colors[197]);
                    graphics.drawLine(x, y, x + width - 1, y);
                    graphics.fillGradient(colors, x, y + 1, width, height - 3, true, 198, 4);
                    graphics.setColor(colors[202]);
                    graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
                    graphics.setColor(colors[203]);
                    graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

                    // mode must be 1 or 2 to pick the title and counter. The in-progress counter
                    // is downloads.size() - completedCount, which is right only after countCompleted
                    // has run on the current list.
                    String title = Strings.get((new int[]{355, 356})[mode - 1]);
                    int[] counts = {downloads.size() - completedCount, completedCount};
                    String label = new StringBuffer().append(title).append("[").append(counts[mode - 1]).append("]").toString();

                    graphics.setColor(colors[196]);
                    graphics.fillCircle(x + 4, y + ((height - 2) >> 1), 2, 2);
                    graphics.drawText(label, 10, y, width - (10 - x), height, 1, 2);
                    // The expanded tab draws image 34, a collapsed one image 36.
                    graphics.drawImage(RecordStorage.getImage((tabMode != mode) ? 36 : 34), x + width - 4, y + (height >> 1), Graphics.VCENTER | Graphics.RIGHT);
                } catch (Exception e) {
                } finally {
                    graphics.restoreClip();
                }
            }
            break;
            case 60:
                BrowserScreen.getInstance().getSettings().paintRecord(graphics, page, data, obj);
                break;
            default:
                break;
        }
    }

    private static final FileEntry findItem(int itemId) {
        // Returns null when no entry has that id.
        int size = downloads.size();
        for (int i = 0; i < size; i++) {
            FileEntry item = (FileEntry) downloads.elementAt(i);
            if (item.id == itemId) {
                return item;
            }
        }

        return null;
    }

    // Toggles between tabs
    private void toggleTab(int mode) {
        previousTabMode = tabMode;
        // Choosing the expanded tab again collapses both (mode 0), and previousTabMode lets
        // buildPage keep focus on that header.
        tabMode = (tabMode == mode) ? (byte) 0 : (byte) mode;
        scheduleRefresh();
    }

    public final void selectTab(int index) {
        // Only index 2 acts, and it toggles tab 1.
        if (index == 2) {
            toggleTab(1);
        }
    }

    public final synchronized void finishItem(FileEntry itemRef) {
        // Runs when an entry's loader ends, and the order matters. The file is deleted only while
        // the loader is still attached, because its options carry the delete request from
        // removeItem. The total size is read from the file before the connection is closed.
        // scheduleDownloads always runs last so a queued entry can take the freed slot.
        try {
            if ((itemRef != null) && (itemRef.loader != null) && StringUtil.hasBit(((PageLoader) itemRef.loader).options, 1)) {
                FileBrowser.deleteFile(new StringBuffer().append(itemRef.folder).append(itemRef.fileName).toString());
            }

            if (itemRef.loader != null) {
                itemRef.loader = null;
            }

            if ((itemRef != null) && (itemRef.totalSize < 0) && (itemRef.state == 2) && (itemRef.connection != null)) {
                itemRef.totalSize = (int) itemRef.connection.fileSize();
            }

            if (itemRef.connection != null) {
                itemRef.connection.close();
                itemRef.connection = null;
            }

            // Handle completed state
            if (itemRef.state == 2) {
                if ((itemRef.state == 2) && (this.isUctItem(itemRef))) {
                    this.app.handleCommand((byte) 74, (byte) 2, itemRef);
                }
            }
        } catch (Exception e) {
        } finally {
            scheduleDownloads(null);
        }

        if (itemRef.state == 2) {
            app.flushSettings(true);
            scheduleRefresh();
        }
    }

    // Schedules a refresh of the download list
    private final void scheduleRefresh() {
        new Task(3, this).start();
    }

    // Refreshes the download list
    public final void refresh() {
        // Yielding first gives other threads a turn before the synchronized rebuild.
        Thread.yield();
        reloadPage(tabMode);
    }

    // Reloads the page with the specified tab mode
    private final synchronized void reloadPage(int tabMode) {
        rebuildPage(tabMode);
    }

    // Rebuilds the page with the specified tab mode
    private final synchronized void rebuildPage(int tabMode) {
        // Menus are rebuilt with the page because their items depend on tabMode.
        Page newPage = Page.create();
        buildPage(newPage, tabMode);
        buildMenus();
        parent.replaceCurrent(newPage);
        parent.refreshRepaint();
    }

    // Handles soft key commands
    public final void handleCommand(Command2 command) {
        if (command == null) {
            return;
        }

        // Open the menu
        if (command == leftCommand) {
            parent.menu.open(parent);
            parent.refreshRepaint();
            return;
        }

        if (command == rightCommand) {
            app.navigateTo((byte) 21);
            return;
        }

        // Handle standard back button
        if (command == app.backButton) {
            // Back restores this screen's soft keys, which the info page replaced with the back
            // button.
            parent.setKeys(leftCommand, rightCommand);
            parent.stepHistoryUnchecked((byte) -1);
            return;
        }

        // Handle all other commands
        parent.handleWindowCommand(command);
    }

    // Returns true if an item is selected
    private boolean hasSelection() {
        return (parent.activeEntry().focusIndex != -1)
               && (getSelectedItem() != null);
    }

    // Returns the currently selected FileEntry
    public final FileEntry getSelectedItem() {
        // Check if anything is selected
        if (parent.activeEntry().focusIndex == -1) {
            return null;
        }
        
        // Get the current data and verify it's a download entry
        byte[] currentData = readCurrentData();
        // Only download rows (type 55) map to entries. Headers and other nodes give null.
        if (!isEntrySelected()) {
            return null;
        }
        
        // Find and return the actual download item
        int itemIndex = ((int[]) lookupPayload(currentData))[0];
        return findItem(itemIndex);
    }

    // Handles command actions
    public final void runAction(byte command) {
        switch (command) {
            case 1: // Open file info page
                if (getSelectedItem() != null) {
                    FileEntry fileItem;
                    if ((fileItem = this.getSelectedItem()) != null) {
                        Page infoPage;
                        (infoPage = Page.create()).setTitle(Strings.get(350));
                        infoPage.clear();

                        infoPage.beginBlock();
                        String rowStyle = "background-color:#1874CD;";

                        infoPage.setStyle(rowStyle);
                        // A name or path starting with "ext:" is left out of the info page.
                        if (fileItem.url != null && !fileItem.url.startsWith("ext:")) {
                            infoPage.beginRow();
                            infoPage.appendText("URL:".toCharArray());
                            infoPage.endElement();
                            infoPage.addLabel(fileItem.url);
                        }

                        infoPage.setStyle(rowStyle);
                        if (fileItem.referer != null && !fileItem.referer.startsWith("ext:")) {
                            infoPage.beginRow();
                            infoPage.appendText("REF".toCharArray());
                            infoPage.endElement();
                            infoPage.addLabel(fileItem.referer);
                        }

                        infoPage.setStyle(rowStyle);
                        infoPage.beginRow();
                        infoPage.appendText(StringUtil.concat(Strings.get(320), ":").toCharArray());
                        infoPage.endElement();
                        infoPage.addLabel(StringUtil.concat(fileItem.folder, fileItem.fileName));

                        infoPage.setStyle(rowStyle);
                        infoPage.beginRow();
                        infoPage.appendText(StringUtil.concat(Strings.get(351), ":").toCharArray());
                        infoPage.endElement();
                        infoPage.addLabel(StringUtil.formatSize(fileItem.bytesReceived));

                        infoPage.setStyle(rowStyle);
                        infoPage.beginRow();
                        infoPage.appendText(StringUtil.concat(Strings.get(352), ":").toCharArray());
                        infoPage.endElement();
                        infoPage.addLabel(StringUtil.hasBit(fileItem.kind, FLAG_ACTIVE) ? Strings.get(106) : Strings.get(107));
                        infoPage.endElement();

                        infoPage.finish();

                        this.parent.addPage(infoPage);
                        this.parent.setKeys(null, this.app.backButton);
                    }
                    return;
                }
                break;
            case 3: // Rename completed file
                if (hasSelection()) {
                    FileEntry fileItem;
                    if (((fileItem = this.getSelectedItem()) != null) && (fileItem.state == 2)) {
                        String currentName = StringUtil.orEmpty(fileItem.fileName);
                        // TextBox rejects initial text longer than its maximum size, so the limit
                        // rises to the current name's length when that exceeds 2048.
                        int max = 2048;
                        int maxLen = currentName.length();
                        if (maxLen > max) {
                            max = maxLen;
                        }
                        
                        TextBox renameTextBox;
                        (renameTextBox = new TextBox(StringUtil.orEmpty(fileItem.folder), currentName, max, TextField.ANY)).addCommand(this.renameCommand);
                        renameTextBox.addCommand(this.app.cmdOk);
                        renameTextBox.addCommand(this.app.cmdCancel);
                        renameTextBox.setCommandListener(this);
                        this.app.display.setCurrent(renameTextBox);
                    }
                    return;
                }
                break;
            case 10:
                if (hasSelection()) {
                    FileEntry item = getSelectedItem();
                    // closeItem runs unless the entry is running or queued, has a loader, lacks
                    // FLAG_ACTIVE and the action is enabled. In that case nothing happens here.
                    if (((item.state != 0) && (item.state != -1)) || (item.loader == null) || (StringUtil.hasBit(item.kind, FLAG_ACTIVE)) || (!app.currentItem().confirm((byte) -122, (byte) 10, null))) {
                        closeSelected();
                        return;
                    }
                }
                break;
            case 11: // Restart download
                if (hasSelection()) {
                    FileEntry target = null;
                    try {
                        if (((target = this.getSelectedItem()) != null && target.state == 1) || target.state == 3) {
                            this.setState(target, (byte) -1);
                            this.startItem(target);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                break;
            case 13: // Delete file
                // Acts only on the page built by buildPage. The dialog result arrives in
                // commandAction.
                if (("ext:lp:lp_download".equals(parent.activeEntry().url)) && (hasSelection())) {
                    if (getSelectedItem() != null) {
                        showDeleteDialog(deleteCommand);
                    }
                    return;
                }
                break;
            case 14: // Delete all completed files
                showDeleteDialog(deleteAllCommand);
                return;
            case 16:
                app.navigateTo((byte) 106);
                return;
            case 17:
                restartFailed();
                return;
            case 18:
                stopAll();
                return;
            case 32:
                if (hasSelection()) {
                    retryDownload();
                    return;
                }
                break;
            case 33: // Open the download URL
                if (hasSelection()) {
                    FileEntry item = this.getSelectedItem();
                    if (item != null) {
                        if (item.state != 0 && item.state != -1) {
                            if (!StringUtil.isEmpty(item.url)) {
                                this.app.openUrl(item.url);
                            }
                            return;
                        }
                    }
                    return;
                }
                break;
            case 34: // Open UCT file
                openUctFile(getSelectedItem());
                return;
            case 50:
                // FIRE takes the same path in handleKey as KEY_NUM5.
                parent.pressKey(Canvas.FIRE);
                return;
            case 61: // Toggle the completed downloads tab
                toggleTab(2);
                return;
            case 62: // Toggle the downloads in progress tab
                toggleTab(1);
                return;
            case 99:
                app.removeCurrent();
                break;
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Cancel leaves either dialog. The delete dialogs hold one checkbox, whose flag asks to
        // delete the file too. getSelectedFlags needs an array at least as long as the list, which
        // is one element here.
        if (command == app.cmdCancel) {
            app.display.setCurrent(app);
            app.updateScreen();
            return;
        }

        if (command == deleteCommand) {
            List list;
            
            // Get deletion preference from UI
            list = (List) displayable;
            boolean[] deleteFile = new boolean[1];
            list.getSelectedFlags(deleteFile);
            app.display.setCurrent(app);
            app.updateScreen();
            
            // Remove selected item
            removeItem(getSelectedItem(), deleteFile[0]);
            
            // Refresh display
            scheduleRefresh();
            return;
        }

        if (command == deleteAllCommand) {
            List list;
            
            // Get deletion preference from UI
            list = (List) displayable;
            boolean[] deleteFile = new boolean[1];
            list.getSelectedFlags(deleteFile);
            app.display.setCurrent(app);
            app.updateScreen();
            
            // Remove all completed items
            for (int i = downloads.size() - 1; i >= 0; i--) {
                // Walks backwards because removeItem removes elements from downloads.
                FileEntry item = (FileEntry) downloads.elementAt(i);
                if (item.state != 2) {
                    continue;
                }
                removeItem(item, deleteFile[0]);
            }
            
            RecordStorage.deleteStore(RecordStorage.storeNames[4]);
            scheduleRefresh();
            return;
        }
        
        if (command == renameCommand) {
            String newName;
            
            // Validate input
            if (StringUtil.isEmpty(newName = ((TextBox) displayable).getString())) {
                app.showError();
                return;
            }

            app.updateScreen();
            
            // Create rename task
            FileEntry targetItem = getSelectedItem();
            String filename = new StringBuffer().append(targetItem.folder).append(targetItem.fileName).toString();
            
            // applyRename reads this triple and performs the rename.
            this.pendingRename = new Object[] {targetItem, newName, filename};
            new Task(4, this).start();
            app.display.setCurrent(app);
            return;
        }

        app.commandAction(command, displayable);
    }

    // Applies a pending rename operation
    public final void applyRename() {
        FileEntry item = (FileEntry) ((Object[]) pendingRename)[0];
        String path = (String) ((Object[]) pendingRename)[1];
        // Only when FileBrowser.renameFile returns true does the entry take the new name.
        if (FileBrowser.renameFile((String) ((Object[]) pendingRename)[2], path)) {
            item.fileName = path;
            scheduleRefresh();
            return;
        }
        app.showError();
    }

    // Shows a dialog with the delete option
    private void showDeleteDialog(Command command) {
        List dialog = new List(Strings.get(51), List.MULTIPLE);
        dialog.append(Strings.get(349), null);
        
        dialog.addCommand(command);
        dialog.addCommand(app.cmdCancel);
        dialog.setCommandListener(this);

        app.display.setCurrent(dialog);
    }

    // Removes an item from the download list
    private void removeItem(FileEntry item, boolean deleteFile) {
        if (item == null) {
            return;
        }

        // For a running entry deletion is deferred: options = 1 is the bit finishItem checks
        // before deleting the file.
        if (deleteFile) {
            // Let an active download delete its file when it stops
            if (item.state == 0) {
                ((PageLoader) item.loader).options = 1;
            } else {
                // Delete file from storage
                FileBrowser.deleteFile(new StringBuffer().append(item.folder).append(item.fileName).toString());
            }
        }
        
        // Update UI state
        keptSelection = parent.activeEntry().focusIndex;
        // progress keeps the selected index so the rebuild can focus the row that takes this one's
        // place.
        if (item.state == 0) {
            closeSelected();
        }
        
        // Remove from lists
        downloads.removeElement(item);
        parent.activeEntry().markNode(parent.activeEntry().rootNode, -1, 2);
    }

    // Retries a stopped, failed or completed download
    private void retryDownload() {
        try {
            FileEntry item;
            
            // Get selected item
            if ((item = getSelectedItem()) == null || item.state == 0 || item.state == -1) {
                return;
            }

            // The entry may still be settling into state 1, 2 or 3, so this polls up to 5 times,
            // 200 ms apart. bytesReceived is reset so the download starts over. A completed entry moves
            // to the end of the list and the view switches to tab 1, where it shows as queued.
            int retryCount = 0;
            // Check the state up to 5 times
            while (retryCount++ < 5) {
                if ((item != null) && ((item.state == 1) || (item.state == 2) || (item.state == 3))) {
                    item.bytesReceived = 0;
                    
                    if (item.state == 2) {
                        setState(item, (byte) -1);
                        
                        // Update list position
                        downloads.removeElement(item);
                        downloads.addElement(item);

                        // Refresh display
                        reloadPage(1);
                    } else {
                        setState(item, (byte) -1);
                    }
                    scheduleDownloads(item);
                    refreshView();
                    return;
                }
                StringUtil.sleep(200L);
            }
        } catch (Exception e) {
        }
    }

    private void closeSelected() {
        closeItem(getSelectedItem());
    }

    private void closeItem(FileEntry item) {
        if (item == null) {
            return;
        }
        
        // Handle active downloads
        if (item.state == 0) {
            try {
                // Close connection if active
                if ((item.connection != null) && (!item.connection.isUnopened())) {
                    item.connection.close();
                    item.connection = null;
                }
                
                // Close loader if present
                if (item.loader != null) {
                    ((PageLoader) item.loader).finish(true);
                }
            } catch (Exception e) {
                // Ignore close errors
            }
        }
        
        // Mark queued items as stopped
        if (item.state == -1) {
            setState(item, (byte) 1);
        }
    }

    // Stops all active downloads
    private void stopAll() {
        int itemCount = downloads.size();
        
        // Stop each download
        for (int index = 0; index < itemCount; index++) {
            FileEntry item = (FileEntry) downloads.elementAt(index);
            closeItem(item);
        }
        
        refreshView();
    }

    // Restarts all stopped and failed downloads
    private void restartFailed() {
        int itemCount = downloads.size();
        
        // Go through each download
        int index = 0;
        do {
            if (index >= itemCount) {
                refreshView();
                return;
            }
            
            FileEntry item = (FileEntry) downloads.elementAt(index);
            
            // Queue stopped and failed downloads again
            if ((item.state == 1) || (item.state == 3)) {
                item.state = -1;
                scheduleDownloads(item);
                // Starts are spaced 200 ms apart, and scheduleDownloads still lets at most two
                // run.
                StringUtil.sleep(200L);
            }
            
            index++;
        } while (true);
    }

    // Adds a new download item
    public static void addItem(String[] info, String displayName) throws Exception {
        // info holds [0] url (shown as URL), [1] referer (REF), [2] parentPath, [3] suggestedName, [4] link
        // marker, [5] method, [6] POST body and [7] headers. At least 6 elements are needed, 8 for
        // a POST with a body.
        int i = 0;
        FileEntry item = new FileEntry();

        // Ids start at 1 after an empty store. findItem matches on this value, not on list
        // position.
        item.id = ++nextItemId;

        item.url = StringUtil.orEmpty(info[i++]);
        item.referer = StringUtil.orEmpty(info[i++]);
        item.parentPath = StringUtil.orEmpty(info[i++]);

        item.suggestedName = StringUtil.orEmpty(info[i++]);

        item.fileName = FileAccess.resolveName(displayName, item.suggestedName, true, false, item);

        // Create the file if it does not exist yet
        if (item.connection == null) {
            item.connection = FileAccess.openConnection(item.folder + item.fileName, Connector.READ_WRITE);
        }
        if (!item.connection.exists()) {
            item.connection.createFile();
            item.bytesReceived = 0;
        }
        item.connection.close();
        item.connection = null;

        item.folder = StringUtil.orEmpty(displayName);

        if ((info[i] != null) && (info[i].indexOf(":lnk") != -1)) {
            item.kind = (byte) StringUtil.setBit(item.kind, FLAG_PROGRESSIVE);
        }
        i++;

        // Handle POST data
        if ((StringUtil.hasText(info[i])) && (StringUtil.equalsIgnoreCase(info[i], "post")) && (StringUtil.hasText(info[i + 1]))) {
            // POST entries keep the body in data and get FLAG_MULTIPART. saveItems drops bodies
            // over 2048 bytes.
            i++;
            item.kind = (byte) StringUtil.setBit(item.kind, FLAG_MULTIPART);
            item.data = StringUtil.toBytes(info[i].toCharArray());
            i++;
            String contentType;
            if (StringUtil.hasText(contentType = info[i])) {
                final String prefix = "content-type:";
                int start;
                // The mime type is found case-insensitively and cut up to the next CR LF, keeping
                // the original case. "X: 1\r\nContent-Type: text/plain\r\n" gives "text/plain".
                if ((start = contentType.toLowerCase().indexOf(prefix)) != -1) {
                    int end = contentType.toLowerCase().indexOf("\r\n", start);
                    end = (end > start) ? end : contentType.length();
                    item.mimeType = contentType.substring(start + prefix.length(), end).trim();
                }
            }
        }

        downloads.addElement(item);
    }

    // Persists all downloads to storage
    public final void persistAll() {
        saveItems(downloads, true);
        scheduleDownloads(null);
        reloadPage(1);
    }

    // Starts a download item
    private void startItem(FileEntry item) throws IOException {
        // Skip if already downloading
        if (item.state == 0) {
            return;
        }

        // Open file connection if needed
        if (item.connection == null) {
            item.connection = FileAccess.openConnection(item.folder + item.fileName, Connector.READ_WRITE);
        }

        // Create the file if it does not exist yet
        if (!item.connection.exists()) {
            item.connection.createFile();
            item.bytesReceived = 0;
        }

        // Create and start loader
        PageLoader loader = new PageLoader(app, parent, this, item);
        // The loader is attached before it starts, so finishItem and closeItem can reach it.
        item.loader = loader;
        loader.start();
    }

    // Stream copy that adapts the buffer size to the measured speed
    public final void copyStream(InputStream inputStream, OutputStream outputStream, FileEntry item, PageLoader loader) {
        // bufferMode 1, 2 and 3 select 4 KB, 64 KB and 128 KB. A negative value asks for that size
        // on the next pass, and 0 means measure the speed after the next read. Negating on entry
        // makes the size chosen in the previous call be allocated again. 0 stays 0, so a first
        // call starts with 64 KB and then measures.
        try {
            byte[] buffer = null;
            long measureStart = 0L;

            // A negative mode requests a new buffer on the next pass
            bufferMode = (byte) -bufferMode;

            long startTime = System.currentTimeMillis();
            int totalBytes = 0;
            long lastUpdateTime = 0;
            boolean needsUpdate = true;

            // Main copy loop
            while (true) {
                // Select buffer size based on network conditions
                if (bufferMode <= 0) {
                    try {
                        // Choose appropriate buffer size
                        if (bufferMode == -2 || bufferMode == 0) {
                            buffer = new byte[STREAM_BUFFER_MEDIUM];
                            bufferMode = (byte) -bufferMode;
                        } else if (bufferMode == -3) {
                            buffer = new byte[STREAM_BUFFER_LARGE];
                            bufferMode = (byte) -bufferMode;
                        }
                    } catch (Throwable e) {
                        // Fall through to small buffer
                    }

                    // Fallback to small buffer if allocation fails or mode is -1
                    if (buffer == null || bufferMode == -1) {
                        // Reached for mode -1 or when no buffer exists yet. The size then stays 4
                        // KB for the rest of the call.
                        buffer = new byte[4096];
                        bufferMode = 1;
                    }

                    measureStart = System.currentTimeMillis();
                }

                // Read data from input stream
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1 || !loader.isReady()) {
                    break;
                }

                // Calculate bandwidth for auto-adjusting buffer mode
                if (bufferMode == 0) {
                    // Bytes per millisecond stands in for KB/s, and the time includes the buffer
                    // allocation. Example: 65536 bytes in 1000 ms gives 65, which selects 128 KB.
                    // Under 33 selects 4 KB, and 33 to 64 selects 64 KB.
                    measureStart = Math.max(System.currentTimeMillis() - measureStart, 1L);
                    int kbps = (int) (bytesRead / measureStart);

                    if (kbps < 33) {
                        bufferMode = -1;
                    } else if (kbps < 65) {
                        bufferMode = -2;
                    } else {
                        bufferMode = -3;
                    }
                }

                // Write data to output stream
                outputStream.write(buffer, 0, bytesRead);

                // Update item statistics
                item.bytesReceived += bytesRead;
                item.bytesSinceStart += bytesRead;
                totalBytes += bytesRead;
                lastUpdateTime = System.currentTimeMillis();
                long elapsed = lastUpdateTime - startTime;

                // Update progress stats every 300ms
                if (elapsed > 300L) {
                    // Calculate download speed
                    item.speed = totalBytes / (int) elapsed;
                    // The speed over the last window of at least 300 ms, in bytes per ms,
                    // shown as K/S.
                    startTime += elapsed;
                    totalBytes = 0;

                    // Update estimated time remaining
                    if (item.totalSize > 0 && item.bytesReceived > 0 && item.speed > 0) {
                        // Remaining seconds are (total - received) / (speed * 1000). For example,
                        // 600000 bytes left at a speed of 20 gives 30.
                        item.secondsLeft = (item.totalSize - item.bytesReceived) / (item.speed * 1000);
                    }

                    // Fall back to the average speed when the current one looks off
                    int averageKbps = (int) (item.bytesSinceStart / (lastUpdateTime - item.transferStart));
                    // bytesSinceStart / (now - transferStart) is the average speed since item.transferStart.
                    // The window speed is replaced by it when it is below the average, or above
                    // the average plus twice the buffer size in KB. With a 4 KB buffer and an
                    // average of 20, the upper bound is 28.
                    if (item.speed < averageKbps || item.speed > averageKbps + (buffer.length << 1 >> 10)) {
                        item.speed = averageKbps;
                    }

                    // Refresh UI
                    refreshView();
                    needsUpdate = false;
                }
            }

            // Final update at the end
            if (needsUpdate) {
                // needsUpdate is still true only when no 300 ms window completed, so a short
                // transfer gets one speed value here at the end.
                item.speed = (int) (item.bytesSinceStart / Math.max(lastUpdateTime - item.transferStart, 1L));
                refreshView();
            }
        } catch (Throwable e) {
            // Checked exceptions pass through unchanged without being declared.
            throw rethrow(e);
        }
    }

    public final void refreshView() {
        if ((app.downloadWindowState == 0) && (parent != null)) {
            parent.activeEntry().version++;
            parent.refreshRepaint();
            parent.serviceRepaints();
        }
    }

    // Builds the download tab menus
    private final void buildMenus() {
        // Initialize or reset menu
        if (menu == null) {
            // Menu content follows tabMode. Items added with code 0 serve as parents for the items
            // that follow.
            menu = new MenuController(10, -122, app);
        } else {
            menu.reset();
        }
        
        // Add menu items based on current tab mode
        switch (tabMode) {
            case 0: { // No tab expanded
                menu.addItem(Strings.get(0), (byte) 50, null);
                menu.addItem(Strings.get(354), (byte) 16, null);
                break;
            }

            case 1: { // Downloads in progress tab
                MenuEntry mainEntry = menu.addItem(Strings.get(238), (byte) 0, null);
                menu.addItem(Strings.get(343), (byte) 10, mainEntry);
                menu.addItem(Strings.get(344), (byte) 11, mainEntry);
                MenuEntry linkEntry = menu.addItem(Strings.get(345), (byte) 0, mainEntry);
                menu.addItem(Strings.get(359), (byte) 32, linkEntry);
                menu.addItem(Strings.get(360), (byte) 33, linkEntry);
                menu.addItem(Strings.get(354), (byte) 16, mainEntry);
                menu.addItem(Strings.get(357), (byte) 17, mainEntry);
                menu.addItem(Strings.get(358), (byte) 18, mainEntry);
                menu.addItem(Strings.get(346), (byte) 13, null);
                menu.addItem(Strings.get(350), (byte) 1, null);
                break;
            }

            case 2: { // Completed downloads tab
                menu.addItem(Strings.get(293), (byte) 34, null);
                menu.addItem(Strings.get(316), (byte) 3, null);
                menu.addItem(Strings.get(346), (byte) 13, null);
                MenuEntry linkEntry = menu.addItem(Strings.get(345), (byte) 0, null);
                menu.addItem(Strings.get(359), (byte) 32, linkEntry);
                menu.addItem(Strings.get(360), (byte) 33, linkEntry);
                menu.addItem(Strings.get(350), (byte) 1, null);
                menu.addItem(Strings.get(14), (byte) 14, null);
                break;
            }
        }

        // Item shown in every mode
        menu.addItem(Strings.get(317), (byte) 99, null);
    }

    // Parses the number after the slash, -1 if there is none
    public static long parseTotal(String contentRangeHeader) {
        if (contentRangeHeader == null) {
            return 0L;
        }

        long totalSize = -1L;

        try {
            int slashPos;
            if ((slashPos = contentRangeHeader.indexOf('/')) != -1 && (slashPos != contentRangeHeader.length() - 1)) {
                totalSize = Long.parseLong(contentRangeHeader.substring(slashPos + 1, contentRangeHeader.length()));
            }
        } catch (Exception ignore) {
            // Ignore parsing errors
        }

        return totalSize;
    }

    // Extracts filename from Content-Disposition header
    public static String parseFilename(String contentDispositionHeader) {
        // Empty input gives "", and a header without "attachment" or "filename=" gives null.
        // Everything after filename= is kept, including later parameters, and one quote is
        // stripped from each end independently. attachment; filename="a b.txt" gives a b.txt. An
        // empty value after filename= makes charAt throw.
        if (StringUtil.isEmpty(contentDispositionHeader)) {
            return "";
        }

        String filename = null;
        String headerLower = contentDispositionHeader.toLowerCase();
        int pos;

        // Check for attachment with filename parameter
        if (headerLower.indexOf("attachment") != -1) {
            if ((pos = headerLower.indexOf("filename=")) != -1) {
                String nameStr = contentDispositionHeader.substring(pos + "filename=".length(),
                        contentDispositionHeader.length());
                final StringBuffer temp = new StringBuffer(nameStr.trim());

                // Remove quotes if present
                if ((temp.charAt(0) == '"') || (temp.charAt(0) == '\'')) {
                    temp.deleteCharAt(0);
                }
                if ((temp.charAt(temp.length() - 1) == '"') || (temp.charAt(temp.length() - 1) == '\'')) {
                    temp.deleteCharAt(temp.length() - 1);
                }

                filename = temp.toString();
                temp.setLength(0);
            }
        }

        return filename;
    }

    // Renames a file on the filesystem
    public static void renameFile(FileEntry item, String newName) {
        if (item == null) {
            return;
        }

        // Skip if name is unchanged
        if (!item.fileName.equals(newName)) {
            String currentName = newName;
            int attempt = 0;

            // Try up to 2 times to rename
            while (++attempt <= 2) {
                // Two attempts: when resolving or renaming throws, fallbackName is called with the
                // requested name before the next try. A resolved name starting with "unknow_file_"
                // stops without renaming.
                try {
                    if ((newName = FileAccess.resolveName(item.folder, currentName, false, true, null)).startsWith("unknow_file_")) {
                        return;
                    }

                    if (item.connection != null) {
                        item.connection.rename(newName);
                    }

                    item.fileName = newName;
                    if (!item.connection.exists()) {
                        item.connection.createFile();
                    }
                    return;
                } catch (Exception e) {
                    FileAccess.fallbackName(currentName);
                }
            }
        }
    }

    public final String prepareUpload(String localPath) {
        if ((localPath != null) && (localPath.length() > 0)) {
            uploadState = FLAG_ACTIVE;
        }

        String serverRef = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(pendingUploads.size()).toString();
        final String[] entry;
        (entry = new String[2])[0] = serverRef;
        entry[1] = localPath;
        pendingUploads.addElement(entry);

        StringBuffer buf = new StringBuffer(20);
        buf.append("file|upload://");
        buf.append(serverId).append(':');
        buf.append(serverRef).append(':');
        buf.append('0');
        return buf.toString();
    }

    public final void writeFile(String path, String fileName, byte[] partData) {
        FileAccess connection = null;
        OutputStream out = null;
        try {
            // Open file connection, only if it doesn't exist yet
            // Writes only when nothing exists at path + fileName. An existing file is left alone
            // and message 324 is shown, and any exception shows the write error.
            if (!(connection = FileAccess.openConnection(path + fileName, Connector.READ_WRITE)).exists()) {
                connection.createFile();

                // Write file data to storage
                (out = connection.openOutputStream()).write(partData);
                out.close();

                // Close the connection
                connection.close();

                // Show success message and reset page
                super.app.showMessage(Strings.get(57));
                super.app.resetPage();
                return;
            }

            connection.close();
            super.app.showMessage(Strings.get(324));
            return;
        } catch (Exception e) {
            StringUtil.closeQuietly(out);
            try {
                if (connection != null && !connection.isUnopened()) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
            super.app.showError();
        }
    }

    public final void setState(FileEntry item, byte state) {
        // Completed entries move to the front. When more than 50 are completed, completed entries
        // are removed, scanning from the back (the oldest), until 50 remain.
        item.state = state;
        if (item.state == 2) {
            downloads.removeElement(item);
            downloads.insertElementAt(item, 0);

            // Limit number of completed entries
            int completed = countCompleted();
            for (int i = downloads.size() - 1; (completed > 50) && (i >= 0); i--) {
                if (((FileEntry) downloads.elementAt(i)).state == 2) {
                    downloads.removeElementAt(i);
                    completed--;
                }
            }
        }

        refreshView();
    }

    // Starts queued downloads, at most two run at once
    private synchronized void scheduleDownloads(FileEntry item) {
        // At most two entries run at once. With a target, only that entry is started, and only if
        // it is queued. Otherwise free slots are filled from the first queued entries in list
        // order. A start that throws marks the entry 3.
        int runningCount = 0;
        int[] queuedIndices = new int[2];
        for (int n = 0; n < queuedIndices.length; n++) {
            queuedIndices[n] = -1;
        }
        int queuedCount = 0;

        FileEntry entry = null;
        for (int n = 0; n < downloads.size(); n++) {
            entry = (FileEntry) downloads.elementAt(n);
            if (entry.state == 0) {
                runningCount++;
            } else {
                if (entry.state == -1 && queuedCount < queuedIndices.length) {
                    queuedIndices[queuedCount++] = n;
                }
            }
            // Once two are running no slot is free, so scanning stops.
            if (runningCount >= 2) {
                return;
            }
        }
        if (item != null) {
            if (item.state == -1) {
                try {
                    startItem(item);
                    return;
                } catch (Exception e) {
                    item.state = 3;
                    return;
                }
            }
            return;
        }
        for (int n = 0; n < 2 - runningCount; n++) {
            try {
                if (queuedIndices[n] >= 0 && ((entry = (FileEntry) downloads.elementAt(queuedIndices[n])).state == -1)) {
                    startItem((FileEntry) downloads.elementAt(queuedIndices[n]));
                }
            } catch (Exception e) {
                entry.state = 3;
            }
            entry = null;
        }
    }

    // The file name, without its folder
    public static String getFileName(FileEntry item) {
        if (item == null) {
            return "";
        }

        return item.fileName;
    }

    // Checks if an item is a UCT file
    public final boolean isUctItem(FileEntry item) {
        if (item == null) {
            item = getSelectedItem();
        }

        if (item == null) {
            return false;
        }

        return isUctFile(item.fileName);
    }

    // Checks if a filename is a UCT file
    private static boolean isUctFile(String path) {
        if (path == null) {
            return false;
        }

        String ext;
        // The comparison ignores case, so ".UCT" matches.
        if ((StringUtil.hasText(ext = FileAccess.extensionOf(path))) && (ext.toLowerCase().equals(".uct"))) {
            return true;
        } else {
            return false;
        }
    }

    // Opens a UCT file
    public final void openUctFile(FileEntry item) {
        if (item == null) {
            return;
        }

        String fullPath = new StringBuffer().append(item.folder).append(item.fileName).toString();
        if (!StringUtil.isEmpty(fullPath) && isUctFile(fullPath)) {
            int listIndex;
            if (fullPath != null && (listIndex = RecordStorage.addTheme(readFile(fullPath), fullPath)) >= 0) {
                this.app.applyColorScheme(listIndex);
            }
        }
    }

    // Reads a file from storage
    public static byte[] readFile(String filename) {
        // Returns null when opening or reading throws. The stream and connection are closed either
        // way.
        FileAccess conn = null;
        InputStream is = null;
        byte[] data = null;

        try {
            // Open connection and read all data
            data = StringUtil.readBytes(is = (conn = FileAccess.openConnection(filename, Connector.READ_WRITE)).openInputStream(), -1, 2048);
        } catch (Exception e) {
            // Return what was read on error
        } finally {
            // Clean up resources
            StringUtil.closeQuietly(is);
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ioe) {
                    // Ignore close errors
                }
            }
        }

        return data;
    }

    // Returns true if the selected node is a download entry
    public final boolean isEntrySelected() {
        byte[] selectedData;
        if (((selectedData = readCurrentData()) != null) && (selectedData[0] == 55)) {
            return true;
        }

        return false;
    }

    // Returns true if downloads of the specified type exist
    public static boolean hasItemsOfType(int tabType) {
        FileEntry item;
        for (int i = 0; i < downloads.size(); i++) {
            if ((((item = (FileEntry) downloads.elementAt(i)) != null) && tabType == 1 && item.state != 2) || (tabType == 2 && item.state == 2)) {
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the Throwable is thrown as is, checked or not.
        // The return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
