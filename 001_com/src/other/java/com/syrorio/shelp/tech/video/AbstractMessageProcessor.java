package com.syrorio.shelp.tech.video;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.video.VideoMetadata;
import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.LogicalArrayUtil;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.mouse.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.dataservice.local.datalist.split.SplitByteArrayList;

public abstract class AbstractMessageProcessor extends Thread {
    
    //////////////////////////////////////////////////////////
    /// MESSAGING PROCESSOR
    //////////////////////////////////////////////////////////

    //First and last event times, and the time playback started.
    private long timeOfFirstEvent, timeOfLastEvent, startPlayingTime;
    
    private final VideoMetadata metadata;
    
    private SplitByteArrayList messageList;
    
    private volatile boolean die = false;
    
    //The current message index we are on.
    private long currentMessageIndex;
    
    //Pause the playback
    private volatile boolean pause = false;
    
    //Lock waited on while playback is paused.
    private final Object PLAY_LOCK = new Object();
    
    //The offscreen buffer image.
    private BufferedImage image;
    
    private int[] decodeColors = new int[128];

    private boolean skipNextSleep;
    
    private long lastMessageProcessTime = 0, lastMessageTime = 0;

    private long subsequentSleepSkip = 0;
    
    public AbstractMessageProcessor(SplitByteArrayList messageList, VideoMetadata metadata) {
        super("AbstractMessageProcessor");
        this.messageList = messageList;
        this.metadata = metadata;
        timeOfFirstEvent = messageList.getFirstTime();
        timeOfLastEvent = messageList.getLastTime();
    }
    
    public abstract void processUpdatedScreen(Rectangle coveredRegion, long chronologicalTime);

    public abstract void processCursorImage(CursorInfo currentCursor);

    public abstract void processEndFrame(boolean realTimeMode, long chronologicalTime);

    public abstract void processCursorLocation(boolean realTimeMode, int cursorX, int cursorY);

    public abstract void processRequestRectangle(Rectangle requestRect);

    public abstract void processScreenSize(int screenWidth, int screenHeight);

    public abstract void processEventTime(long start, long current);
    
    protected abstract boolean isRealTime();
    
    //The current combined message that has no closing.  Set to null to stop combining.
    private Message currentCombinedMessage = null;
    
