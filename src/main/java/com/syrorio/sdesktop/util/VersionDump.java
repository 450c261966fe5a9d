/*
 * Writes a plain-text build report: generation time, version, a licence date, the full build
 * string from Version, then the branch line from hg summary and a condensed hg log. The output
 * path is the first argument if one is given, otherwise SSuiteVersion.txt in the working
 * directory.
 */
package com.syrorio.sdesktop.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import utils.files.PathUtil;
import utils.ostools.RunCommandGetOutput;
import utils.string.Padder;

public class VersionDump {

    public static void main(String[] args) throws Exception{
        File file = new File("SSuiteVersion.txt");
        if (args.length > 0){
            // The argument is passed through PathUtil.makePathNative before it is used as the
            // output path.
            file = new File(PathUtil.makePathNative(args[0]));
        }

        PrintStream pout = new PrintStream(new FileOutputStream(file));

        String lic = "20170703";
        // Reorders the eight-digit string into day/month/year, taking characters 6-7, then 4-5,
        // then 0-3; parseInt drops leading zeros from day and month.
        String licdate = Integer.parseInt(lic.substring(6))+"/" + Integer.parseInt(lic.substring(4,6))+
                "/"+lic.substring(0,4);

        pout.println(Padder.pad("Generated: ",13)+ new Date());
        pout.println(Padder.pad("Version: ",13)+"5.1.0");
        pout.println(Padder.pad("Licensed: ",13)+licdate);
        pout.println(Padder.pad("Build: ",13)+Version.getSsuiteFullBuildVersion());

        pout.println();
        pout.println("HG status:");
        pout.println();

        String output = RunCommandGetOutput.runCommandGetOutput("hg summary")[0];
        output = output.trim();
        // From the summary output, only lines that start with branch, ignoring case, are written.
        String[] lines = output.split("\n");
        for (String line: lines){
            if (line.toLowerCase().startsWith("branch")){
                pout.println(line);
            }
        }

        pout.println();

        output = RunCommandGetOutput.runCommandGetOutput("hg log")[0];
        output = output.trim();
        lines = output.split("\n");
        int N = 0;
        final int MAX = 200;
        boolean date_shown = false;
        boolean change_shown = false;
        // Keeps just the first changeset line and the first date line, which belong to the newest
        // log entry, plus every summary line; N counts written lines and the loop stops once MAX
        // of 200 is reached.
        for (String line: lines){
            boolean add = false;
            if (line.toLowerCase().startsWith("changeset")){
                if (!change_shown){
                    add = true;
                    change_shown = true;
                }
            }else if (line.toLowerCase().startsWith("date")){
                if (!date_shown){
                    add = true;
                    date_shown = true;
                }
            }else if (line.toLowerCase().startsWith("summary")){
                add = true;
            }

            if (add){
                pout.println(line);
                N++;
                if (N >= MAX){
                    break;
                }
            }
        }

        pout.close();
    }

}
