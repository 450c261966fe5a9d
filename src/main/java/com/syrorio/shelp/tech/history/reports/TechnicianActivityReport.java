/*
 * Builds a technician activity report from session history and writes it to the given stream,
 * either as a PDF of charts or as CSV text. generate pulls batches of sessions from a
 * HistoryDataSource until it returns null. populate adds each session's count and minutes into
 * StatsBlock entries held in the shared stats map: one for all technicians, one per technician,
 * one per group, and one that leaves out a single admin account. Once every batch is in, the
 * blocks are sorted by key, averages are filled in and the output is written. dumpComparison then
 * shows each technician's figures as differences from the average of a comparison set.
 */
package com.syrorio.shelp.tech.history.reports;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.history.HistoryDataSource;

import java.awt.Color;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import utils.simplegraphs.ColorUtil;
import utils.simplegraphs.LayeredBarChart;
import utils.simplegraphs.StackedBarChart;
import utils.simplegraphs.TwinAxisModel;

/**
 * All figures live in fields of the instance, so calling generate twice on one object adds the
 * second run's sessions to the first run's totals.
 */
public class TechnicianActivityReport
{
    /**
     * Series labels used by every chart. The comparison charts append the group average to them.
     */
    String ACCESS  = "Access";
    String SUPPORT = "Support";
    String DEMO    = "Demo";

    /**
     * Listed in the same order in which dumpComparison adds the Access, Support and Demo series to
     * each model.
     */
    Color [] colors = {ColorUtil.ACCESS_COLOR,ColorUtil.SUPPORT_COLOR,ColorUtil.DEMO_COLOR};

    /**
     * Maps a prefixed key to its block. The prefixes keep technicians, groups and the
     * all-technicians block apart even when two of them share a name, and they set the sort order
     * used for output.
     */
    HashMap <String,StatsBlock> stats = new HashMap<String, TechnicianActivityReport.StatsBlock>();

    private DecimalFormat df1 = new DecimalFormat("#############0.#");

    private SimpleDateFormat REPORT_FILENAME = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");


    /**
     * Returns the one block for a key and creates it on first use, so every session for that key
     * adds into the same object. The key is set only when the block is created.
     */
    private StatsBlock getBlock (String key)
    {
        StatsBlock block = stats.get (key);
        if (block == null)
        {
            block = new StatsBlock ();
            block.key = key;
            stats.put (key, block);
        }
        return block;
    }

    private StatsBlock getAllTechs ()
    {
        // The "Z_" prefix makes this block sort after every technician and group block.
        StatsBlock block = getBlock ("Z_ALL");
        block.name = "All Technicians";
        return block;
    }

    private StatsBlock getTech (String name)
    {
        // With the "A_TECH_" prefix, a technician named like a group still gets its own block. The
        // name and flag are set again on each call, which gives the same result every time.
        StatsBlock block = getBlock ("A_TECH_" + name);
        block.name = name;
        block.isTechBlock = true;
        return block;
    }

    private StatsBlock getGroup (String name)
    {
        // The "Excl Admin" set is also built through this method, so it is flagged and drawn as a
        // group.
        StatsBlock block = getBlock ("M_GROUP_" + name);
        block.name = "Group " + name;
        block.isGroup = true;
        return block;
    }

