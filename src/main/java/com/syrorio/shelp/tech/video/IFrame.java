/*
 * Maps a video frame's pixel area onto a grid of square chunks, each holding an int message index,
 * so the messages needed to redraw any rectangle can be looked up. The grid is sized from width,
 * height and chunk size. setIndexFor stamps an index into every chunk a rectangle touches, and
 * getIndicesForRectangle gathers and sorts the indices under a rectangle. toMessage and the
 * Message constructor write and read the same order: width, height, viewed rectangle, chunk size,
 * column count, then one int array per column.
 */
package com.syrorio.shelp.tech.video;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import valriza.message.Message;

/**
 * Class for indexing a particular frame of a video
 */
public class IFrame {

    //Edge length of square chunks
    private int chunkSize;

    /*
     * Indices of the message indices
     * First index is the x chunk - maps to x pixel selection
     * Second index is the y chunk - maps to y pixel selection
     */
    private int[][] chunkIndices;

    //Size of the rectangle for the video, in pixels
    private int widthPixels, heightPixels;

    //Area that was being viewed
    private Rectangle viewedArea;

    /**
     * chunkSize must be set before initChunkIndices because the chunk counts divide by it; a 0×0
     * size leaves chunkIndices null, since init returns early when the size matches the default
     * zeros.
     */
    public IFrame(int width, int height, int chunkSize) {
        this.chunkSize = chunkSize;
        initChunkIndices(width, height);
    }

    public IFrame(Message message) {
        widthPixels = message.getNextInt();
        heightPixels = message.getNextInt();
        viewedArea = new Rectangle(message.getNextInt(), message.getNextInt(), message.getNextInt(), message.getNextInt());
        chunkSize = message.getNextInt();
        if (chunkSize <= 0)
            throw new IllegalArgumentException("Invalid chunk size: " + chunkSize);
        // The column count is bounded by message.length(), so a corrupt count cannot allocate an
        // outer array larger than the message itself.
        int chunkColumns = message.getNextInt();
        if (chunkColumns < 0 || chunkColumns > message.length())
            throw new IllegalArgumentException("Invalid chunk column count: " + chunkColumns);
        this.chunkIndices = new int[chunkColumns][];
        for (int i = 0; i < chunkIndices.length; i++) {
            // Columns are taken as stored, so their lengths need not match each other or the pixel
            // size; lookups check each column's own length.
            chunkIndices[i] = message.getNextIntArray();
        }
    }

    public void setScreenSize(int width, int height) {
        initChunkIndices(width, height);
    }

    /**
     * Set the section of the video that is being viewed.
     * @param viewedArea
     */
    public void setViewedSection(Rectangle viewedArea) {
        this.viewedArea = viewedArea;
    }

    /**
     * Returns the currently recorded viewed section
     * @return
     */
    public Rectangle getViewedSection() {
        return viewedArea;
    }

    /**
     * Set the section of the video that is being viewed.
     * @param x topleft
     * @param y topleft
     * @param w width
     * @param h height
     */
    public void setViewedSection(int x, int y, int w, int h) {
        this.setViewedSection(new Rectangle(x, y, w, h));
    }

    /**
     * Constructs a message
     * @return The media message
     */
    public Message toMessage() {
        Message message = new Message(9);

        message.append(this.widthPixels);
        message.append(this.heightPixels);

        // A missing viewed area is written as four zeros, so reading it back gives an empty
        // rectangle at the origin rather than null.
        if (this.viewedArea != null) {
            message.append(this.viewedArea.x);
            message.append(this.viewedArea.y);
            message.append(this.viewedArea.width);
            message.append(this.viewedArea.height);
        } else {
            message.append(0);
            message.append(0);
            message.append(0);
            message.append(0);
        }

        message.append(this.chunkSize);
        message.append(this.chunkIndices.length);

        for (int[] chunkIndex: this.chunkIndices) {
            message.append(chunkIndex);
        }

        return message;
    }

    /**
     * Get all indices in the iframe.
     * @return
     */
    public ArrayList<Integer> getAllIndices() {
        return getIndicesForRectangle(new Rectangle(0, 0, widthPixels, heightPixels));
    }

