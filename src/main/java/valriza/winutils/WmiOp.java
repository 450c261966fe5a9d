package valriza.winutils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.Consumer;

import utils.ostools.OS;

/**
 * Runs WMI queries (through PowerShell's Get-CimInstance) and hands each result row to a
 * callback as Properties, keyed by property name. Elsewhere than Windows there is no WMI and
 * no row is handed over.
 */
public class WmiOp {

	/** Calls rowProcessor once per row of the WQL query's result. */
	public static void queryAndProcessWMI(String wql, Consumer<Properties> rowProcessor) {
		if (!OS.isWindows()) return;
		String ps = "[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false; "
				+ "Get-CimInstance -Query '" + wql.replace("'", "''") + "' | Select-Object -Property * -ExcludeProperty Cim*"
				+ " | ConvertTo-Csv -NoTypeInformation";
		try {
			Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", ps).redirectErrorStream(false).start();
			p.getOutputStream().close();
			ArrayList<String> header = null;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				ArrayList<String> row;
				while ((row = readCsvRow(r)) != null) {
					if (header == null) {
						header = row;
						continue;
					}
					Properties props = new Properties();
					for (int i = 0; i < header.size() && i < row.size(); i++) props.setProperty(header.get(i), row.get(i));
					rowProcessor.accept(props);
				}
			}
			p.waitFor();
		} catch (Exception x) {
			System.out.println("[WmiOp] Query failed (" + wql + "): " + x);
		}
	}

	/** One CSV record; quoted fields may hold commas, doubled quotes and line breaks. */
	private static ArrayList<String> readCsvRow(BufferedReader r) throws java.io.IOException {
		String line = r.readLine();
		if (line == null) return null;
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder f = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						f.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						f.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == ',') {
					fields.add(f.toString());
					f.setLength(0);
				} else {
					f.append(c);
				}
			}
			if (!quoted) break;
			line = r.readLine();
			if (line == null) break;
			f.append('\n');
		}
		fields.add(f.toString());
		return fields;
	}
}