    /**
     * When generatePDF is true, the finished PDF bytes are written to out and out is closed.
     * Otherwise CSV is printed and out is only flushed. Exceptions during output are printed and
     * not thrown to the caller.
     */
    public void generate (boolean generatePDF, OutputStream out, HistoryDataSource source)
    {
        ArrayList <AbstractSession> list = source.getLoadedSessionData ();
        // The loaded batch is processed first, then getNextSessionDataBlock is asked for more
        // until it returns null.
        do
        {
            // Created before the loop, so the all-technicians block exists even when no session
            // qualifies.
            StatsBlock all = getAllTechs ();
            for (AbstractSession session : list)
            {
                String techuser = session.getTechnicianUsername ();
                // Sessions whose username is null or the text "null" are left out of every block,
                // including the all-technicians one.
                if (techuser != null && !techuser.equals ("null"))
                {
                    StatsBlock tech = getTech (techuser);
                    StatsBlock nonadmin = null;
                    String [] groups = source.getGroupsFor (techuser);
                    // Every technician other than QuaneVikAdmin also feeds the "Excl Admin"
                    // group, which compares technicians without that account.
                    if (!techuser.equals ("QuaneVikAdmin")) nonadmin = getGroup ("Excl Admin");

                    // A session is counted once in the all-technicians block and once in its
                    // technician's block. It is also counted once in each group listed for that
                    // technician, so someone in two groups adds the session to both group blocks.
                    populate (session, all);
                    populate (session, tech);

                    for (String group : groups)
                        populate (session, getGroup (group));

                    if (nonadmin != null) populate (session, nonadmin);

                    // comparisons records every set this technician belongs to. The grouped output
                    // later uses it to find each group's members. It is written once per session,
                    // and repeated writes replace the same key.
                    tech.comparisons.put (getAllTechs ().key, getAllTechs ());

                    for (String group : groups)
                        tech.comparisons.put (getGroup (group).key, getGroup (group));

                    if (nonadmin != null) tech.comparisons.put (nonadmin.key, nonadmin);
                }
            }
            list = source.getNextSessionDataBlock ();
        }
        while (list != null);


        // Sorting by lowercased key gives technicians first, then groups, then all technicians,
        // because "a_tech_..." < "m_group_..." < "z_all".
        StatsBlock [] blocks = stats.values ().toArray (new StatsBlock [0]);
        Arrays.sort (blocks, new Comparator <StatsBlock> ()
                {
                    public int compare (StatsBlock o1, StatsBlock o2)
                    {
                        String k1 = o1.key.toLowerCase ();
                        String k2 = o2.key.toLowerCase ();

                        if (k1.equals ("QuaneVikAdmin")) k1 = "aaaaaaaaa_QuaneVikAdmin";
                        if (k2.equals ("QuaneVikAdmin")) k2 = "aaaaaaaaa_QuaneVikAdmin";

                        return k1.compareTo (k2);
                    }
                });

        for (StatsBlock block : blocks)
        {
            // Integer division: 10 total minutes over 3 sessions gives an average of 3. A zero
            // count leaves the average at 0. This has to run before any output, since the charts
            // and dumpComparison read these fields.
            if (block.allCount > 0) block.allAverageMins = block.allTotalMins / block.allCount;
            if (block.accessCount > 0) block.accessAverageMins = block.accessTotalMins / block.accessCount;
            if (block.supportCount > 0) block.supportAverageMins = block.supportTotalMins / block.supportCount;
            if (block.demoCount > 0) block.demoAverageMins = block.demoTotalMins / block.demoCount;
        }

        if (generatePDF)
        {
            SimpleDateFormat sdf  = new SimpleDateFormat ("EEE d MMMM yyyy");
            String           hostname = ServerConfig.get ().hostname;
            // Subtitle shown on every PDF page: today's date, then the server host name.
            String subText = sdf.format (new Date ())+" / "+hostname;

            try
            {
                PdfReportUtil pdf = new PdfReportUtil ();

                String suffix = "";

                String pageTitle = "All Technicians - session counts"+suffix;
                TwinAxisModel model = new TwinAxisModel ();

                // The overview charts draw technician blocks only and skip the admin account.
                // Group and all-technicians blocks get no bars here.
                for (StatsBlock block : blocks)
                    if (block.isTechBlock && !block.name.equals ("QuaneVikAdmin"))
                    {
                        model.add (block.name, ACCESS, block.accessCount);
                        model.add (block.name, SUPPORT, block.supportCount);
                        model.add (block.name, DEMO, block.demoCount);
                    }

                StackedBarChart chart = new StackedBarChart ();
                chart.setModel (model);
                byte [] png = chart.toPNG (1800, 1150);
                pdf.addReportPage (png, pageTitle, subText);


                String pageTitle1 = "All Technicians - Total minutes in session"+suffix;
                TwinAxisModel model1 = new TwinAxisModel ();

                for (StatsBlock block : blocks)
                    if (block.isTechBlock && !block.name.equals ("QuaneVikAdmin"))
                    {
                        model1.add (block.name, ACCESS, block.accessTotalMins);
                        model1.add (block.name, SUPPORT, block.supportTotalMins);
                        model1.add (block.name, DEMO, block.demoTotalMins);
                    }

                StackedBarChart chart1 = new StackedBarChart ();
                chart1.setModel (model1);
                byte [] png1 = chart1.toPNG (1800, 1150);
                pdf.addReportPage (png1, pageTitle1, subText);


                String AVGMINS = "Average minutes in session";
                String pageTitle2 = "All Technicians - Average session minutes"+suffix;
                TwinAxisModel model2 = new TwinAxisModel ();
                for (StatsBlock block : blocks)
                    if (block.isTechBlock && !block.name.equals ("QuaneVikAdmin"))
                    {
                        model2.add (block.name, ACCESS, block.accessAverageMins);
                        model2.add (block.name, SUPPORT, block.supportAverageMins);
                        model2.add (block.name, DEMO, block.demoAverageMins);
                    }

                // The averages page uses a layered chart, while the count and minute pages above
                // use stacked charts.
                LayeredBarChart chart2 = new LayeredBarChart ();
                chart2.setModel (model2);
                byte [] png2 = chart2.toPNG (1800, 1150);
                pdf.addReportPage (png2, pageTitle2, subText);


                // Every block is passed here, but dumpComparison keeps only technician blocks.
                // Each technician, the admin account included, is therefore compared with the
                // all-technicians average.
                dumpComparison (pdf, new PrintStream (out), getAllTechs (), blocks, subText);

                for (StatsBlock block : blocks)
                    if (block.isGroup)
                    {
                        // A group's members are the technicians whose comparisons hold its key.
                        // For "Excl Admin" that is every counted technician except the admin
                        // account.
                        ArrayList <StatsBlock> users = new ArrayList <StatsBlock> ();
                        for (StatsBlock tech : blocks)
                            if (tech.isTechBlock && tech.comparisons.containsKey (block.key))
                                users.add (tech);
                        StatsBlock [] group = users.toArray (new StatsBlock [0]);
                        dumpComparison (pdf, new PrintStream (out), block, group, subText);
                    }


                // The whole PDF is built in memory and written in one call before the stream is
                // closed.
                byte [] data = pdf.finish ();
                out.write (data);
                out.close ();
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
        else
        {
            PrintStream pout = new PrintStream (out);

            // The leading comma leaves an empty cell above the row-label column. Every row ends
            // with a trailing comma.
            pout.print (",");
            for (StatsBlock block : blocks)
                pout.print (block.name + ",");

            // Each metric is one row, with one column per block in sorted order.
            pout.print ("\n" + "Total Sessions,");
            for (StatsBlock block : blocks)
                pout.print (block.allCount + ",");

            pout.print ("\n" + "Access Sessions,");
            for (StatsBlock block : blocks)
                pout.print (block.accessCount + ",");

            pout.print ("\n" + "Support Sessions,");
            for (StatsBlock block : blocks)
                pout.print (block.supportCount + ",");

            pout.print ("\n" + "Demo Sessions,");
            for (StatsBlock block : blocks)
                pout.print (block.demoCount + ",");

            pout.print ("\n" + "Total mins,");
            for (StatsBlock block : blocks)
                pout.print (block.allTotalMins + ",");

            pout.print ("\n" + "Total Access mins,");
            for (StatsBlock block : blocks)
                pout.print (block.accessTotalMins + ",");

            pout.print ("\n" + "Total Support mins,");
            for (StatsBlock block : blocks)
                pout.print (block.supportTotalMins + ",");

            pout.print ("\n" + "Total Demo mins,");
            for (StatsBlock block : blocks)
                pout.print (block.demoTotalMins + ",");

            pout.print ("\n" + "Average mins,");
            for (StatsBlock block : blocks)
                pout.print (block.allAverageMins + ",");

            pout.print ("\n" + "Average Access mins,");
            for (StatsBlock block : blocks)
                pout.print (block.accessAverageMins + ",");

            pout.print ("\n" + "Average Support mins,");
            for (StatsBlock block : blocks)
                pout.print (block.supportAverageMins + ",");

            pout.print ("\n" + "Average Demo mins,");
            for (StatsBlock block : blocks)
                pout.print (block.demoAverageMins + ",");

            try
            {
                // The same comparison tables are appended after the main table. A null pdf selects
                // the CSV branch in dumpComparison.
                dumpComparison (null, pout, getAllTechs (), blocks, null);
                for (StatsBlock block : blocks)
                    if (block.isGroup)
                    {
                        ArrayList <StatsBlock> users = new ArrayList <StatsBlock> ();
                        for (StatsBlock tech : blocks)
                            if (tech.isTechBlock && tech.comparisons.containsKey (block.key))
                                users.add (tech);
                        StatsBlock [] group = users.toArray (new StatsBlock [0]);
                        dumpComparison (null, pout, block, group, null);
                    }
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }

            // Only flushed here. The CSV path leaves the stream open.
            pout.flush ();
        }
    }

    /**
     * Writes a set of technicians as differences from that set's averages: three chart pages when
     * pdf is given, or CSV rows to pout otherwise. Sets with fewer than two blocks produce
     * nothing.
     */
    private void dumpComparison (PdfReportUtil pdf, PrintStream pout, StatsBlock vs, StatsBlock [] group, String subText) throws Exception
    {
        if (group.length <= 1) return;

        if (pdf == null)
        {
            // The first println ends the last row written before this call. The second leaves a
            // blank line between tables.
            pout.println ();
            pout.println ();
        }

        int totalMinsAverage = 0;
        int accessMinsAverage = 0;
        int supportMinsAverage = 0;
        int demoMinsAverage = 0;

        int totalSessionsAverage = 0;
        int accessSessionsAverage = 0;
        int supportSessionsAverage = 0;
        int demoSessionsAverage = 0;

        int techCount = 0;
        double totalMinsCount = 0;
        double accessMinsCount = 0;
        double supportMinsCount = 0;
        double demoMinsCount = 0;
        double totalSessionsCount = 0;
        double accessSessionsCount = 0;
        double supportSessionsCount = 0;
        double demoSessionsCount = 0;

        // Only technician blocks count toward techCount and the sums, so a group or
        // all-technicians block passed in group does not skew the mean.
        for (StatsBlock block : group)
            if (block.isTechBlock)
            {
                techCount++;

                totalSessionsCount += block.allCount;
                accessSessionsCount += block.accessCount;
                supportSessionsCount += block.supportCount;
                demoSessionsCount += block.demoCount;

                totalMinsCount += block.allTotalMins;
                accessMinsCount += block.accessTotalMins;
                supportMinsCount += block.supportTotalMins;
                demoMinsCount += block.demoTotalMins;
            }

        // Each per-technician mean is summed as a double, then truncated toward zero. For example,
        // access counts of 5, 8 and 2 give 15 / 3 = 5, so their bars are 0, +3 and -3.
        totalMinsAverage = (int) (totalMinsCount / techCount);
        accessMinsAverage = (int) (accessMinsCount / techCount);
        supportMinsAverage = (int) (supportMinsCount / techCount);
        demoMinsAverage = (int) (demoMinsCount / techCount);

        totalSessionsAverage = (int) (totalSessionsCount / techCount);
        accessSessionsAverage = (int) (accessSessionsCount / techCount);
        supportSessionsAverage = (int) (supportSessionsCount / techCount);
        demoSessionsAverage = (int) (demoSessionsCount / techCount);


        // Three PDF pages: session counts, total minutes and average minutes, each shown as a
        // difference from the set's baseline.
        if (pdf != null)
        {
            String pageTitle = vs.name + " - session count comparison";
            TwinAxisModel model = new TwinAxisModel ();
            model.setZeropoint ("(see below)");

            for (StatsBlock block : group)
            {
                // The baseline is put in the series label, since the bars show only the difference
                // from it.
                if (block.isTechBlock) model.add (block.name, ACCESS + " (group avg " + accessSessionsAverage + ")", block.accessCount - accessSessionsAverage);
                if (block.isTechBlock) model.add (block.name, SUPPORT + " (group avg " + supportSessionsAverage + ")", block.supportCount - supportSessionsAverage);
                if (block.isTechBlock) model.add (block.name, DEMO + " (group avg " + demoSessionsAverage + ")", block.demoCount - demoSessionsAverage);
            }

            LayeredBarChart chart = new LayeredBarChart ();
            chart.setColors (colors);
            chart.setModel (model);

            byte [] png = chart.toPNG (1800, 1150);
            pdf.addReportPage (png, pageTitle, subText);


            String pageTitle1 = vs.name + " - total minutes in session comparison";
            TwinAxisModel model1 = new TwinAxisModel ();
            model1.setZeropoint ("(see below)");

            for (StatsBlock block : group)
            {
                if (block.isTechBlock) model1.add (block.name, ACCESS + " (group avg " + accessMinsAverage + ")", block.accessTotalMins - accessMinsAverage);
                if (block.isTechBlock) model1.add (block.name, SUPPORT + " (group avg " + supportMinsAverage + ")", block.supportTotalMins - supportMinsAverage);
                if (block.isTechBlock) model1.add (block.name, DEMO + " (group avg " + demoMinsAverage + ")", block.demoTotalMins - demoMinsAverage);
            }

            LayeredBarChart chart1 = new LayeredBarChart ();
            chart1.setColors (colors);
            chart1.setModel (model1);

            byte [] png1 = chart1.toPNG (1800, 1150);
            pdf.addReportPage (png1, pageTitle1, subText);


            String pageTitle2 = vs.name + " - average minutes in session comparison";
            TwinAxisModel model2 = new TwinAxisModel ();
            model2.setZeropoint ("(see below)");

            for (StatsBlock block : group)
            {
                // Average minutes are compared with vs's own averages, which weight each session
                // equally, not with the mean of the technicians' averages. For example, one
                // 30-minute session for A and three 10-minute sessions for B give vs 60 / 4 = 15,
                // while the mean of the two technicians' averages would be 20.
                if (block.isTechBlock) model2.add (block.name, ACCESS + " (group avg " + vs.accessAverageMins + ")", block.accessAverageMins - vs.accessAverageMins);
                if (block.isTechBlock) model2.add (block.name, SUPPORT + " (group avg " + vs.supportAverageMins + ")", block.supportAverageMins - vs.supportAverageMins);
                if (block.isTechBlock) model2.add (block.name, DEMO + " (group avg " + vs.demoAverageMins + ")", block.demoAverageMins - vs.demoAverageMins);
            }

            LayeredBarChart chart2 = new LayeredBarChart ();
            chart2.setColors (colors);
            chart2.setModel (model2);

            byte [] png2 = chart2.toPNG (1800, 1150);
            pdf.addReportPage (png2, pageTitle2, subText);

        }
        else
        {
            // Each CSV row label is followed by " vs " and the comparison set's name.
            String suffix = " vs " + vs.name;

            // The header lists only technician blocks, so its columns line up with the value rows
            // below.
            pout.print (",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print (block.name + ",");

            // The overall session and total-minute rows appear only in the CSV. The PDF charts
            // show per-type values only.
            pout.print ("\n" + "Sessions" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.allCount - totalSessionsAverage) + ",");

            pout.print ("\n" + "Access sessions" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.accessCount - accessSessionsAverage) + ",");

            pout.print ("\n" + "Support sessions" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.supportCount - supportSessionsAverage) + ",");

            pout.print ("\n" + "Demo sesssions" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.demoCount - demoSessionsAverage) + ",");

            pout.print ("\n" + "Total mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.allTotalMins - totalMinsAverage) + ",");

            pout.print ("\n" + "Access mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.accessTotalMins - accessMinsAverage) + ",");

            pout.print ("\n" + "Support mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.supportTotalMins - supportMinsAverage) + ",");

            pout.print ("\n" + "Demo mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.demoTotalMins - demoMinsAverage) + ",");

            // As in the PDF, the average rows subtract vs's session-weighted averages rather than
            // the mean of the technicians' averages.
            pout.print ("\n" + "Average mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.allAverageMins - vs.allAverageMins) + ",");

            pout.print ("\n" + "Average Access mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.accessAverageMins - vs.accessAverageMins) + ",");

            pout.print ("\n" + "Average Support mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.supportAverageMins - vs.supportAverageMins) + ",");

            pout.print ("\n" + "Average Demo mins" + suffix + ",");
            for (StatsBlock block : group)
                if (block.isTechBlock) pout.print ((block.demoAverageMins - vs.demoAverageMins) + ",");

        }
    }



    private void populate (AbstractSession session, StatsBlock stats)
    {
        // Dividing by 60000 treats getDuration as milliseconds. The exact sum is kept in a double
        // field, and each int total is that sum cut to whole minutes. Three 1.5-minute sessions
        // give 4, not 3.
        double mins = (double) session.getDuration() / 60000;
        stats.allCount++;
        stats.allExactMins += mins;
        stats.allTotalMins = (int) stats.allExactMins;

        // A session of any other subtype is counted only in the all-sessions fields, so the three
        // type counts can add up to less than allCount.
        if (session instanceof AccessSession)
        {
            AccessSession acc = (AccessSession) session;
            stats.accessCount++;
            stats.accessExactMins += mins;
            stats.accessTotalMins = (int) stats.accessExactMins;
        }
        else if (session instanceof SupportSession)
        {
            SupportSession sup = (SupportSession) session;
            stats.supportCount++;
            stats.supportExactMins += mins;
            stats.supportTotalMins = (int) stats.supportExactMins;
        }
        else if (session instanceof DemoSession)
        {
            DemoSession demo = (DemoSession) session;
            stats.demoCount++;
            stats.demoExactMins += mins;
            stats.demoTotalMins = (int) stats.demoExactMins;
        }
    }





    /**
     * One accumulation bucket. Counts, exact minutes and totals are filled by populate. The
     * averages are filled by generate only after every batch has been read.
     */
    class StatsBlock
    {
        /**
         * Map key with its kind prefix. name is the label shown in output.
         */
        String key;
        String name;
        /**
         * Technician blocks set isTechBlock and group blocks set isGroup. The all-technicians
         * block sets neither.
         */
        boolean isTechBlock = false;
        boolean isGroup = false;

        int allCount = 0;
        int accessCount = 0;
        int supportCount = 0;
        int demoCount = 0;

        /**
         * Always the matching exact field truncated to whole minutes, recomputed after each
         * session.
         */
        int allTotalMins = 0;
        int accessTotalMins = 0;
        int supportTotalMins = 0;
        int demoTotalMins = 0;

        /**
         * Running sums of fractional minutes. Keeping them avoids losing a fraction of a minute on
         * every session.
         */
        double allExactMins = 0;
        double accessExactMins = 0;
        double supportExactMins = 0;
        double demoExactMins = 0;

        /**
         * Total minutes divided by session count, using whole minutes. The value stays 0 when
         * there are no sessions of that type.
         */
        int allAverageMins = 0;
        int accessAverageMins = 0;
        int supportAverageMins = 0;
        int demoAverageMins = 0;

        /**
         * Only technician blocks fill this map. It holds every set the technician has been counted
         * in, keyed by that set's key.
         */
        HashMap <String, StatsBlock> comparisons = new HashMap <String, TechnicianActivityReport.StatsBlock> ();
    }
}
