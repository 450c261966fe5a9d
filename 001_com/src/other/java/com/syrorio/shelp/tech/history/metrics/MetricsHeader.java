/*
 * Builds the header row of a metrics page: one stacked line graph of session counts beside four
 * count panels for support, access, presentations and remote work. The constructor lays out the
 * empty panels, colours them and gives them a common width. initWith must then be called with a
 * HistoryMetrics. It turns the per-period counts into cumulative stacks, draws every series on one
 * shared scale, and hands each panel its raw total and duration.
 */
package com.syrorio.shelp.tech.history.metrics;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.history.HistoryMetrics;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

import utils.progtools.maths.MathUtils;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.graphs.MiniLineStatGraph;
import utils.swing.graphs.MiniStatGraphPanel;
import utils.swing.layout.GbPanel;

/**
 * Displays the header for metrics pages: a graph of the session counts
 * followed by the session count and duration of each session type.
 */
public class MetricsHeader {
	/**
	 * Line colours, paired by name with the fill colours below; each session type uses its line
	 * colour for both its graph series and the text of its count panel.
	 */
	public static final Color BLUE_LINE = new Color(100, 116, 200);
	public static final Color GREEN_LINE = new Color(70, 170, 60);
	public static final Color YELLOW_LINE = new Color(186, 160, 60);
	public static final Color CYAN_LINE = new Color(127, 96, 228);

	public static final Color BLUE_FILL = new Color(160, 180, 255);
	public static final Color GREEN_FILL = new Color(167, 239, 167);
	public static final Color YELLOW_FILL = new Color(230, 220, 120);
	public static final Color CYAN_FILL = new Color(167, 161, 228);

	private GbPanel rootComponent = new GbPanel();


	public JPanel getRootComponent() {
		return rootComponent;
	}

	private MiniStatGraphPanel graphPanel;
	private SessionCountPanel supportSessionPanel;
	private SessionCountPanel accessSessionPanel;
	private SessionCountPanel presentationsSessionPanel;
	private SessionCountPanel remoteWorkSessionPanel;

	public MetricsHeader() {
		graphPanel = new MiniStatGraphPanel();
		supportSessionPanel = new SessionCountPanel(Language.get("SUPPORT"));
		accessSessionPanel = new SessionCountPanel(Language.get("ACCESS"));
		presentationsSessionPanel = new SessionCountPanel(Language.get("PRESENTATIONS"));
		remoteWorkSessionPanel = new SessionCountPanel(Language.get("REMOTE_WORK"));

		rootComponent.add(graphPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		rootComponent.add(supportSessionPanel.getRootComponent(), 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(accessSessionPanel.getRootComponent(), 2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(presentationsSessionPanel.getRootComponent(), 3, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(remoteWorkSessionPanel.getRootComponent(), 4, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));

		// The widest of the four count panels sets the width applied to all of them below, so
		// their columns come out equal.
		int maxWidth = MathUtils.getMax(supportSessionPanel.getWidth(), accessSessionPanel.getWidth(), presentationsSessionPanel.getWidth(), remoteWorkSessionPanel.getWidth());

		supportSessionPanel.setColorForeground(BLUE_LINE);
		accessSessionPanel.setColorForeground(GREEN_LINE);
		presentationsSessionPanel.setColorForeground(YELLOW_LINE);
		remoteWorkSessionPanel.setColorForeground(CYAN_LINE);

		supportSessionPanel.setWidth(maxWidth);
		accessSessionPanel.setWidth(maxWidth);
		presentationsSessionPanel.setWidth(maxWidth);
		remoteWorkSessionPanel.setWidth(maxWidth);
	}



	/**
	 * Returns the largest value times 1.1 so the top of the graph keeps ten percent headroom; for
	 * {3, 10, 7} it gives about 11.0. Because it starts from 0, an empty array yields 0.
	 */
	private double getMax(long[] data) {
		long max = 0;

		for(long l : data){
			max = Math.max(max, l);
		}

		return max * 1.1;
	}

	private double[] asDoubleArray(long[] array){
		double[] data = new double[array.length];

		for(int i = 0; i < data.length; i++){
			data[i] = array[i];
		}

		return data;
	}

	private long sum(long[] array) {
		long result = 0;

		for(long l : array){
			result += l;
		}

		return result;
	}

	public void initWith(HistoryMetrics metrics){
		// The stacking loop below rewrites these arrays in place, so afterwards they hold
		// cumulative values. The raw counts for the totals come from the second set of fetches
		// that follows.
		long[] supportSessionsStacked = metrics.getAllSupportSessionCounts();
		long[] accessSessionsStacked = metrics.getAllAccessSessionCounts();
		long[] presentationSessionsStacked = metrics.getAllPresentationSessionCounts();
		long[] remoteWorkSessionsStacked = metrics.getAllRemoteWorkSessionCounts();

		long[] supportSessions = metrics.getAllSupportSessionCounts();
		long[] accessSessions = metrics.getAllAccessSessionCounts();
		long[] presentationSessions = metrics.getAllPresentationSessionCounts();
		long[] remoteWorkSessions = metrics.getAllRemoteWorkSessionCounts();

		// Stacks each index from the bottom up: remote work is unchanged, presentations adds
		// remote work, access adds both, and support adds all three. Each line reads arrays that
		// the following lines have not yet changed, so the order matters. With support 2, access
		// 3, presentations 1 and remote work 4, the stacks become 10, 8, 5 and 4. The loop runs
		// over the support array's length, so the other arrays must be at least that long.
		for(int i = 0; i < supportSessionsStacked.length; i++){
			supportSessionsStacked[i] += accessSessionsStacked[i] + presentationSessionsStacked[i] + remoteWorkSessionsStacked[i];
			accessSessionsStacked[i] += presentationSessionsStacked[i] + remoteWorkSessionsStacked[i];
			presentationSessionsStacked[i] += remoteWorkSessionsStacked[i];
		}

		// Every graph shares one maximum taken over all four stacks, so the curves use the same
		// vertical scale and the stacked bands line up.
		double max = getMax(accessSessionsStacked);
		max = Math.max(max, getMax(supportSessionsStacked));
		max = Math.max(max, getMax(presentationSessionsStacked));
		max = Math.max(max, getMax(remoteWorkSessionsStacked));

		graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{BLUE_FILL, BLUE_LINE}, max), asDoubleArray(supportSessionsStacked));
		graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{GREEN_FILL, GREEN_LINE}, max), asDoubleArray(accessSessionsStacked));
		graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{YELLOW_FILL, YELLOW_LINE}, max), asDoubleArray(presentationSessionsStacked));
		graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{CYAN_FILL, CYAN_LINE}, max), asDoubleArray(remoteWorkSessionsStacked));

		// Totals are summed from the unstacked counts and then cast to int for the panel.
		supportSessionPanel.initWith((int)sum(supportSessions), metrics.getTotalSupportDuration());
		accessSessionPanel.initWith((int)sum(accessSessions), metrics.getTotalAccessDuration());
		presentationsSessionPanel.initWith((int)sum(presentationSessions), metrics.getTotalPresentationDuration());
		remoteWorkSessionPanel.initWith((int)sum(remoteWorkSessions), metrics.getTotalRemoteWorkDuration());
	}

	/**
	 * Only the root and the graph take the new colour; the count panels keep their own background.
	 */
	public void setBackground(Color c) {
		rootComponent.setBackground(c);
		graphPanel.setBackground(c);
	}

}
