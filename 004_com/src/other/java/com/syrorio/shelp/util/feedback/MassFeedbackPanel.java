/*
 * Shows the progress of a batch of jobs in a Swing panel. The top holds a title and a circular
 * progress icon, the centre a card panel with one row per outcome status, and the bottom Cancel
 * and Close buttons that report to a MassJobListener. Worker threads call jobCompleted, which
 * records the job under maps_LOCK and queues an Update on the event thread. Update recomputes
 * overall progress and refreshes the rows in sorted status-id order. Each row can copy its job
 * ids, show their details as HTML, or hand its jobs back to the listener for a retry.
 */
package com.syrorio.shelp.util.feedback;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.progtools.Counter;
import utils.string.StringReplace;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.LinePanel;
import utils.swing.listeners.SystemExitWindowListener;

public class MassFeedbackPanel extends BorderPanel implements ActionListener
{
  GbPanel status;
  JLabel statusLabel;
  CircularProgressIcon progressIcon;
  JLabel progressLabel;
  LinePanel buts;
  JButton cancel,close;
  LinePanel masses;
  JScrollPane massScroll;
  CardPanel cards;
  BorderPanel areaPanel;
  JButton areaBack;
  JEditorPane area;
  JScrollPane areaScroll;

  /**
   * Guards jobs and statusObjs, which are written by worker threads and read by Update and by the
   * row buttons.
   */
  Object maps_LOCK;

  MassJobListener listener;
  /**
   * Stays -1 until setJobCount is called; Update divides by it, but the result is only applied
   * when ref is non-null.
   */
  double jobCount;
  ProgressRef ref;
  
  /**
   * Holds one entry per job id, so a job that reports again replaces its earlier result and is
   * counted once.
   */
  HashMap<String,JobStatus> jobs; // key = jobID
  /**
   * Holds one MassStatus per status id, and the last one reported under an id wins; entries are
   * never removed, so rows persist.
   */
  HashMap<String,MassStatus> statusObjs; // key = MassStatus id
  
  public MassFeedbackPanel(String title) {
    cards=new CardPanel();
    status=new GbPanel();
    maps_LOCK=new Object();
    jobCount=-1;
    ref=null;
    jobs=new HashMap<String,JobStatus>();
    statusObjs=new HashMap<String,MassStatus>();

    init(title);
  }
  
  private void init(String title) {
    SwingUtil.padWithEmptyBorder(status,9);
    
    statusLabel=new JLabel(title);
    statusLabel.setFont(SHStyle.largeFont);
    
    // Starts as an indeterminate spinner; setJobCount later swaps in a determinate icon.
    progressIcon=SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_72);
    progressLabel=new JLabel(progressIcon);
    progressIcon.setUpdateComponent(progressLabel);
    
    status.add(statusLabel,0,0,1,1,100,1,10,0);
    status.add(progressLabel,0,1,1,1,100,100,10,0);
    
    addNorth(status);
    
    masses=new LinePanel(0,false,true);
    massScroll=new JScrollPane(masses);
    SwingUtil.padWithEmptyBorder(masses,2);
    masses.setGridLayoutSpacing(3,3);
    // The row list is the first card, so it is what shows initially; areaPanel is the second card.
    cards.add(massScroll);
    
    areaPanel=new BorderPanel();
    area=new JEditorPane("text/html","");
    area.setEditable(false);
    SwingUtil.padWithEmptyBorder(area,7);
    areaScroll=new JScrollPane(area);
    LinePanel lp=new LinePanel(1,false,true);
    areaBack=new JButton(Language.get("BACK"));
    lp.add(areaBack);
    SwingUtil.padWithEmptyBorder(lp,7);
    areaBack.addActionListener(this);
    areaPanel.addNorth(lp);
    areaPanel.addCenter(areaScroll);
    cards.add(areaPanel);
    
    addCenter(cards);

    buts=new LinePanel(1,true,false);
    SwingUtil.padWithEmptyBorder(buts,7);
    buts.setGridLayoutSpacing(7,7);
    cancel=new JButton(Language.get("CANCEL"));
    close=new JButton(Language.get("CLOSE"));
    cancel.addActionListener(this);
    close.addActionListener(this);
    SHButtonUI.makeButtonBlue(close);
    buts.add(cancel);
    buts.add(close);
    
