/*
 * Converts a recorded .svf message file to HTML by replaying its messages through a processor. The
 * processor keeps a screen image and passes cursor, frame and screen-update events to a
 * PngExtractor that writes the target file. convertVideo opens the message list, reads its time
 * range, replays from index 0 and closes the list whether or not replay succeeds.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;

/**
 * A class that converts an SVF file into HTML.  
 * 
 */
public class VideoConvertorToHTML {
    
	private File video;
    /**
     * Opened by convertVideo and passed to the base class by the inner processor's constructor, so
     * it must be assigned before the processor is created.
     */
    private SplitByteArrayList messageList;
    private double videoFirstTime;
    private double videoLengthMS;
    
    private File targetFile;
    
    /**
     * Screen buffer shared with the processor; null until the first screen-size message arrives.
     */
    private BufferedImage image;
	private ChunkHeader header;
    
	public VideoConvertorToHTML(File video, File targetFile) {
		System.out.println("[VideoConvertorToHTML] Converting "+video);
		this.video = video;
        this.targetFile = targetFile;
        this.header = new ChunkHeader();
        
	}
	
	@SuppressWarnings("resource")
    public void convertVideo() throws IOException 
	{
        messageList = new SplitByteArrayList(this.video, header, 40L * 1024 * 1024);
        try {
        messageList.setReadCacheMaximumSizeBytes(20L * 1024 * 1024);
        
        videoFirstTime = messageList.getTime(1);
        videoLengthMS = messageList.getLastTime()-videoFirstTime;
        
        VideoConvertorMessageProcessor processor = new VideoConvertorMessageProcessor();
        
        // Replay starts at the first message.
        processor.skipToIndex(0);
        
        processor.run();
        } finally {
            // Closing in finally releases the list even when replay throws.
            messageList.close();
        }
        
        
	}
	/**
	 * Non-static so it can use the outer messageList, targetFile and image; it is created inside
	 * convertVideo after messageList is set.
	 */
	class VideoConvertorMessageProcessor extends AbstractMessageProcessor {
	    private PngExtractor extractor;
        public VideoConvertorMessageProcessor() throws FileNotFoundException {
            super(messageList);
            
            // Throws FileNotFoundException if the target file cannot be opened, before any message
            // is replayed.
            extractor = new PngExtractor(VideoConvertorToHTML.this.targetFile);
        }
        @Override
        public void processCursorImage(CursorInfo cursorImage) {
            extractor.setCursorImage(cursorImage);
        }
        @Override
        public void processEndFrame(boolean isCatchingUp, long timeSinceLastFrame) {
            // Each end of a frame advances the extractor by the time since the previous frame.
            extractor.incrementFrame(timeSinceLastFrame);
        }
        @Override
        public void processCursorLocation(boolean isCatchingUp, int x, int y) {
            extractor.setCursorPosition(x, y);
        }
        /**
         * Region requests carry no pixels and are ignored.
         */
        @Override
        public void processRequestRectangle(Rectangle rect) {}
        
        @Override
        public void processScreenSize(int width, int height) {
            if(image==null) {
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            } else {
                //Resize the screen image, keeping the pixels that still fit
                BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                
                int[] oldPixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                int[] newPixels = ((DataBufferInt)newImage.getRaster().getDataBuffer()).getData();
                
                // Copies the overlapping top-left area row by row, e.g. going from 1024x768 to
                // 800x600 copies 600 rows of 800 pixels, reading row y at offset y*1024 and
                // writing it at y*800; any new area stays black.
                int rowWidth = Math.min(image.getWidth(), width);
                int rowCount = Math.min(image.getHeight(), height);
                
                for(int y=0; y<rowCount; y++) {
                    System.arraycopy(oldPixels, y*image.getWidth(), newPixels, y*newImage.getWidth(), rowWidth);
                }
                image = newImage;
                
            }
            
            // Gives the base processor the current buffer after every size message, whether it is
            // new or resized.
            setImage(image);
        }

        @Override
        public void processUpdatedScreen(Rectangle updatedRect) {
            // Passes the shared image and the changed rectangle to the extractor.
            extractor.extractFromBufferedImage(image, updatedRect);
        }
        
        @Override
        protected boolean isRealTime() {
            // Reports non-real-time replay to the base processor.
            return false;
        }
    }

}