    /**
     * Processes the message at the given index in the list.
     * @param currentMessageIndex
     * @return boolean to say whether the message was part of a combined message, therefore the very next is also.
     */
    protected boolean processMessageAtIndex(long currentMessageIndex, boolean realTimeMode) {
        long timeOfNextEvent = messageList.getTime(currentMessageIndex);
        long currentTime = System.currentTimeMillis();
        
        //setup start event time.
        if (startPlayingTime == 0) {
            startPlayingTime = currentTime - (timeOfNextEvent - timeOfFirstEvent) - subsequentSleepSkip;
        }
        
        long targetDuration = timeOfNextEvent - timeOfFirstEvent;
        long actualDuration = currentTime - startPlayingTime;
        
        long difference = targetDuration - actualDuration;
        
        if (subsequentSleepSkip > 0)
            subsequentSleepSkip = 0;
        
        if (!realTimeMode && !skipNextSleep && lastMessageProcessTime != 0 && difference > 0) {
            
            long waitTime = currentTime + difference;
            
            //Conditional wait for time until the next event should be 'executed'.
            while (waitTime > System.currentTimeMillis()) {
                
                if (pause) blockForPause();
                
                long timeUntilNextEvent = waitTime - System.currentTimeMillis();
                if (timeUntilNextEvent < 0)
                    timeUntilNextEvent = 0;
                processEventTime(timeOfFirstEvent, timeOfNextEvent - timeUntilNextEvent);

                try {
                    long diff = Math.min(500, waitTime - System.currentTimeMillis());
                    
                    //Don't the sleep if there is only a tiny bit of time left.
                    if (diff > 10)
                        Thread.sleep(diff);
                    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
        }
        skipNextSleep = false;
        
        if (pause && !realTimeMode) {
            blockForPause();
            return !die && processMessageAtIndex(currentMessageIndex, realTimeMode);
        }
        
        lastMessageProcessTime = System.currentTimeMillis();
        lastMessageTime = timeOfNextEvent;
        
        byte[] messageBytes = this.messageList.getBytes(currentMessageIndex);
        
        //If message bytes is null at an index when that index should exist, the message list must be corrupted.
        if (messageBytes == null)
            return false;
        
        Message m = MessageUtils.bytesToMessage(messageBytes);

        boolean isCachedChunk = m.getType() == 1;
        
        //message handler
        switch(m.getType()) {

            case 0:
                return false;

            case 2:
                processEndFrame(realTimeMode, timeOfNextEvent - timeOfFirstEvent);
                return false;

            case 3:
                CursorInfo currentCursor = CursorInfo.fromMessage(m);
                processCursorImage(currentCursor);
                return false;

            case 4:
                int cursorX = m.getNextInt();
                int cursorY = m.getNextInt();
                processCursorLocation(realTimeMode, cursorX, cursorY);
                processEndFrame(realTimeMode, timeOfNextEvent - timeOfFirstEvent);
                return false;

            case 5:
                Rectangle requestRect = new Rectangle(m.getNextInt(), m.getNextInt(), m.getNextInt(), m.getNextInt());
                processRequestRectangle(requestRect);
                return false;

            case 6:
                int width = m.getNextInt();
                int height = m.getNextInt();
                processScreenSize(width, height);
                return false;

            case 7:
                processTranslation(m);
                return false;

            case 8:

                Rectangle changedRectangle = processReformedTranslation(m);

                if (changedRectangle != null)
                    processUpdatedScreen(changedRectangle, timeOfNextEvent - timeOfFirstEvent);
                return false;

            case 9:
                //this is just an index, so nothing to do here.
                return false;

            case 10:
                boolean isRecording = m.getNextBoolean();

                if (!isRecording) {
                    skipNextSleep = true;
                }

                return false;
                
            case 11:
                int rectwidth = m.getNextInt();
                int rectheight = m.getNextInt();
                processClearScreen(rectwidth, rectheight);
                return false;
                
            case 12:
                
                int type = m.getNextInt();
                int partNumber = m.getNextInt();
                int totalParts = m.getNextInt();
                m.resetIndex();
                
                if (partNumber == 0) {
                    currentCombinedMessage = VideoRecorder.initialiseMessageCombine(m);
                    return true;
                } else {
                    if (currentCombinedMessage != null) {
                        VideoRecorder.updateMessageCombine(currentCombinedMessage, m);
                        if (partNumber < totalParts - 1) {
                            return true;
                        } else {
                            m = currentCombinedMessage;
                            currentCombinedMessage = null;

                            if (type == 1) {
                                isCachedChunk = true;
                            }
                            break;
                        }
                    } else {
                        return false;
                    }
                }
        }
        
        
        //Ensure the drawing buffer is not null.
        if (image == null)
            return false;

        int tmp;
        
        //'Untranslate' compressed message.
        boolean blackIsEmpty = false;
        tmp = m.getAsInt(0);
        int x = 0xffff & (tmp >>> 16); tmp = m.getAsInt(0);
        int y = 0xffff & tmp; tmp = m.getAsInt(1);
        int w = 0xffff & (tmp >>> 16); tmp = m.getAsInt(1);
        int h = 0xffff & tmp; tmp = m.getAsInt(2);
        int enc = tmp>>>6;
        int fil = (0x3F & tmp)>>>4; fil += 50; blackIsEmpty = ((tmp & 0x0F) >> 3) != 0; int comp = 0x07 & tmp; comp += 100;
        byte[] packet_dat = (byte[]) m.get(3);
        int packet_len = packet_dat.length;
        
        int pointerx = -1;
        int pointery = -1;
        
        if (m.length() > 4) {
            tmp = m.getAsInt(4);
            pointerx = (0xffff & (tmp >>> 16))-1; tmp = m.getAsInt(4);
            pointery = (0xffff & tmp)-1;
        }
            
        
        int pN = 0;
        if (packet_dat.length == 0)
            return false;
        
        //If colourCount is 0, colour RLE isn't used.
        int colourCount = 0;
        
        //If we are not using a cached image, check the first byte.
        if (!isCachedChunk) {
            //If the metadata specifies it should expect RLE ...
            if (metadata.useColorRLE()) {
                colourCount = packet_dat[pN++];
                if ((w * h * 3) == packet_len) {//...but if the data matches an uncompressed bit, then don't!
                    colourCount = 0;
                    pN--;
                }
            }
        //Otherwise it is a cached chunk, so ignore trying to read RLE and instead read ID.
        } else {
            pN += 4;

            if (CentralDebugging.VISUALLY_SHOW_CACHING) {
                for (int i = 2; i < packet_dat.length; i+=4)
                    packet_dat[i] = (byte) 255;
            }
        }
        
        if (enc != 5) {
            int pt;
            
            //If the message specifys a bit without colour compression ...
            if (colourCount == 0) {
                for (int hh = y; hh < Math.min(y + h, image.getHeight()); hh++) {//...then do the loops to decode it
                    for (int ww = x; ww < Math.min(x + w, image.getWidth()); ww++) {
                        tmp = 0xFF; tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                        tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                        tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                        if (!blackIsEmpty || tmp != 0xFF000000)
                            setPixel(ww, hh, tmp);
                    }
                }
            } else if (colourCount == 1) {//...else if it's monocolour ...
                tmp = 0xFF; tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);//use same loop thing as before to get actual colour data
                tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                if (!blackIsEmpty || tmp != 0xFF000000) {
                    for (int hh = y; hh < Math.min(y + h, image.getHeight()); hh++)
                        for (int ww = x; ww < Math.min(x + w, image.getWidth()); ww++)
                            setPixel(ww, hh, tmp);
                }
            } else if (colourCount > 0 && colourCount <= 16) {//...else if it's a small palette of colours ...
                for (int i = 0; i < colourCount; i++) {//...use the array and get the colours for it
                    tmp = 0xFF; tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    decodeColors[i] = tmp;
                }
                int bits, iterations;
                switch (colourCount) {
                    case 2: bits = 1; iterations = 8; break;
                    case 3: case 4: bits = 2; iterations = 4; break;
                    default: bits = 4; iterations = 2; break;
                }
                int mask = (1 << bits) - 1;
                int totalColours = w*h;
                int width = w;
                int dx = 0, dy = 0;
                while (totalColours > 0) {
                    //get next byte
                    int b = packet_dat[pN++];
                    pt = 0;
                    while (pt < iterations && totalColours > 0) {
                        int idx = b >> (bits * ((iterations - 1) - pt));
                        idx &= mask;
                        if (!blackIsEmpty || decodeColors[idx] != 0xFF000000)
                            setPixel(x + dx, y + dy, decodeColors[idx]);
                        totalColours--;
                        dx++;
                        dy += dx / width;
                        dx %= width;
                        pt++;
                    }
                }
            } else if (colourCount > 0 && colourCount < 128) {//...else-if it's multicolour, use RLE for it ...
                for (int i = 0; i < colourCount; i++) {//...use the array and get the colours for it
                    tmp = 0xFF; tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    tmp = (tmp << 8) | (0xFF & packet_dat[pN++]);
                    decodeColors[i] = tmp;
                }
                int runLen, md, rgb = 0, run = 0;//colour, mode, packet length left
                int width = w;
                int dx = 0, dy = 0;
                int totalColours = w*h+0, pqqt;
                while (totalColours > 0) {
                    md = packet_dat[pN++];
                    if ((md & 0x80) == 128/*0b10000000*/) {
                        md += 128;
                        run = 0;
                        //MODE:  RUN
                        while (true) {
                            runLen = packet_dat[pN++];
                            if (runLen < 0)
                                runLen += 256;
                            run += runLen;
                            if (runLen != 255)
                                break;
                        }
                        rgb = decodeColors[md];
                        if (!blackIsEmpty || rgb != 0xFF000000)
                            setPixel(x + dx, y + dy, rgb);
                        totalColours--;
                        dx++;
                        dy += dx / width;
                        dx %= width;
                        pqqt = 0;
                        while (pqqt < run && totalColours > 0) {
                            if (!blackIsEmpty || rgb != 0xFF000000)
                                setPixel(x + dx, y + dy, rgb);
                            totalColours--;
                            dx++;
                            dy += dx / width;
                            dx %= width;
                            pqqt++;
                        }
                        run = 0;

                    } else {
                        //MODE:  NORMAL SINGLE
                        rgb = decodeColors[md];
                        if (!blackIsEmpty || rgb != 0xFF000000)
                            setPixel(x + dx, y + dy, rgb);
                        totalColours--;
                        dx++;
                        dy += dx / width;
                        dx %= width;
                    }
                }
            }
        } else {
            //Encoding 5: one byte per pixel, used for all three colour components.
            pN = 0;
            int desiredHeight = Math.min(y + h, image.getHeight());
            int desiredWidth = Math.min(x + w, image.getWidth());
            int hh, ww;
            for (hh = y; hh < desiredHeight; hh++) {
                for (ww = x; ww < desiredWidth; ww++) {
                    if (!blackIsEmpty || packet_dat[pN] != 0) {
                        tmp = 0xFF; tmp = (tmp<<8)|(0xFF&packet_dat[pN]);
                        tmp = (tmp<<8)|(0xFF&packet_dat[pN]);
                        tmp = (tmp<<8)|(0xFF&packet_dat[pN]);
                        setPixel(ww, hh, tmp);
                    }
                    pN++;
                }
            }
        }

        //Rectangle of changed area
        Rectangle changed =  new Rectangle(x, y, w, h);

        //Add the updated region
        processUpdatedScreen(changed, timeOfNextEvent - timeOfFirstEvent);

        if (!realTimeMode)
            processEventTime(timeOfFirstEvent, timeOfNextEvent);
        
        return false;
    }

    /**
     * Waits on the play lock until playback is resumed.
     */
    private void blockForPause() {
        synchronized (PLAY_LOCK) {
            try {
                while (pause && !die)
                    PLAY_LOCK.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the pause flag and wakes the playback thread.
     */
    public void resume() {
        synchronized (PLAY_LOCK) {
            pause = false;
            PLAY_LOCK.notifyAll();
        }
    }
    
    
    /**
     * Sets pause to true on next cycle.
     */
    public void pause() {
        pause = true;
        startPlayingTime = 0;
    }


    /**
     * Sets die to true on the next cycle.
     */
    public void die() {
        System.out.println("[AbstractMessageProcessor] Asking for termination");
        synchronized (PLAY_LOCK) {
            die = true;
            PLAY_LOCK.notifyAll();
        }
    }
    
    
    /**
     * Run the thread and process the message list.
     */
    @Override
    public void run() {
        while(!die && !(currentMessageIndex >= messageList.size())) {
            processMessageAtIndex(currentMessageIndex++, !isRealTime());
        }

        die = true;
        System.out.println("[AbstractMessageProcessor] Complete");
    }

    /**
     * Skip to a given index in the message list.
     * @param targetIndex
     */
    public void skipToIndex(long targetIndex) {

        //Reset current index back to 0
        long start = System.currentTimeMillis();
        currentMessageIndex = 0;

        System.out.println("[AbstractMessageProcessor] Skipping to " + targetIndex);

        //The index of the nearest possible iframe
        long iFrameIndex = Math.max(0, targetIndex - (targetIndex % 200L));

        if (iFrameIndex >= 200L) {
           System.out.println("[AbstractMessageProcessor] Found iFrame at " + iFrameIndex);
            byte[] messageBytes = this.messageList.getBytes(iFrameIndex);
            Message iFrameMessage = MessageUtils.bytesToMessage(messageBytes);

            if (iFrameMessage.getType() != 9)
                System.out.println("[AbstractMessageProcessor] WARNING: Index " + iFrameIndex + " doesn't contain an iFrame?");
            else {
                IFrame iFrame = new IFrame(iFrameMessage);
                processScreenSize(iFrame.getWidthPixels(), iFrame.getHeightPixels());
                ArrayList<Integer> indices = iFrame.getAllIndices();

                int indicesIndex = 0, index, lastIndex = -1;
                while (indicesIndex < indices.size()) {
                    index = indices.get(indicesIndex++);
                    //Check that it isn't already drawn or empty
                    if ((index == -1) || (index == lastIndex))
                        continue;
                    lastIndex = index;
                    //Draw the chunk, following on through the rest of a combined message
                    boolean combining = processMessageAtIndex(index++, true);
                    if (combining) {
                        while (currentCombinedMessage != null) {
                            processMessageAtIndex(index++, true);
                        }
                    }
                }

                processRequestRectangle(iFrame.getViewedSection());
                currentMessageIndex = iFrameIndex;
            }
        }

        //Move through the messages from the iframe to the target index
        while (currentMessageIndex < targetIndex && !die)
            processMessageAtIndex(currentMessageIndex++, true);
        
        long end = System.currentTimeMillis();
        
        System.out.println("[VideoPlayer] Took " + (end - start) + " ms to skip");

        //Reset the start play time
        startPlayingTime = 0;
    }
    
    /**
     * Convert reformed translation message into coordinates and image data.
     * {@link VideoRecorder} as reference for message order.
     * @param m The message to convert
     * @return The changed rectangle region
     */
    private Rectangle processReformedTranslation(Message m) {
        int x = m.getNextInt();
        int y = m.getNextInt();
        int w = m.getNextInt();
        int h = m.getNextInt();
        
        //Buffer has not been initialised yet.
        if (this.image == null) {
            return null;
        }

        int[] rgbadat = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        if (x < 0 || y < 0 || w < 0 || h < 0)
            return null;

        int copyWidth = Math.min(w, Math.max(0, imgWidth - x));

        int[] row;
        for (int yOffset = 0; yOffset < h && yOffset < imgHeight - y; yOffset++) {
            row = m.getNextIntArray();

            if (CentralDebugging.VISUALLY_SHOW_TRANSLATIONS)
                for (int i = (yOffset % 2) * 4; i < row.length; i+=8) {
                    row[i] = 0;
                    row[i+1] = 255;
                    row[i+2] = 0;
                    row[i+3] = 0;
                }

            System.arraycopy(row, 0, rgbadat, imgWidth*(y+yOffset)+x, Math.min(copyWidth, row.length));
        }
        return new Rectangle(x, y, w, h);
    }
    
    
    /**
     * Process a translation message.
     * Not thread-safe (message processing should already be synchronized).
     * @param m
     */
    private void processTranslation(Message m) {
        int xDelta = m.getAsInt(0);
        int yDelta = m.getAsInt(1);
        
        int[] rgbadat = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        
        LogicalArray<NonNativeLogicalArray> screenLa = new NonNativeLogicalArray(imgWidth, imgHeight, rgbadat, imgWidth, 0, 0);
        
        int gx, gy, gwidth;

        //Cycle over the opcodes (range and oldcoordinate)
        for (int i = 2; i < m.length(); i+=3) {
            gx = m.getAsInt(i);
            gy = m.getAsInt(i + 1);
            gwidth = m.getAsInt(i + 2);
            
            try
            {
                LogicalArrayUtil.translate(screenLa, gx, gy, gwidth, 1, xDelta + gx, yDelta + gy);
            }
            
            //Silently handle this error.
            catch (ArrayIndexOutOfBoundsException e) {}
        }
    }
    
    /**
     * Only sets if x, y is within the size of the image.
     * @param x
     * @param y
     * @param rgb
     */
    private void setPixel(int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
            image.setRGB(x, y, rgb);
        }
    }
    
    
    /**
     * Set the {@link BufferedImage} to draw events to.
     * @param i 
     */
    public void setImage(BufferedImage i) {
        image = i;
    }

    /**
     * Process screen clear.
     * @param w rectangle width
     * @param h rectangle height
     */
    public void processClearScreen(int w, int h) {
        if (image == null) {
            return;
        }
        int clearWidth = Math.min(w, image.getWidth());
        int clearHeight = Math.min(h, image.getHeight());
        for (int ww = 0; ww < clearWidth; ww++) {
            for (int hh = 0; hh < clearHeight; hh++) {
                image.setRGB(ww, hh, -16711423);
            }
        }
    }

    /**
     * Set the subsequent sleep skip
     * @param subsequentSleepSkip
     */
    public void setSubsequentSleepSkip(long subsequentSleepSkip) {
        this.subsequentSleepSkip = subsequentSleepSkip;
    }
    
}
