/*
 * Keeps a first-in-first-out queue of recording files on disk and converts each file to HTML on
 * one low-priority background thread. The constructor reloads the queue from a text file in the
 * videos folder. It then repairs empty recordings by moving a non-empty file with the same id into
 * their place, and starts the thread. addVideoToQueue and run share the list, which is both their
 * lock and their wait/notify monitor. Each change made through them rewrites the queue file, so
 * pending work survives a restart, and an entry leaves the queue only after its conversion
 * finishes or fails.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.common.video.VideoUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import utils.files.AtomicFileOutputStream;

public class VideoConverterThread extends Thread {
    
    /**
     * Pending input files in conversion order; also the lock and monitor that guard both the list
     * and the queue file.
     */
    private final LinkedList<File> videosToConvert = new LinkedList<File>();
    /**
     * Holds one path per line in UTF-8 and is rewritten in full whenever addVideoToQueue or run
     * changes the queue.
     */
    private File videoQueueFile = new File(VideoUtils.VIDEOS_FOLDER, "encodingqueue");
    /**
     * run reads this flag only at the top of each loop pass, between conversions.
     */
    private boolean die = false;

    public VideoConverterThread() {
        super("VideoConverter");
        
        // Creates only the videos folder itself, not missing ancestors; a failure is not checked
        // here.
        videoQueueFile.getParentFile().mkdir();
        
        // A failed load is logged and startup continues with whatever entries were read before the
        // failure.
        try {
            loadQueueFromDisk();
        } catch (Throwable t) {
            System.out.println("[VideoConverterThread] Unable to load queued video repository from disk.");
            t.printStackTrace();
        }
        
        // Runs before start(), so repaired recordings are already in the list when the worker
        // first checks it; this step does not write them to the queue file.
        checkForTimestampVideoFileErrors();
        start();
    }
    /**
     * Scans two directory levels (year, then month) under the videos folder; any exception is
     * printed and ends the scan without failing the constructor.
     */
    private void checkForTimestampVideoFileErrors() {
            try {
                if(!VideoUtils.VIDEOS_FOLDER.exists()) return;
                
                System.out.println("[VideoConverterThread] Checking for erroneously uploaded recordings...");
                
                //Look for an empty .svf recording (excluding directories), then search the same folder
                //for a non-empty recording with the same id and move it into the empty one's place.
                
                File[] years = VideoUtils.VIDEOS_FOLDER.listFiles();
                if(years==null) return;
                
                for(File year : years) {
                    if(year.isDirectory()) {
                        File[] months = year.listFiles();
                        if(months==null) continue;

                        for(File month : months) {
                            if(month.isDirectory()) {
                                File[] recordings = month.listFiles();
                                if(recordings==null) continue;
                                
                                // Sorting by name fixes the visiting order and makes
                                // getActualRecordingWithID return the alphabetically first
                                // matching alternative.
                                Arrays.sort(recordings, new Comparator<File>() {
                                    public int compare(File o1, File o2) {
                                        return o1.getName().compareTo(o2.getName());
                                    }
                                });

                                for(File recording : recordings) {
                                    // The array is a snapshot taken before any renames, so a file
                                    // already moved onto an empty recording earlier in this pass
                                    // no longer exists and is skipped.
                                    if(!recording.exists()) continue;
                                    
                                    if(recording.getName().endsWith(".svf")) {
                                        if(recording.length()==0) {

                                            //possibly erronous recording

                                            File possibleAlternative = getActualRecordingWithID(recording, recordings);
                                            if(possibleAlternative!=null) {

                                                // The empty file is deleted before the rename so its
                                                // name is free; if deletion fails, the alternative
                                                // is left untouched.
                                                if(!recording.delete()) {
                                                   System.out.println("[VideoConverterThread] Unable to fix recording "+ recording );                                         
                                                } else {
                                                    if(!possibleAlternative.renameTo(recording)) {
                                                        System.out.println("[VideoConverterThread] Unable to rename recording to "+ recording );
                                                    } else {
                                                        // Only a successful rename queues the repaired
                                                        // recording for conversion.
                                                        videosToConvert.add(recording);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                
                            }
                        }
                    }
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }
        
    }
    /**
     * The id is the text between the first "--" and the last dot, e.g. "abc--12--x.svf" gives
     * "12--x". The method returns the first non-empty file whose name ends with "--12--x.svf", or
     * null if there is none; the empty recording never matches itself because its length is 0.
     */
    private File getActualRecordingWithID(File recording, File[] recordings) {
        String id = recording.getName();
        id = id.substring(0, id.lastIndexOf('.'));
        id = id.substring(id.indexOf("--")+2);
        
        for(File alternativeRecording : recordings) {
            if(alternativeRecording.length()>0 && 
               alternativeRecording.getName().endsWith("--"+id+".svf")) {
                
                return alternativeRecording;
            }
        }
        
        return null;
    }
    /**
     * Ignores a file that is already queued (File.equals compares paths); otherwise appends it,
     * persists the whole queue and wakes one waiting worker.
     */
    public void addVideoToQueue(File file) throws IOException {
        synchronized(this.videosToConvert) {
            if(this.videosToConvert.contains(file)) return;
            
            this.videosToConvert.add(file);
            writeQueueToDisk();
            this.videosToConvert.notify();
        }
    }
    /**
     * Writes every queued path followed by a newline in queue order, so loadQueueFromDisk restores
     * the same order; the stream is closed in finally even when a write fails.
     */
    private void writeQueueToDisk() throws IOException {
        synchronized(this.videosToConvert) {
            OutputStream fout = new BufferedOutputStream(new AtomicFileOutputStream(this.videoQueueFile));
            try {
                Iterator<File> it = this.videosToConvert.iterator();
                while(it.hasNext()) {
                    File next = it.next();
                    String path = next + "\n";
                    fout.write(path.getBytes("UTF8"));

                }
            } finally {
                fout.close();
            }
        }
    }

    /**
     * A missing file leaves the list unchanged. Otherwise each line becomes a File appended to the
     * list; existing entries are kept and duplicates are not filtered.
     */
    private void loadQueueFromDisk() throws IOException {
        if(!this.videoQueueFile.exists()) return;
        
        synchronized(this.videosToConvert) {
            // Hands the queue file to AtomicFileOutputStream.prepareForReading before opening it
            // with a plain stream, matching how writeQueueToDisk writes it.
            AtomicFileOutputStream.prepareForReading(this.videoQueueFile);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(this.videoQueueFile), "UTF8"));
            try {
                
                 for(String line=in.readLine(); line!=null; line=in.readLine()) {
                     try {
                         File newFile = new File(line);
                         videosToConvert.add(newFile);
                     } catch (Throwable t) {
                         System.out.println("[VideoConverterThread] Unable to load '"+line+"' from disk.");
                     }
                 }
            } finally {
                in.close();
            }
        }
    }
    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        while(!die) {
            File inputFile = null;
            synchronized(this.videosToConvert) {
                // Waits in a loop so a wake-up that finds the list empty blocks again; an
                // interrupt is printed and ignored.
                while(this.videosToConvert.size()==0) {
                    try { videosToConvert.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                
                // Reads the head without removing it, so the entry stays in the queue file during
                // conversion and is loaded again if the process restarts mid-conversion.
                inputFile = this.videosToConvert.getFirst();
            }
            
            try {
                // Every ".svf" in the name becomes ".html", e.g. "a--7.svf" gives "a--7.html"; a
                // name without ".svf" maps to itself and is rejected by the next check instead of
                // being overwritten.
                File outputFile = new File(inputFile.getParentFile(), inputFile.getName().replace(".svf", ".html"));
                if(outputFile.equals(inputFile)) throw new IOException("Output path equals input path: " + inputFile);
                // Any earlier output is removed before converting.
                if(outputFile.exists()) outputFile.delete();
                
                long start = System.currentTimeMillis();
                System.out.println("[VideoConverterThread] Converting to " + outputFile);
                VideoConvertorToHTML convertor = new VideoConvertorToHTML(inputFile, outputFile);
                convertor.convertVideo();
                long diff = (System.currentTimeMillis() - start);
                System.out.println("[VideoConverterThread] Conversion complete (took " + diff + "ms)");
                
            } catch (Throwable t) {
                // Failures of any kind, errors included, are logged, and the entry is still
                // dropped below so one bad file cannot block the queue.
                System.out.println("[VideoConverterThread] Unable to convert video file "+ inputFile);
                t.printStackTrace();
            }
            

            synchronized(this.videosToConvert) {
                // addVideoToQueue only appends, so the head is still the file just converted.
                this.videosToConvert.removeFirst();

                try {
                    // A failed write is only printed; the in-memory queue is unaffected and the
                    // file is rewritten on the next change.
                    writeQueueToDisk();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
                
    }
    /**
     * Takes effect only after the current conversion, when run next checks the flag.
     */
    public void die() {
        this.die =true;
    }
    /**
     * Queues every entry of the working directory, then builds a second instance that loads the
     * queue file in its constructor and again through the direct call; each constructor also
     * starts a thread.
     */
    public static void main(String args[]) throws IOException {
        File test = new File(".");
        
        File[] list = test.listFiles();
        
        VideoConverterThread thread = new VideoConverterThread();
        for (int i = 0; i < list.length; i++) {
            thread.addVideoToQueue(list[i]);
        }
        
        thread = new VideoConverterThread();
        thread.loadQueueFromDisk();
        
    }
}
