/*
 * Writes a plain-text build report to SSuiteVersion.txt, or to the path given as the first
 * argument, and fills it partly from the Mercurial command line. A header with the generation
 * time, version, licence date and full build string comes first, followed by the branch lines of
 * hg summary and a filtered extract of hg log.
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
	public static void main(String[] args) throws Exception {

		File file = new File("SSuiteVersion.txt");
		if(args.length > 0)
			file = new File(PathUtil.makePathNative(args[0]));

		PrintStream pout = new PrintStream(new FileOutputStream(file));

		String lic = "20170703";
		// Reorders the yyyyMMdd string into day/month/year; parseInt drops leading zeros from day
		// and month, so 05 becomes 5.
		String licdate = (Integer.parseInt(lic.substring(6))) + "/" +
						 (Integer.parseInt(lic.substring(4,6))) + "/" +
						 (lic.substring(0,4));

		pout.println(Padder.pad("Generated: ", 13) + new Date());
		pout.println(Padder.pad("Version: ", 13) + 5 + "." + 1 + "." + 4);
		pout.println(Padder.pad("Licensed: ", 13) + licdate);
		pout.println(Padder.pad("Build: ", 13) + Version.getSsuiteFullBuildVersion());
		pout.println();
		pout.println("HG status:");
		pout.println();
		String output = RunCommandGetOutput.runCommandGetOutput("hg summary")[0];
		output = output.trim();
		String[] lines = output.split("\n");
		for(String line : lines) {
			if(line.toLowerCase().startsWith("branch")) {
				pout.println(line);
			}
		}

		pout.println();

		output = RunCommandGetOutput.runCommandGetOutput("hg log")[0];
		output = output.trim();
		lines = output.split("\n");
		// Only the first changeset line and the first date line are kept, every summary line is
		// kept, and printing stops once MAX lines have been written.
		int N = 0;
		int MAX = 200;
		boolean dateShown = false;
		boolean changeShown = false;
		for(String line : lines) {
			boolean add = false;
			if(line.toLowerCase().startsWith("changeset")) {
				if(!changeShown) {
					add = true;
					changeShown = true;
				}
			} else if(line.toLowerCase().startsWith("date")) {
				if(!dateShown) {
					add = true;
					dateShown = true;
				}
			} else if(line.toLowerCase().startsWith("summary")) {
				add = true;
			}

			if(add) {
				pout.println(line);
				N++;
				if(N >= MAX)
					break;
			}
		}

		pout.close();
	}

}
