/*
 * Receives screen-update messages on its own thread and rebuilds a remote desktop image from them,
 * then hands that image and the changed rectangles to the client interface. run reads messages
 * from the MessageReader in a loop and passes each to handleMessage, which branches on the message
 * type. Size messages (re)allocate the backing BufferedImage, pixel packets are decompressed and
 * decoded straight into its int raster, cached chunks are reloaded by hash, and row translations
 * move pixels already on screen. Every write records a Rectangle in a shared list, which
 * getUpdatedRegions drains whenever the GUI is told to repaint. A list of packets is framed by
 * start and end messages, and the end message triggers the guaranteed repaint and the timing
 * counters.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.thp.AemRle;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ObjectBuffer;
import com.syrorio.utils.zip.DEFLATEer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.progtools.MemoryCache;
import utils.stream.OpenByteArrayOutputStream;

/**
 * The Screen Controller class handles all screen related communication.
 * 
 */
public class ScreenController extends Thread implements GC, MSG {

    Controller controller;
    ClientUserInterface gui;
    MessageReader min;
    BufferedImage img = null;
    /**
     * Palette for the indexed and palette-run decoders; 128 slots cover every colour count those
     * decoders accept, since the signed count byte never exceeds 127.
     */
    int[] decodeColors = new int[128];
    /**
     * When true, pixel, cache and translate messages are ignored and no image is kept; size
     * messages then only record the size and request resends.
     */
    boolean lightweightOnly = false;
    /**
     * Rectangles written since the last repaint; every access synchronizes on the list itself.
     */
    private final ArrayList<Rectangle> rectangleListOfUpdatedRegions = new ArrayList<Rectangle>();
    /**
     * Last screen layout from a size message, returned by getScreenDimensions; stays null until a
     * size message with positive width and height arrives.
     */
    private ScreenDimension[] receivedScreenDimensions;
    /**
     * Decoder reused for every comp 104 packet.
     */
    private AemRle rle = new AemRle();

    private void addUpdatedRegion(Rectangle rect) {
        synchronized (rectangleListOfUpdatedRegions) {
            rectangleListOfUpdatedRegions.add(rect);
        }
    }

    /**
     * Copies and clears the list inside one synchronized block, so a rectangle added concurrently
     * lands either in this snapshot or the next and is never lost between copying and clearing. An
     * empty list yields a zero-length array.
     */
    private Rectangle[] getUpdatedRegions() {
        Rectangle[] listOfRects;
        synchronized (rectangleListOfUpdatedRegions) {
            listOfRects = rectangleListOfUpdatedRegions.toArray(new Rectangle[0]);
            rectangleListOfUpdatedRegions.clear();
        }
        return listOfRects;
    }

    /**
     * Has an empty body, so the connection-lost text passed from run is discarded and only the
     * println output in run is seen.
     */
    public void log(String msg, String details) {}

    /**
     * Only stores references; in full mode no image exists until the first size message with
     * positive width and height.
     */
    public ScreenController(Controller controller, ClientUserInterface gui, MessageReader min, boolean lightweightOnly) {
        this.controller = controller;
        this.gui = gui;
        this.min = min;
        this.lightweightOnly = lightweightOnly;
    }

