package com.syrorio.shelp.proxy.logging;

import com.syrorio.utils.Debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class EmailTemplateLoader {

	/**
	 * Loads the email config template to be used.
	 * <p>
	 * <li>First line is the email subject
	 * <li>Any lines starting with '#' are treated as comments.
	 * <li>After this it is all considered the content of the email, with all
	 * commented lines removed.
	 * <p>
	 * 
	 * If the template is not found or cannot be read, the subject and content
	 * read so far (empty by default) are returned.
	 * 
	 * @param file
	 *            - the template configuration file to be loaded.
	 * @return the subject and the content of the given template.
	 */
	public static String[] processTemplateFile(File file) {
		// If the file is not found, fallback to the default template file.
		if (!file.exists()) {
			// Example: "mail.txt" falls back to "mail.txt.default".
			file = new File(file.getAbsolutePath() + ".default");
		}

		// Index 0 is the subject, index 1 the content.
		String result[] = { "", "" };

		// If we get to here and we still don't have a file then use the default
		// minimal template
		if (!file.exists()) {
			Debugger.info("[Server Config] Email template not found: " + file);
			return result;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			int status = 0;
			String line = reader.readLine();
			while (line != null) {
				// Trimmed before the '#' test, so indented comments are also dropped and content
				// lines lose their indentation.
				line = line.trim();
				if (!line.startsWith("#")) {
					// The first non-comment line is the subject, even if it is blank.
					if (status == 0) {
						result[0] = line;
						status = 1;
					} else {
						// Lines are joined with "\n" without a leading newline; blank lines are
						// dropped until some content exists.
						if (result[status].length() > 0) {
							result[status] += "\n" + line;
						} else {
							result[status] += line;
						}
						status = 1;
					}
				}
				line = reader.readLine();
			}
			Debugger.info("[Server Config] Processed email template file: " + file);
		} catch (Throwable t) {
			Debugger.error("[Server Config] Error reading template '" + file + "' (" + t.getMessage() + ")");
		} finally {
			try {
				// reader is still null if opening failed; the resulting exception is ignored here.
				reader.close();
			} catch (Throwable t) {
			}
		}
		return result;
	}
}