    // Both buttons start disabled and Cancel hidden; setMassJobListener or markJobsRunning enable
    // them.
    cancel.setEnabled(false);
    cancel.setVisible(false);
    close.setEnabled(false);
    addSouth(buts);
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    Object src=e.getSource();
    if (src==areaBack) {
      cards.showCard(massScroll);
    }
    else if (src==cancel) {
      listener.cancelled();
    }
    else if (src==close) {
      listener.closed();
    }
  }
  
  /**
   * Only toggles visibility; whether Cancel is enabled is set by setMassJobListener,
   * markJobsRunning and allJobsComplete.
   */
  public void setAllowCancel(boolean b) {
    cancel.setVisible(b);
  }

  /**
   * Also reveals and enables Cancel, which overrides an earlier setAllowCancel(false).
   */
  public void setMassJobListener(MassJobListener listener) {
    this.listener=listener;
    cancel.setVisible(true);
    cancel.setEnabled(true);
  }

  /**
   * Switches to a determinate icon driven by a smoothed ProgressRef; from here isFinite() returns
   * true and Update feeds ref.
   */
  public void setJobCount(int jobs) {
    jobCount=jobs;
    ref=new ProgressRef();
    ref.useSmoothing(true);
    progressIcon=SHProgressIcons.getCircular(SHProgressIcons.SIZE_72);
    progressIcon.addProgressRef(ref);
    progressLabel.setIcon(progressIcon);
    progressIcon.setUpdateComponent(progressLabel);
    progressIcon.setRemoveWhenDone(false);
  }
  
  public void markJobsRunning() {
    cancel.setEnabled(true);
    close.setEnabled(false);
    // Only the indeterminate spinner is switched on and off here; the determinate icon follows ref
    // instead.
    if (!isFinite()) progressIcon.switchOn();
  }
  
  public void allJobsComplete() {
    cancel.setEnabled(false);
    close.setEnabled(true);
    if (!isFinite()) progressIcon.switchOff();
  }
  
  private boolean isFinite() {
    return ref!=null;
  }
  
  private void updateProgress() {
    // Posts the refresh to the event thread, because Swing components must only be changed there.
    SwingUtilities.invokeLater(new Update());
    
  }
  
  class Update implements Runnable
  {
    @Override
    public void run() {
      synchronized(maps_LOCK) {
        // For example, 250 recorded jobs out of 1000 gives 0.25; Math.min caps the value at 1.0 if
        // more distinct job ids arrive than were announced.
        double progress = Math.min(1.0,jobs.size()/jobCount);
        if (ref!=null) ref.setProgress(progress);
        
        // Sorting the ids fixes the row order, so rows keep a stable position as new statuses
        // appear.
        String[] ids=statusObjs.keySet().toArray(new String[0]);
        Arrays.sort(ids);
        
        // Counts the current jobs per status id; jobs removed for a retry drop out of these
        // counts.
        Counter<String> statusCounts=new Counter<String>();
        String[] jobIds=jobs.keySet().toArray(new String[0]);
        for (String jobId : jobIds) {
          MassStatus status=jobs.get(jobId).status;
          statusCounts.add(status.id,1.0);
        }
        
        int N=0;
        // Walks the sorted ids with position N, reusing the row found at N when it already shows
        // that status id and inserting a new row at N otherwise; a failed lookup is treated as no
        // row.
        for (String id : ids) {
          MassStatusPanel c=null;
          try {
            c=(MassStatusPanel) masses.getComponentAt(N);
          }
          catch (Exception e) {}
          boolean create=false;
          if (c==null) create=true;
          else {
            if (!c.status.id.equals(id)) create=true;
          }
          if (create) {
            c=new MassStatusPanel();
            masses.add(c,N);
          }
          MassStatus status=statusObjs.get(id);
          // A status with no current jobs gets 0, either from the counter or from the catch if the
          // lookup throws.
          try {
            status.transient_count=statusCounts.getInt(id);
          }
          catch (Exception x) {
            status.transient_count=0;
          }
          c.setStatus(status);
          N++;
        }
      }
    }
  }
  
  /**
   * May be called from any thread; both maps are updated under the lock before the refresh is
   * queued.
   */
  public void jobCompleted(String jobID, String translatedName, String details, MassStatus status) {
    JobStatus job=new JobStatus(jobID,translatedName,details,status);
    synchronized(maps_LOCK) {
      jobs.put(jobID,job);
    }
    synchronized(maps_LOCK) {
      statusObjs.put(status.id,status);
    }
    updateProgress();
  }
  
  /**
   * Calls the listener off the event thread, so a slow retry (MassRetry sleeps per job) does not
   * freeze the UI; only the icon change is posted to the event thread.
   */
  class Retry extends Thread 
  {
    ArrayList<String> jobIds;
    
    public Retry(ArrayList<String> jobs) {
      jobIds=jobs;
    }
    
    @Override
    public void run() {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          progressIcon.switchOn();
        }
      });
      
      System.out.println("[MFP] Retry "+jobIds.size()+" jobs");
      listener.retry(jobIds);
    }
  }
  
  /**
   * Displays one status row with its icon, name and job count; the button bar is added only for
   * statuses that allow a retry.
   */
  class MassStatusPanel extends BorderPanel implements ActionListener
  {
    MassStatus status;
    JLabel icon;
    JLabel text;
    JLabel count;
    LinePanel bp;
    JButton retry, copyList, details;
    boolean retryAdded=false;
    
    public MassStatusPanel() {
      super(new Insets(4,4,4,4));
      
      icon=new JLabel();
      text=new JLabel("Nothing");
      count=new JLabel();
      count.setFont(SHStyle.largeFont);
      retry=new JButton(Language.get("RETRY"));
      retry.addActionListener(this);
      copyList=new JButton(Language.get("COPY_LIST"));
      copyList.addActionListener(this);
      details=new JButton(Language.get("DETAILS"));
      details.addActionListener(this);
      bp=new LinePanel(1,true,false);
      bp.setGridLayoutSpacing(7,7);
      bp.add(copyList);
      bp.add(details);
      bp.add(retry);
      
      addWest(icon);
      addCenter(text);
      addEast(count);
    }
    
    public void setStatus(MassStatus status) {
      this.status=status;
      icon.setIcon(status.icon);
      text.setText(status.name);
      count.setText(""+status.transient_count);
      // retryAdded keeps the button bar from being added twice when the same row is updated again.
      if (status.allowRetry && !retryAdded) {
        retryAdded=true;
        addSouth(bp);
      }
      this.repaint();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      Object o=e.getSource();
      // Copies the ids of jobs that currently have this row's status, one per line and in hash-map
      // order; clipboard failures, such as in a headless environment, are ignored.
      if (o==copyList) {
        StringBuffer sb=new StringBuffer();
        synchronized(maps_LOCK) {
          String[] jobIds=jobs.keySet().toArray(new String[0]);
          for (String jobId : jobIds) {
            MassStatus jobStatus=jobs.get(jobId).status;
            if (status.id.equals(jobStatus.id)) {
              sb.append(jobId+"\n");
            }
          }
        }
        
        try {
          Clipboard clipb=Toolkit.getDefaultToolkit().getSystemClipboard();
          StringSelection sel=new StringSelection(sb.toString());
          clipb.setContents(sel,sel);
        }
        catch (Exception e1) {
          
        }
      }
      else if (o==retry) {
        // Removes the matching jobs so that progress and this row's count drop until the listener
        // reports them again; iterating over a copied key array allows removal inside the loop.
        ArrayList<String> jobList=new ArrayList<String>();
        synchronized(maps_LOCK) {
          String[] jobIds=jobs.keySet().toArray(new String[0]);
          for (String jobId : jobIds) {
            MassStatus jobStatus=jobs.get(jobId).status;
            if (status.id.equals(jobStatus.id)) {
              jobList.add(jobId);
              jobs.remove(jobId);
            }
          }
        }
        
        // With no matching jobs, no thread is started and no refresh is queued.
        if (jobList.size()>0) {
          Retry retry=new Retry(jobList);
          retry.start();
          updateProgress();
        }
      }
      else {
        // details:
        StringBuffer sb=new StringBuffer();
        sb.append("<html>");
        sb.append("<body style='font-family: sans-serif; font-size: small'>");
        synchronized(maps_LOCK) {
          String[] jobIds=jobs.keySet().toArray(new String[0]);
          for (String jobId : jobIds) {
            JobStatus jobStatus=jobs.get(jobId);
            if (status.id.equals(jobStatus.status.id)) {
              sb.append("<b style='font-size: medium'>");
              sb.append(jobStatus.translatedName);
              sb.append("</b><p>");
              String details=StringReplace.replaceAll(jobStatus.details, "\n","<br>");
              sb.append(details);
              sb.append("<p>");
            }
          }
        }
        
        area.setText(sb.toString());
        cards.showCard(areaPanel);
        // Moves the caret to the start so the details view opens scrolled to the top.
        area.setCaretPosition(0);
      }
    }
  }
  
  class JobStatus
  {
    String jobID;
    String translatedName;
    String details;
    MassStatus status;
    
    public JobStatus(String jobID, String translatedName, String details, MassStatus status) {
      this.jobID=jobID;
      this.translatedName=translatedName;
      this.details=details;
      this.status=status;
    }
  }
  
  /**
   * Demo listener: retry reports every id again under one fixed status, 50 ms apart, and Cancel or
   * Close ends the JVM.
   */
  static class MassRetry implements MassJobListener
  {
    MassFeedbackPanel mfp;
    MassStatus retryStatus;
    
    public MassRetry(MassFeedbackPanel mfp, MassStatus retryStatus) {
      this.mfp=mfp;
      this.retryStatus=retryStatus;
    }
    
    @Override
    public void retry(ArrayList<String> jobIds) {
      for (String id : jobIds) {
        try{Thread.sleep(50);} catch (Exception e) {}
        // main passes the success status here, so retried jobs move into that row.
        mfp.jobCompleted(id,"Job "+id,null,retryStatus);
      }
    }

    @Override
    public void cancelled() {
      System.exit(0);
    }

    @Override
    public void closed() {
      System.exit(0);
    }
  }
  
  /**
   * Demo that feeds 1000 jobs with randomly chosen outcomes into a test frame.
   */
  public static void main(String[] args) throws Exception {
    Language.loadTranslations();
    JFrame frame=QuaneVikFrame.getTestFrame();
    MassFeedbackPanel mfp=new MassFeedbackPanel("Processing, please wait...");
    frame.setBounds(0,0,450,450);
    frame.getContentPane().add(mfp);
    frame.setVisible(true);
    frame.addWindowListener(new SystemExitWindowListener());
    
    Random r=new Random();
    
    ArrayList<MassStatus> list=new ArrayList<MassStatus>();
    MassStatus ok=new MassStatus("a_ok","Successful",ImageLoader.getImageIcon("images/48/general/tick.png"),false);
    // The list holds 7 success, 2 connection-failure and 1 unknown-error entries, so random picks
    // come out at about 70, 20 and 10 percent.
    for (int i=0; i<7; i++) list.add(ok);
    MassStatus internet=new MassStatus("b_internet","Internet connection failed",ImageLoader.getImageIcon("images/48/general/internet.png"),true);
    for (int i=0; i<2; i++) list.add(internet);
    MassStatus fail=new MassStatus("z_failed","An unknown error occurred",ImageLoader.getImageIcon("images/48/general/error.png"),true);
    for (int i=0; i<1; i++) list.add(fail);
    
    MassRetry retry=new MassRetry(mfp,list.get(0));
    
    mfp.setMassJobListener(retry);
    // Matches the loop below, so progress reaches 1.0 after the last job.
    mfp.setJobCount(1000);
    for (int i=0; i<1000; i++) {
      // The first 20 jobs arrive slowly and the rest quickly, which shows both the early and the
      // fast update paths.
      if (i<20) Thread.sleep(100);
      else Thread.sleep(10);
      MassStatus status=list.get(r.nextInt(list.size()));
      mfp.jobCompleted(""+i, "Job "+i, status.name, status);
    }
    mfp.allJobsComplete();
  }
}