    @Override
    public void run() {
        // Declared outside the loop so the catch blocks can print the last message read, which is
        // the one that failed when handleMessage threw.
        Message m = null;
        try {
            // There is no other exit from this loop, so the thread ends only through one of the
            // catch blocks below.
            while (true) {
                m = min.read();
                handleMessage(m);
            }
        } catch (IOException e) {
            log(Language.get("CONNECTION_TERMINATED"), Language.get("CONNECTION_TERMINATED_DETAILS"));
            // The flag only chooses between a full stack trace and a one-line summary; both print
            // the last message.
            if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
                System.out.println("(Screen Controller) LAST MESSAGE:" + m);
                e.printStackTrace();
            } else {
                System.out.println("[ScreenController] " + e);
                System.out.println("(Screen Controller) LAST MESSAGE:" + m);
            }
        } catch (Throwable e) {
            // Any other failure, including runtime errors thrown while decoding, also ends the
            // thread after printing.
            System.out.println("(Screen Controller) LAST MESSAGE:" + m);
            e.printStackTrace();
        }
    }

    /**
     * Track distinct packet rows within one packet list for repaint pacing; SCREEN_PACKETS_START
     * resets both, so the first packet always counts as a new row.
     */
    int last_packet_y = -1, packet_line_count = 0;
    /**
     * When set, the end-of-list and row-paced repaints skip gui.setScreenImage; PAINTNOW packets
     * still repaint.
     */
    boolean ignore_captures = false;
    /**
     * Millisecond timestamps; lastScreenFinish starts at -1, so inactiveFor at the very first
     * start equals the current time plus one.
     */
    long inactiveFor = 0, activeFor = 0, lastScreenStart = -1, lastScreenFinish = -1;
    /**
     * True only while a batch message is being piped, holding back the per-row refreshes in the
     * packet branch until the batch ends.
     */
    boolean no_mid_screen_refreshes = false;
    /**
     * Holds SCREEN_FLUSH messages until waitForScreenFlush takes them.
     */
    ObjectBuffer buffer = new ObjectBuffer();
    /**
     * Created lazily when the first chunk is cached; which of the two is used depends on
     * CACHE_EXTERNAL_PROCESS.
     */
    ProcessCache bigCache;
    MemoryCache memCache;

    public void setIgnoreCaptures(boolean b) {
        ignore_captures = b;
    }

    /**
     * Hands back the next buffered SCREEN_FLUSH message, passing timeout through to the buffer, so
     * another thread can wait for the reader thread to see one.
     */
    public Message waitForScreenFlush(long timeout) throws InterruptedException, IOException {
        return (Message) buffer.next(timeout);
    }

    /**
     * The time the last packet list ended, or -1 before any has.
     */
    public long getLastScreenFinish() {
        return lastScreenFinish;
    }

    // Buffers reused across messages to avoid repeated allocations.
    int prevw = -1, prevh = -1;

    /**
     * Reused gzip output buffer; it is reset before each gzip packet, so earlier output is
     * overwritten.
     */
    OpenByteArrayOutputStream dcout = new OpenByteArrayOutputStream();

    /**
     * Alias to the current image's int raster; every drawing branch re-fetches it from img because
     * a size change can replace img.
     */
    int rgbadat[] = new int[0];

    /**
     * Dispatches one message by type. Drawing branches write directly into img's raster and record
     * the changed rectangle; the GUI only learns of changes when getUpdatedRegions is drained at a
     * repaint point.
     */
    public void handleMessage(Message m) throws IOException {
        // Debug switch: messages are still read off the pipe but discarded.
        if (CentralDebugging.SCREEN_NO_PROCESSING_READ_FROM_PIPE_ONLY)
            return;

        int type = m.getType();
        if (type == SCREEN_CLEAR) {
            gui.clearScreenImage();
        } else if (type == SCREEN_CLEAR_CACHED_CHUNKS) {
            // Clearing applies only when chunk caching is on, and only to the configured cache
            // kind; a cache not yet created is skipped.
            if (CentralDebugging.CACHE_ALL_CHUNKS) {
                if (CentralDebugging.CACHE_EXTERNAL_PROCESS) {
                    if (bigCache != null)
                        bigCache.clear();
                } else {
                    if (memCache != null)
                        memCache.clear();
                }
            }
        } else if (type == SCREEN_FLUSH) {
            // Not processed here; queued for waitForScreenFlush.
            buffer.add(m);
        } else if (type == SCREEN_SIZE_PACKET) {
            if (CentralDebugging.MSG_VERBOSE)
                System.out.println("SCREEN_SIZE_PACKET " + m);
            // Fields are read in order with getNextInt: x, y, w, h and the scaling percentage,
            // then a screen count followed by four ints per screen.
            int x = m.getNextInt(), y = m.getNextInt(), w = m.getNextInt(), h = m
                    .getNextInt();
            int scalingPercentage = m.getNextInt();
            
            ScreenDimension[] screens;
            // Any failure reading the per-screen list falls back to a single screen covering x, y,
            // w, h, so a message carrying only the first five ints still works.
            try {
                int screenCount = m.getNextInt();
                System.out.println("[ScreenController] Screen count is " + screenCount);
                screens = new ScreenDimension[screenCount];
                // Screens are numbered from 1, and the same number as text becomes each screen's
                // label; two screens become 1 and 2.
                int screenIndex = 1;
                for (int i = 0; i < screenCount; i++) {
                    int sx = m.getNextInt();
                    int sy = m.getNextInt();
                    int sw = m.getNextInt();
                    int sh = m.getNextInt();
                    System.out.println("[ScreenController] Initialising screen " + i + " (" + sx + "," + sy + "," + sw + "," + sh
                            + ")");
                    screens[i] = new ScreenDimension(sx, sy, sw, sh, screenIndex, "" + screenIndex);
                    screenIndex++;
                }
            } catch (Throwable t) {
                System.out
                        .println("[ScreenController] Warning: default to single screen as dimensions couldn't be extracted from message.");
                t.printStackTrace();
                screens = new ScreenDimension[1];
                screens[0] = new ScreenDimension(x, y, w, h, 1, "1");
            }
            
            // Check if the image needs resizing
            if (w > 0 && h > 0) {
                try {
                    // The first size only records prevw and prevh; every later size message asks
                    // for a resend, even when the size is unchanged.
                    if (lightweightOnly) {
                        if (prevw != -1) { // only resend if not first resize, ie the controller will be waiting on it
                            controller.requestScreenResend();
                        }
                        prevw = w;
                        prevh = h;
                    } else {
                        boolean resetImage = false;
                        // A new image is made on the first size or when width or height differ; an
                        // equal size keeps the existing pixels.
                        if (img == null) {
                            if (w > 0 && h > 0) {
                                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                                resetImage = true;
                            }
                        } else if ((w != -1 && h != -1) && (img.getWidth() != w || img.getHeight() != h)) {
                            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                            resetImage = true;
    
                            // request entire resolution on change
                            System.out.println("Remote screen size changed, requesting entire screen");
                            gui.setScreenImage(img, new Rectangle[] { new Rectangle(0, 0, img.getWidth(), img.getHeight()) });
                            controller.requestScreenResend();
                        }
                        // Fills a freshly made image with black; on a size change this runs after
                        // the GUI and resend calls above, on the same image object.
                        if (resetImage) {
                            Graphics g = img.getGraphics();
                            g.setColor(Color.black);
                            g.fillRect(0, 0, w, h);
                        }
                    }
                    // Stored only when w and h are positive, even though the screen list was
                    // parsed for every size message.
                    this.receivedScreenDimensions = screens;
                    // update the local gui with the coordinates right on-screen where the remote screen really is
                    gui.setScreenSize(x, y, w, h, screens, scalingPercentage);
                    
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (type == SCREEN_LAG_ECHO) {
            // Echo handling is delegated entirely to controller.respondScreenEcho.
            controller.respondScreenEcho(m);
        } else if (type == SCREEN_SET_POINTER_LOC) {
            int pointerx = (Integer) m.get(0);
            int pointery = (Integer) m.get(1);
            gui.setPointerLocation(pointerx, pointery);
        } else if (type == SCREEN_PACKET_AS_PNG) { // PNG screen capture
            // PNG chunks go straight to the GUI at x, y; they never touch img or the
            // updated-region list.
            int x = (Integer) m.get(0), y = (Integer) m.get(1);
            byte[] png = (byte[]) m.get(2);
            gui.setScreenPng(x, y, png);
        } else if (type == SCREEN_PACKETS_EMPTY) {
            // Handle as the start of a packet list followed directly by its end
            m.setType(SCREEN_PACKETS_START);
            // The same message object is retyped and handled twice; the END pass reads any fields
            // it holds as pointer coordinates, and afterwards m keeps the END type.
            handleMessage(m);
            m.setType(SCREEN_PACKETS_END);
            handleMessage(m);
        } else if (type == SCREEN_PACKETS_START) { // get ready for a list of packets
            if (CentralDebugging.MSG_VERBOSE)
                System.out.println("SCREEN_PACKETS_START " + m);

            // inactiveFor is the gap since the previous list ended; activeFor is set when this
            // list ends.
            lastScreenStart = System.currentTimeMillis();
            inactiveFor = lastScreenStart - lastScreenFinish;

            last_packet_y = -1;
            packet_line_count = 0;
            // With continuous_request on, the next screen is requested as soon as this list
            // starts, so the request overlaps the current transfer.
            if (controller.continuous_request) {
                if (CentralDebugging.MSG_VERBOSE)
                    System.out.println("REQUESTING SCREEN_INTERNAL");
                controller.requestScreen();
            }
        } else if (type == SCREEN_PACKETS_END) { // render the entire thing
            // also set the pointer location from the end of the packets
            if (CentralDebugging.MSG_VERBOSE)
                System.out.println("SCREEN_PACKETS_END " + m);

            int pointerx = -1, pointery = -1;
            // The pointer is optional. In minimal encoding both coordinates share one int with one
            // added to each, so a stored 0 means -1; e.g. 0x00110006 gives pointer 16, 5.
            if (m.length() > 0) {
                if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
                    int tmp = (Integer) m.get(0);
                    pointerx = ((tmp >>> 16) & 0xffff) - 1;
                    pointery = (tmp & 0xffff) - 1;
                } else {
                    pointerx = (Integer) m.get(0);
                    pointery = (Integer) m.get(1);
                }
            }
            // Only a pair where both coordinates are -1 is treated as no pointer.
            if (pointerx != -1 || pointery != -1)
                gui.setPointerLocation(pointerx, pointery);

            // Unless ignore_captures is set, this is the one guaranteed repaint per packet list;
            // it drains every region written since the last drain.
            if (!ignore_captures)
                gui.setScreenImage(img, getUpdatedRegions());

            // activeFor is measured against the lastScreenStart set by the latest START.
            lastScreenFinish = System.currentTimeMillis();
            activeFor = lastScreenFinish - lastScreenStart;

            // finish measuring max values
            CentralDebugging.counterFinishIfMax("Screen data total decompression (Max ms)");
            // These close the per-list maximum counters that the packet branch below feeds.
            CentralDebugging.counterFinishIfMax("Screen data recreation (Max ms)");
            CentralDebugging.counterFinishIfMax("Screen data set GUI image (Max ms)");
            CentralDebugging.counterFinishIfMax("Screen data total getRGB (Max ms)");
            CentralDebugging.counterFinishIfMax("Screen data total pixel processing (Max ms)");
            CentralDebugging.counterFinishIfMax("Screen data total setRGB (Max ms)");
        } else if (type == SCREEN_PACKET_BATCH) {
            if (CentralDebugging.MSG_VERBOSE_ALL)
                System.out.println("SCREEN_PACKET_BATCH " + m);

            // suppress GUI refreshes in the middle of the batch
            no_mid_screen_refreshes = true;
            // Times the whole batch, including everything pipeBatchMessage does with this
            // controller.
            long T = System.currentTimeMillis();
            ClientScreenDataBatch.pipeBatchMessage(m, this);
            T = System.currentTimeMillis() - T;
            CentralDebugging.counterAdd("Screen message batch processing (Max ms)", T);
            CentralDebugging.counterFinishIfMax("Screen message batch processing (Max ms)");
            
            VideoRecorder.getInstance().addEndBatchMessage();
            // Reset after the batch so later single packets refresh by row again.
            no_mid_screen_refreshes = false;
        } else if (type == SCREEN_TRANSLATE_AREA && !lightweightOnly) {
            if (CentralDebugging.MSG_VERBOSE_ALL)
                System.out.println("SCREEN_PACKET " + m);
            if (img == null)
                return;

            int xDelta = (Integer) m.get(0);
            int yDelta = (Integer) m.get(1);
            
            if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenController] Asked to translate " + (m.length()-2) + " items >>" + xDelta + "vv" + yDelta);
            
            // The view wraps the whole image, with row stride imgWidth and no offset, so translate
            // coordinates are absolute.
            this.rgbadat = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            LogicalArray screenLa = new NonNativeLogicalArray(imgWidth, imgHeight, this.rgbadat, imgWidth, 0, 0);
            Rectangle updatedRect = null;
            
            // Steps three fields at a time from index 2; a message with fewer than five fields
            // moves nothing and leaves updatedRect null.
            for (int i = 2; i < m.length(); i+=3) {
                int gx = (Integer) m.get(i), gy = (Integer) m.get(i+1), gwidth = (Integer) m.get(i+2);
                
                if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenController] Translate " + gx + "," +
                        gy + "," + gwidth + " -> " + xDelta + "," + yDelta + " -> " + (gx+xDelta) + "," + (gy+yDelta));
                
                // updatedRect grows into the bounding box of all destination rows, used only for
                // the debug outline and the recorder; e.g. rows (10,20,30) and (15,21,5) with
                // deltas 0,0 give x 10, y 20, width 30, height 2.
                if (i == 2) {
                    updatedRect = new Rectangle();
                    updatedRect.x = xDelta + gx;
                    updatedRect.y = yDelta + gy;
                    updatedRect.width = gwidth;
                    updatedRect.height = 1;
                } else {
                    updatedRect = updatedRect.union(new Rectangle(xDelta + gx, yDelta + gy, gwidth, 1));
                }
                
                try {
                    // Debug marking: every third pixel of the source row turns green before the
                    // move.
                    if (CentralDebugging.VISUALLY_SHOW_TRANSLATIONS) {
                        for (int xx = gx; xx < gx+gwidth; xx+=3) {
                            screenLa.setXY(xx, gy, 0xff00ff00);
                        }
                    }

                    // Each row is moved separately and recorded as its own updated rectangle, so
                    // the repaint regions match the destination rows exactly.
                    LogicalArrayUtil.translate(screenLa, gx, gy, gwidth, 1, xDelta + gx, yDelta + gy);
                    addUpdatedRegion(new Rectangle(xDelta + gx, yDelta + gy, gwidth, 1));
                } catch (ArrayIndexOutOfBoundsException xxx) {
                    if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.err.println("[ScreenController] ERROR from translate " +
                            gx + "," + gy + " " + (gwidth+"w") + " >>" + xDelta + "vv" + yDelta);
                    // A row that falls outside the image is reported and skipped while the
                    // remaining rows are still moved; its destination is still inside updatedRect
                    // because the union happens before the move.
                    xxx.printStackTrace();
                }
            }
            
            if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenController] Translation bounding rectangle is " + updatedRect);
            // The bottom and right outline edges are drawn at y+height and x+width, one pixel
            // beyond the box.
            if (CentralDebugging.VISUALLY_SHOW_TRANSLATIONS && updatedRect != null) {
                // paint the outline of the updated rect for testing
                for (int xx = updatedRect.x; xx < updatedRect.x + updatedRect.width; xx++) {
                    screenLa.setXY(xx, updatedRect.y, 0xffff0000);
                }
                for (int xx = updatedRect.x; xx < updatedRect.x + updatedRect.width; xx++) {
                    screenLa.setXY(xx, updatedRect.y + updatedRect.height, 0xffff0000);
                }
                for (int yy = updatedRect.y; yy < updatedRect.y + updatedRect.height; yy++) {
                    screenLa.setXY(updatedRect.x, yy, 0xffff0000);
                }
                for (int yy = updatedRect.y; yy < updatedRect.y + updatedRect.height; yy++) {
                    screenLa.setXY(updatedRect.x + updatedRect.width, yy, 0xffff0000);
                }
            }
            
            
            // pass the translated area to the recorder, broken up into fixed size chunks
            if (VideoRecorder.getInstance() != null && updatedRect != null) {

                // The recorder gets whole 64-pixel tiles, aligned to multiples of 64, that cover
                // the box. E.g. x 70 and width 100 give xStart 64 and (170-64)/64 = 1 tile, bumped
                // to 2 because 64+64 is less than 170, covering 64 to 192.
                if (!VideoRecorder.getInstance().isPaused()) {
                    int chunkSize = 64;

                    int xStart = chunkSize * (updatedRect.x / chunkSize);
                    int yStart = chunkSize * (updatedRect.y / chunkSize);
                    int chunksAcross = (updatedRect.x + updatedRect.width - xStart) / chunkSize;
                    int chunksDown = (updatedRect.y + updatedRect.height - yStart) / chunkSize;
                    if (xStart + chunkSize * chunksAcross < updatedRect.x + updatedRect.width)
                        chunksAcross++;
                    if (yStart + chunkSize * chunksDown < updatedRect.y + updatedRect.height)
                        chunksDown++;

                    for (int yChunk = 0; yChunk < chunksDown; yChunk++) {
                        for (int xChunk = 0; xChunk < chunksAcross; xChunk++) {
                            int x = xStart + chunkSize * xChunk;
                            int y = yStart + chunkSize * yChunk;
                            int w = chunkSize;
                            int h = chunkSize;

                            // Tiles on the right or bottom edge shrink to fit; a tile starting at
                            // or past the edge gets zero or negative size and is skipped.
                            if (x + w > imgWidth)
                                w = imgWidth - x;
                            if (y + h > imgHeight)
                                h = imgHeight - y;

                            if (w > 0 && h > 0) {
                                // The message holds x, y, w, h followed by h runs of w pixels,
                                // copied row by row from the raster after the move.
                                Message videoMessage = new Message(8);
                                videoMessage.append(x);
                                videoMessage.append(y);
                                videoMessage.append(w);
                                videoMessage.append(h);

                                for (int yOffset = 0; yOffset < h; yOffset++) {
                                    videoMessage.append(this.rgbadat, (y+yOffset)*imgWidth+x, w);
                                }

                                VideoRecorder.getInstance().addScreenMessageToQueue(x, y, w, h, videoMessage);
                            }
                        }
                    }
                }
            }
            
        } else if (type == SCREEN_LOAD_CHUNK_FROM_CACHE && !lightweightOnly) {
            if (CentralDebugging.MSG_VERBOSE_ALL)
                System.out.println("SCREEN_PACKET " + m);
            // Cache reload carries x, y, w, h and the chunk hash; the cached pixels are written
            // into that window of img.
            if (img == null)
                return;

            int x = (Integer) m.get(0), y = (Integer) m.get(1), w = (Integer) m.get(2), h = (Integer) m.get(3);
            Long hash = (Long) m.get(4);

            this.rgbadat = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            int imgWidth = img.getWidth();

            // The window view offsets into the full raster by x, y with row stride imgWidth, so
            // the cache fills only that rectangle.
            LogicalArray screenLa = new NonNativeLogicalArray(w, h, this.rgbadat, imgWidth, x, y);

            // Flags a window reaching past the raster's end; e.g. a 100x50 image (5000 ints) with
            // x 10, y 40, h 20 gives 100*60+10 = 6010. Failures on flagged windows are logged as
            // expected after a resolution change, others print a stack trace.
            boolean problemExpected = (imgWidth * (y + h) + x) > this.rgbadat.length;
            try {
                if (CentralDebugging.CACHE_EXTERNAL_PROCESS) {
                    bigCache.readFromCache(hash, screenLa);
                } else {
                    // The in-memory path keeps the stored bytes, which are both decoded into the
                    // window and forwarded to the recorder; the external-process path does not
                    // notify the recorder.
                    byte[] dat = (byte[]) memCache.getFromCache(hash);
                    ProcessCache.loadLogicalArray(dat, screenLa);

                    //Tell the recorder that the screen has changed
                    if (VideoRecorder.getInstance() != null) {
                        VideoRecorder.getInstance().addCachedDataToQueue(dat, x, y, w, h);
                    }
                }
                // Marked updated only when the load did not throw.
                addUpdatedRegion(new Rectangle(x, y, w, h));
            } catch (NullPointerException xx) {
                if (problemExpected) {
                    System.out
                            .println("NP issue in ScreenController Load Chunk, ignoring since screen res change expected");
                } else {
                    System.err
                            .println("Unexpected NP issue in ScreenController Load Chunk, ignoring since screen res change expected");
                    xx.printStackTrace();
                }
            } catch (ArrayIndexOutOfBoundsException xx) {
                if (problemExpected) {
                    System.out
                            .println("Bounds issue in ScreenController Load Chunk, ignoring since screen res change expected");
                } else {
                    System.err
                            .println("Unexpected bounds issue in ScreenController Load Chunk, ignoring since screen res change expected");
                    xx.printStackTrace();
                }
            } catch (Exception xx) {
                xx.printStackTrace();
            }
        } else if ((type == SCREEN_PACKET || type == SCREEN_PACKET_PAINTNOW) && !lightweightOnly) {
            if (CentralDebugging.MSG_VERBOSE_ALL)
                System.out.println("SCREEN_PACKET " + m);
            // Pixel packet: decoded into img, then painted at once for PAINTNOW or according to
            // the row pacing at the end.
            if (img == null)
                return;

            Long hash = null;
            // With caching on, the chunk hash is taken with pop before the fixed-index fields are
            // read, and the decoded chunk is stored under it after drawing.
            if (CentralDebugging.CACHE_ALL_CHUNKS) {
                hash = (Long) m.pop();
                if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
                    System.out.println("[ScreenController] received screen chunk ID " + hash);
            }

            int x, y, w, h;
            int enc, fil;
            boolean blackIsEmpty = false;
            int comp;
            byte[] packet_dat;
            int packet_len;
            int pointerx = -1, pointery = -1;

            // Minimal encoding packs two 16-bit values per int; e.g. 0x00400080 yields x 64 and y
            // 128.
            if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
                int tmp = (Integer) m.get(0);
                x = (tmp >>> 16) & 0xffff;
                y = tmp & 0xffff;

                tmp = (Integer) m.get(1);
                w = (tmp >>> 16) & 0xffff;
                h = tmp & 0xffff;

                // The third int packs the flags; e.g. 153 gives enc 153>>>6 = 2, fil 50 +
                // ((153&63)>>>4) = 51, blackIsEmpty from bit 3 = true and comp 100 + (153&7) =
                // 101.
                tmp = (Integer) m.get(2);
                enc = tmp >>> 6; // bits above the lowest 6
                fil = 50 + (((tmp & 63) >>> 4)); // bits 4-5
                blackIsEmpty = ((tmp & 15) >> 3) != 0; // bit 3
                comp = 100 + (tmp & 7); // bits 0-2

                packet_dat = (byte[]) m.get(3);
                packet_len = packet_dat.length;

                // An optional fifth field carries the pointer, with the same plus-one packing as
                // the end message.
                if (m.length() > 4) {
                    tmp = (Integer) m.get(4);
                    pointerx = ((tmp >>> 16) & 0xffff) - 1;
                    pointery = (tmp & 0xffff) - 1;
                }
            } else {
                // The verbose layout has nine plain fields at fixed indices, with the pointer
                // optionally at 9 and 10.
                x = (Integer) m.get(0);
                y = (Integer) m.get(1);
                w = (Integer) m.get(2);
                h = (Integer) m.get(3);
                enc = (Integer) m.get(4);
                fil = ((Integer) m.get(5)).intValue();
                blackIsEmpty = ((Boolean) m.get(6)).booleanValue();
                comp = (Integer) m.get(7);

                packet_dat = (byte[]) m.get(8);
                packet_len = packet_dat.length;

                if (m.length() > 9) {
                    pointerx = (Integer) m.get(9);
                    pointery = (Integer) m.get(10);
                }
            }

            // The recorder receives the message as it arrived, before decompression.
            if (VideoRecorder.getInstance() != null) {
                VideoRecorder.getInstance().addScreenMessage(x, y, w, h, m);
            }
            
            if (pointerx != -1 || pointery != -1)
                gui.setPointerLocation(pointerx, pointery);

            // comp 100 means uncompressed; any value not handled below ends this packet without
            // drawing, caching or recording a region.
            if (comp != 100) {
                if (comp == 101) { // gzip
                    // Inflates into the reused dcout in 10 KB reads; the loop stops when read
                    // returns -1, and zero-length reads are simply repeated.
                    long T = System.currentTimeMillis();
                    dcout.reset();
                    ByteArrayInputStream bin = new ByteArrayInputStream(packet_dat);
                    GZIPInputStream gzin = new GZIPInputStream(bin);
                    byte[] buf = new byte[10240];
                    int n = 0;
                    while (!(n == -1))
                        if ((n = gzin.read(buf, 0, 10240)) > 0)
                            dcout.write(buf, 0, n);

                    packet_dat = dcout.getByteArray();
                    packet_len = dcout.size();
                    T = System.currentTimeMillis() - T;
                    CentralDebugging.counterAdd("Screen data total decompression (Max ms)", T);
                } else if (comp == 104) { // AemRle
                    packet_dat = rle.decompress(packet_dat);
                } else if (comp == 102) { // DEFLATE
                    packet_dat = DEFLATEer.s_decompress(packet_dat);
                } else {
                    return;
                }
            }

            // run length and pixel setter
            this.rgbadat = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            int imgWidth = img.getWidth();

            // View of the w by h window at x, y inside the full raster; the decoders below address
            // it with local dx, dy starting at 0.
            LogicalArray screenLa = new NonNativeLogicalArray(w, h, this.rgbadat, imgWidth, x, y);

            // Same end-of-raster check as in the cache-load branch.
            boolean problemExpected = (imgWidth * (y + h) + x) > this.rgbadat.length;
            try {
                long T_decoding = System.currentTimeMillis();

                // use rle depending on the encoding mode
                if (CentralDebugging.SCR_USE_COLOUR_RLE && enc != 5) {
                    // Colour-RLE data starts with a signed count byte that picks the layout: 0 is
                    // raw 3-byte pixels, 1 one colour for the whole window, 2 to 16 a packed index
                    // stream, 17 to 127 a palette with run lengths; a count byte of 128 or more
                    // reads as negative and draws nothing.
                    int pN = 0;
                    int colourCount = packet_dat[pN++];

                    if (colourCount == 0) {
                        // flat pixels
                        for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                            for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                // Each pixel is 0xff followed by three bytes, the first landing in
                                // bits 16 to 23; the black test compares against opaque black
                                // 0xff000000.
                                int tmp = 0xff;
                                tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                                // With blackIsEmpty, black pixels are skipped, leaving what img
                                // already held; they still consume their three bytes.
                                if (blackIsEmpty && (tmp == 0xff000000))
                                    continue;
                                screenLa.setXY(dx, dy, tmp);
                            }
                        }
                    } else if (colourCount == 1) {
                        // single colour
                        int tmp = 0xff;
                        tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                        tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                        tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                        // The whole window is skipped when the single colour is black and
                        // blackIsEmpty is set.
                        if (!(blackIsEmpty && (tmp == 0xff000000))) {
                            for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                                for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                    screenLa.setXY(dx, dy, tmp);
                                }
                            }
                        }
                    } else if (colourCount > 0 && colourCount <= 16) {
                        // indexed encoding
                        for (int i = 0; i < colourCount; i++) {
                            // Palette entries follow the count, three bytes each, stored into
                            // decodeColors from index 0.
                            int tmp = 0xff;
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                            decodeColors[i] = tmp;
                        }

                        int bitsPerPixel;
                        int pixelsPerByte;
                        // 2 colours need 1 bit, 3 or 4 need 2 bits and 5 to 16 need 4 bits, so
                        // pixels pack 8, 4 or 2 per byte.
                        switch (colourCount) {
                        case 2:
                            bitsPerPixel = 1;
                            pixelsPerByte = 8;
                            break;
                        case 3:
                        case 4:
                            bitsPerPixel = 2;
                            pixelsPerByte = 4;
                            break;
                        default:
                            bitsPerPixel = 4;
                            pixelsPerByte = 2;
                            break;
                        }
                        int mask = (1 << bitsPerPixel) - 1;

                        // Exactly width times height indices are read; the last byte may be partly
                        // unused.
                        int totalColours = screenLa.getWidth() * screenLa.getHeight();
                        int width = screenLa.getWidth();
                        int dx = 0, dy = 0;
                        while (totalColours > 0) {
                            // Indices come from the high bits first; the byte is signed, but mask
                            // drops any sign-extended bits. E.g. 2 bits per pixel and byte 0x18
                            // give indices 0, 1, 2, 0.
                            int b = packet_dat[pN++];

                            for (int i = 0; i < pixelsPerByte && totalColours > 0; i++, totalColours--) {
                                int idx = (b >> (bitsPerPixel * (pixelsPerByte - 1 - i)));
                                idx = idx & mask;
                                if (!(blackIsEmpty && decodeColors[idx] == 0xff000000))
                                    screenLa.setXY(dx, dy, decodeColors[idx]);
                                // Advances left to right and wraps to the next row; e.g. with
                                // width 4, dx 3 becomes dx 0 on the next dy.
                                dx++;
                                dy += dx / width;
                                dx %= width;
                            }
                        }
                    } else if (colourCount > 0 && colourCount < 128) {
                        // A palette of up to 127 entries, then one byte per run: a clear high bit
                        // gives the index directly for a single pixel, while a set high bit gives
                        // the index in the low seven bits followed by run-length bytes.
                        for (int i = 0; i < colourCount; i++) {
                            int tmp = 0xff;
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                            tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                            decodeColors[i] = tmp;
                        }

                        int rgb = 0;
                        int run = 0;
                        int width = screenLa.getWidth();
                        int dx = 0, dy = 0;
                        int totalColours = screenLa.getWidth() * screenLa.getHeight();
                        int tot = 0;
                        while (totalColours > 0) {
                            // A set high bit makes the byte negative, so adding 128 leaves just
                            // the low seven bits as the index.
                            int idx = packet_dat[pN++];
                            if ((idx & 0x80) == 0x80) {
                                idx += 128;
                                run = 0;
                                int b;
                                // Run bytes are summed for as long as each equals 255; e.g. 0x83,
                                // 0xff, 0x02 gives index 3 and run 257, so 258 pixels in all.
                                do {
                                    b = packet_dat[pN++];
                                    if (b < 0)
                                        b += 256;
                                    run += b;
                                } while (b == 0xff);
                            }
                            rgb = decodeColors[idx];
                            if (!(blackIsEmpty && (rgb == 0xff000000))) {
                                screenLa.setXY(dx, dy, rgb);
                            }
                            totalColours--;
                            dx++;
                            dy += (dx / width);
                            dx %= width;
                            // The extra run pixels stop early once the window is full, so an
                            // overlong run cannot write past it.
                            for (int i = 0; i < run && totalColours > 0; i++) {
                                if (!(blackIsEmpty && (rgb == 0xff000000))) {
                                    screenLa.setXY(dx, dy, rgb);
                                }
                                totalColours--;
                                dx++;
                                dy += (dx / width);
                                dx %= width;
                            }
                            run = 0;
                        }
                    }
                }

                // no rle
                else {
                    // Raw formats, also used for enc 5 regardless of the colour-RLE flag: enc 5
                    // has one byte per pixel copied into all three channels, giving a grey level,
                    // while other enc values have three bytes per pixel.
                    if (blackIsEmpty) {
                        int pN = 0;
                        if (enc != 5) {
                            for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                                for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                    int tmp = 0xff;
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                                    if (tmp == 0xff000000)
                                        continue;
                                    screenLa.setXY(dx, dy, tmp);
                                }
                            }
                        } else {
                            for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                                for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                    // With blackIsEmpty under enc 5, a zero byte means skip, and
                                    // pN still advances by one for every pixel.
                                    if (packet_dat[pN] != 0) {
                                        // if pixel is drawn at all
                                        int tmp = 0xff;
                                        tmp = (tmp << 8) | (packet_dat[pN] & 0xff);
                                        tmp = (tmp << 8) | (packet_dat[pN] & 0xff);
                                        tmp = (tmp << 8) | (packet_dat[pN] & 0xff);

                                        screenLa.setXY(dx, dy, tmp);
                                    }
                                    pN++;
                                }
                            }
                        }
                    } else {
                        int pN = 0;

                        if (enc != 5) {
                            for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                                for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                    int tmp = 0xff;
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN++] & 0xff);

                                    screenLa.setXY(dx, dy, tmp);
                                }
                            }
                        } else {
                            for (int dy = 0; dy < screenLa.getHeight(); dy++) {
                                for (int dx = 0; dx < screenLa.getWidth(); dx++) {
                                    int tmp = 0xff;
                                    tmp = (tmp << 8) | (packet_dat[pN] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN] & 0xff);
                                    tmp = (tmp << 8) | (packet_dat[pN] & 0xff);

                                    screenLa.setXY(dx, dy, tmp);
                                    pN++;
                                }
                            }
                        }
                    }
                }

                // Recorded whether or not any pixel changed, so an all-black chunk with
                // blackIsEmpty still repaints its area.
                addUpdatedRegion(new Rectangle(x, y, w, h));
                CentralDebugging
                        .counterAdd("Screen data recreation (Max ms)", System.currentTimeMillis() - T_decoding);

                // The decoded window is stored under the popped hash, so a later cache-load
                // message with that hash can redraw it without pixel data.
                if (CentralDebugging.CACHE_ALL_CHUNKS) {
                    if (CentralDebugging.CACHE_EXTERNAL_PROCESS) {
                        // Gets the external cache process
                        if (bigCache == null) {
                            try {
                                bigCache = ProcessCache.forkProcessCacheTechnicianSide();
                            } catch (ArrayIndexOutOfBoundsException xx) {
                                // Bounds errors are rethrown to the outer catch, which handles
                                // them like decoding overruns.
                                throw xx;
                            } catch (Exception xx) {
                                xx.printStackTrace();
                            }
                        }

                        if (bigCache != null)
                            bigCache.addToCache(hash.longValue(), screenLa);
                    } else {
                        // The in-memory cache is also created on first use; chunks go in as the
                        // array from storeLogicalArray together with their stored size.
                        if (memCache == null) {
                            try {
                                memCache = ProcessCache.getEquivalentCacheCustomerSide();
                            } catch (ArrayIndexOutOfBoundsException xx) {
                                throw xx;
                            } catch (Exception xx) {
                                xx.printStackTrace();
                            }
                        }
                        try {
                            memCache.addToCache(hash, ProcessCache.storeLogicalArray(screenLa),
                                    ProcessCache.getStoredChunkSize(screenLa));
                        } catch (ArrayIndexOutOfBoundsException xx) {
                            throw xx;
                        } catch (Exception xx) {
                            xx.printStackTrace();
                        }

                    }
                }
            } catch (ArrayIndexOutOfBoundsException xx) {
                // A decode overrun ends drawing of this packet, but the repaint pacing below still
                // runs.
                if (problemExpected) {
                    System.out
                            .println("Bounds issue in ScreenController Read Chunk, ignoring since screen res change expected");
                } else {
                    System.err
                            .println("Unexpected bounds issue in ScreenController Read Chunk, ignoring since screen res change expected");
                    xx.printStackTrace();
                }
            }

            long T_setImage = System.currentTimeMillis();

            // PAINTNOW repaints at once, even when ignore_captures is set.
            if (type == SCREEN_PACKET_PAINTNOW) {
                gui.setScreenImage(img, getUpdatedRegions());
            } else {
                // Otherwise, outside batches, the GUI is refreshed on every third change of packet
                // row; e.g. packets at y 0, 0, 64, 128 refresh on the one at 128.
                if ((!no_mid_screen_refreshes) && (last_packet_y != y)) {
                    packet_line_count++;
                    last_packet_y = y;

                    if (packet_line_count >= 3) {
                        packet_line_count = 0;
                        if (!ignore_captures)
                            gui.setScreenImage(img, getUpdatedRegions());
                    }
                }
            }

            // Counts only the repaint step, into the per-list maximum closed when the packet list
            // ends.
            CentralDebugging.counterAdd("Screen data set GUI image (Max ms)", System.currentTimeMillis() - T_setImage);
        }
    }

    /**
     * Returns the array last stored by a size message itself, or null before one arrives.
     */
    public ScreenDimension[] getScreenDimensions() {
        return this.receivedScreenDimensions;
    }
}