    /**
     * Returns all the indices required to restore iframe from a given rectangle (used for skipping)
     * @param rectangle
     * @return
     */
    public ArrayList<Integer> getIndicesForRectangle(Rectangle rectangle) {
        // Cloned so the clamping below does not change the caller's rectangle.
        rectangle = (Rectangle) rectangle.clone();

        //Compensate for rectangle bounds being larger than widthPixels and heightPixels
        if ((rectangle.x + rectangle.width) > widthPixels)
            rectangle.width = Math.max(0, widthPixels - rectangle.x);
        if ((rectangle.y + rectangle.height) > heightPixels)
            rectangle.height = Math.max(0, heightPixels - rectangle.y);

        //Chunk index start and end locations
        int xChunkStart, yChunkStart, chunkXEnd, chunkYEnd;
        //Chunk index range
        xChunkStart = rectangle.x / chunkSize;
        yChunkStart = rectangle.y / chunkSize;
        // The end chunk is the exclusive pixel edge divided by chunkSize, stepped back when that
        // edge lands exactly on a boundary: with chunkSize 16, x 0 and width 32, 32/16 = 2 is
        // reduced to 1, covering chunks 0 and 1; width 33 keeps 2.
        chunkXEnd = (rectangle.x + rectangle.width) / chunkSize;
        //Subtract 1 if taking chunk section leaves an empty space
        if (chunkXEnd*chunkSize == rectangle.x+rectangle.width)
            chunkXEnd--;
        chunkYEnd = (rectangle.y + rectangle.height) / chunkSize;
        if (chunkYEnd*chunkSize == rectangle.y+rectangle.height)
            chunkYEnd--;

        //List of indices
        ArrayList<Integer> indicesList = new ArrayList<>();

        //Add the indices spanning the region
        for (int x = Math.max(0, xChunkStart); x <= chunkXEnd && x < chunkIndices.length; x++) {
            // Null columns are skipped, and both loops stop at the real array lengths because
            // deserialized columns may be ragged.
            if (chunkIndices[x] == null)
                continue;
            for (int y = Math.max(0, yChunkStart); y <= chunkYEnd && y < chunkIndices[x].length; y++) {
                // Chunks never assigned contribute -1, and repeated indices are kept, so the
                // sorted list can begin with -1 values and hold duplicates.
                indicesList.add(chunkIndices[x][y]);
            }
        }

        //Sort the indices in order
        Collections.sort(indicesList);

        return indicesList;
    }

    /**
     * Set the message index for every chunk the rectangle covers.
     * @param x pixel coordinate
     * @param y pixel coordinate
     * @param width of rectangle
     * @param height of rectangle
     * @param index message index
     */
    public void setIndexFor(int x, int y, int width, int height, int index) {
        //Chunk index start and end locations
        int xChunkStart, yChunkStart, chunkXEnd, chunkYEnd;
        //Chunk index range
        xChunkStart = x / chunkSize;
        yChunkStart = y / chunkSize;
        chunkXEnd = (x + width) / chunkSize;
        //Subtract 1 if taking chunk section leaves an empty space
        if (chunkXEnd*chunkSize == x+width)
            chunkXEnd--;
        chunkYEnd = (y + height) / chunkSize;
        if (chunkYEnd*chunkSize == y+height)
            chunkYEnd--;

        // Start chunks are not clamped at zero here, so x and y must be non-negative; the upper
        // bounds come from the pixel size rather than the array lengths.
        for (int xChunk = xChunkStart; xChunk <= chunkXEnd && xChunk < getXChunkCount(); xChunk++) {
            for (int yChunk = yChunkStart; yChunk <= chunkYEnd && yChunk < getYChunkCount(); yChunk++) {
                chunkIndices[xChunk][yChunk] = index;
            }
        }
    }

    /**
     * Intialise the chunk indices for a given video width and height in pixels
     */
    private void initChunkIndices(int width, int height) {
        // Returning when the size is unchanged keeps the existing indices intact.
        if (widthPixels == width && heightPixels == height)
            return;

        widthPixels = width;
        heightPixels = height;

        int xChunks = getXChunkCount();
        int yChunks = getYChunkCount();

        int[][] newIndices = new int[xChunks][yChunks];

        // -1 marks a chunk that has no message index yet.
        for (int[] newIndex : newIndices)
            Arrays.fill(newIndex, -1);

        if (this.chunkIndices != null) {
            int minX = Math.min(newIndices.length, this.chunkIndices.length);
            // The copy height is taken from column 0 and used for every column, which relies on
            // the old grid being rectangular.
            int minY = 0;
            if (this.chunkIndices.length > 0)
                minY = Math.min(newIndices[0].length, this.chunkIndices[0].length);

            //Copy all the known chunk data over from the old to the new
            for (int i = 0; i < minX; i++) {
                System.arraycopy(this.chunkIndices[i], 0, newIndices[i], 0, minY);
            }
        }

        this.chunkIndices = newIndices;
    }

    private int getXChunkCount() {
        // Rounds up so a partial chunk still counts: 100 pixels with chunkSize 16 gives 6, and
        // since 96 < 100 the result is 7.
        int xChunks = widthPixels / chunkSize;

        if (widthPixels > xChunks*chunkSize)
            xChunks++;

        return xChunks;
    }

    private int getYChunkCount() {
        int yChunks = heightPixels / chunkSize;

        if (heightPixels > yChunks*chunkSize)
            yChunks++;

        return yChunks;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

}
