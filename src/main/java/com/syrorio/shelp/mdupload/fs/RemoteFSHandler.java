/*
 * Serves file-system requests that arrive as messages. handle() switches on the message type,
 * reads the request fields in order, calls the matching GenericFS operation and packs the result
 * into a reply. Every successful branch replies with type 1589723177, either carrying results or
 * empty, and any exception becomes a reply of type 1589723184 holding the exception text. The two
 * transfer commands stream a file over a channel from the MirrorStreamProvider and block until it
 * finishes, sharing one semaphore across calls on this handler.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.utils.mutex.UnqueuedSemaphore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import utils.files.FileMirror;
import valriza.message.Message;

/** handles FS command messages and builds their responses
 */
public class RemoteFSHandler
 {
 /**
  * Every command is delegated to this file system; the reference is set once in the constructor.
  */
 private GenericFS fs;

 public RemoteFSHandler(GenericFS fs)
  {
  this.fs=fs;
  }

 /**
  * Every handle() call on this handler shares this semaphore, so the transfer cap applies across
  * concurrent requests, not per call.
  */
 UnqueuedSemaphore semaphore = new UnqueuedSemaphore(10);

 /**
  * Access rules are enforced only when the backing store is a LocalFS; any other GenericFS passes
  * the transfer paths through without this check.
  */
 private void checkLocalAccess(File local) throws IOException
  {
  if (fs instanceof LocalFS) ((LocalFS)fs).checkFileAccessPermitted(local);
  }

 public Message handle(Message message, MirrorStreamProvider provider)
  {
  Message response;
  // Each branch consumes the remaining fields with getNext calls, so their order must match the
  // order in which the sender appended them.
  int type = message.getType();

  try
   {
   if (type==1589723157)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    long start = message.getNextLong();
    int len = message.getNextInt();

    byte[] tmp = fs.readFileChunk(path, start, len);
    response = new Message(1589723177);
    response.append(tmp);
    }
   else if (type==1589723158)
    {
    // ack has no content, errors are reported by an exception
    GFile path = GFile.fromMessage(message.getNextMessage());
    long start = message.getNextLong();
    byte[] dat = message.getNextByteArray();
    long lastmod = message.getNextLong();

    // The whole received array is written starting at start, and lastmod is handed to the file
    // system in the same call.
    fs.writeFileChunk(path, start, dat, 0, dat.length, lastmod);
    response = null;
    }
   else if (type==1589723159)
    {
    // ack has no content, errors are reported by an exception
    for (int i = 0; i<message.length(); i++)
     {
     // Each entry is deleted in its own call, so a failure stops the loop at that entry while
     // earlier deletions stay done, and the sender gets only the error reply.
     GFile del = GFile.fromMessage(message.getAsMessage(i));
     fs.deleteFiles(new GFile[]{ del });
     }
    response = null;
    }
   else if (type==1589723160)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    String name = message.getNextString();
    // The reply carries the file returned by renameFile, not the request path.
    GFile np = fs.renameFile(path, name);
    response = new Message(1589723177);
    response.append(np.toMessage(fs));
    }
   else if (type==1589723161)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    GFile[] tmp = fs.listDir(path);
    response = new Message(1589723177);
    for (GFile ge:tmp) response.append(ge.toMessage(fs));
    }
   else if (type==1589723169 || type==1589723170)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    GFile ge;
    // the second form also carries the new folder name
    if (type==1589723169)
     ge = fs.createFolder(path);
    else {
     String newname = message.getNextString();
     ge = fs.createFolder(path, newname);
     }

    response = new Message(1589723177);
    response.append(ge.toMessage(fs));
    }
   else if (type == 1589723171)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    GFile ge = fs.getParent(path);
    response = new Message(1589723177);
    response.append(ge.toMessage(fs));
    }
   else if (type == 1589723168)
    {
    GVolume[] tmp = fs.listRoots();
    response = new Message(1589723177);
    for (GVolume ge:tmp) response.append(ge.toMessage());
    }
   else if (type == 1589723172)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    fs.startJournaling(path);
    response = null;
    }
   else if (type == 1589723173)
    {
    GFile path = GFile.fromMessage(message.getNextMessage());
    fs.stopJournaling(path);
    response = null;
    }
   else if (type == 1589723185)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    fs.closeFile(file);
    response = null;
    }
   else if (type == 1589723174)
    {
    GFile journal =  GFile.fromMessage(message.getNextMessage());
    GFile file =  GFile.fromMessage(message.getNextMessage());
    fs.notifyJournalFileCreated(journal, file);
    response = null;
    }
   else if (type == 1589723175)
    {
    GFile journal = GFile.fromMessage(message.getNextMessage());
    GFile file = GFile.fromMessage(message.getNextMessage());
    fs.notifyJournalFileDeleted(journal, file);
    response = null;
    }
   else if (type == 1589723176)
    {
    GFile journal = GFile.fromMessage(message.getNextMessage());
    long latestEvent = message.getNextLong();
    // latestEvent is forwarded unchanged; the events are appended in list order, and an empty list
    // gives an empty reply.
    List<FSEvent> list = fs.getJournalEvents(journal, latestEvent);

    response = new Message(1589723177);
    for (FSEvent fe:list)
     response.append(fe.toMessage(fs));
    }
   else if (type == 1589723186)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    response = new Message(1589723177);
    response.append(fs.getFileSize(file));
    }
   else if (type == 1589723190)
    {
    response = new Message(1589723177);
    // This returns the clock of the machine running this handler, not a file-system value.
    response.append(System.currentTimeMillis());
    }
   else if (type == 1589723187)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    response = new Message(1589723177);
    response.append(fs.getLastModifiedTime(file));
    }
   else if (type == 1589723188)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    boolean entireFile = message.getNextBoolean();
    int[] result = fs.getHashes(file, entireFile);
    response = new Message(1589723177);
    response.append(result);
    }
   else if (type == 1589723189)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    long time = message.getNextLong();
    fs.setLastModifiedTime(file, time);
    response = null;
    }
   else if (type == 1589723193)
    {
    GFile file = GFile.fromMessage(message.getNextMessage());
    long time = message.getNextLong();
    fs.setLength(file, time);
    response = null;
    }
   else if (type == 1589723191) // remote > local
    {
    // The channel number arrives as an int and is narrowed to its low 16 bits, so 70000 would
    // select channel 4464.
    short chan = (short)message.getNextInt();
    GFile file = GFile.fromMessage(message.getNextMessage());
    File local = new File(file.path());
    // The check runs before the provider is asked for any stream, so a refused path throws
    // straight into the error reply without touching the channel.
    checkLocalAccess(local);
    System.out.println("[RemoteFS] Receiving file to local dir "+local);
    FileMirror mirror = FileMirror.getFileIntoDir(provider.getIn(chan), provider.getOut(chan), local, false);

    // allow max 10 parallel mirrors
    semaphore.doWait(1);
    // The permit is released in finally, so a failed transfer cannot hold one of the slots for
    // good.
    try {
     mirror.waitForFinish();
     } finally {
     semaphore.doSignal(1);
     }
    response = null;
    }
   else if (type == 1589723192) // local > remote
    {
    short chan = (short)message.getNextInt();
    GFile file =  GFile.fromMessage(message.getNextMessage());
    File local = new File(file.path());
    checkLocalAccess(local);
    System.out.println("[RemoteFS] Sending local file "+local);
    FileMirror mirror = FileMirror.putFileIntoDir(provider.getIn(chan), provider.getOut(chan), local);

    // allow max 10 parallel mirrors
    semaphore.doWait(1);
    try {
     mirror.waitForFinish();
     } finally {
     semaphore.doSignal(1);
     }
    response = null;
    }
   else
    throw new Exception("Unrecognised FS message "+type+"/"+Integer.toHexString(type));

   // Commands with no result still get an empty reply of the success type, so handle never returns
   // null.
   if (response==null)
    response = new Message(1589723177);
   }
  catch(Exception x)
   {
   // Every exception, including an unrecognised type, ends here. The reply carries only the
   // exception's string form, while the stack trace is printed on this side.
   x.printStackTrace();
   response = new Message(1589723184);
   response.append(""+x);
   }

  return response;
  }

 }
