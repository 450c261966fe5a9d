/*
 * Shows session history as a stacked area chart beside three count boxes, one each for support,
 * access and presentation sessions. The constructor lays out the graph and the boxes and gives the
 * boxes one shared width. initWith then stacks the per-slot counts, scales all three graphs to one
 * maximum, and fills each box with its total and duration. Each box's count is tinted with the
 * line colour of its graph layer.
 */
package com.syrorio.shelp.tech.history.metrics;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.history.HistoryMetrics;

import java.awt.Color;

import javax.swing.JPanel;

import utils.swing.MiniLineStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class MetricsHeader {

	/**
	 * Each layer has a dark line colour and a lighter fill; the line colours also tint the numbers
	 * in the matching count boxes.
	 */
	public static final Color 
		BLUE_LINE = new Color(100, 116, 200),
		GREEN_LINE = new Color(70, 170, 60),
		YELLOW_LINE = new Color(186, 160, 60),
		BLUE_FILL = new Color(160, 180, 255),
		GREEN_FILL = new Color(167, 239, 167),
		YELLOW_FILL = new Color(230, 220, 120);
	
	private GbPanel rootComponent = new GbPanel();
	private MiniStatGraphPanel graphPanel = new MiniStatGraphPanel();
	private SessionCountPanel supportSessionPanel = new SessionCountPanel(Language.get("SUPPORT")); 
	private SessionCountPanel accessSessionPanel = new SessionCountPanel(Language.get("ACCESS")); 
	private SessionCountPanel presentationsSessionPanel = new SessionCountPanel(Language.get("PRESENTATIONS")); 

	public JPanel getRootComponent(){
		return rootComponent;
	}
	
	public MetricsHeader(){

		rootComponent.add(graphPanel,0,0,1,1,1,1,10,1);
		rootComponent.add(supportSessionPanel.getRootComponent(),1,0,1,1,0,1,
				10,1,new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(accessSessionPanel.getRootComponent(),2,0,1,1,0,1,
				10,1,new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(presentationsSessionPanel.getRootComponent(),3,0,1,1,0,1,
				10,1,new ScaledInsets(0, 10, 0, 0));

		// Each box starts at its own measured title width, and all are widened to the largest, so
		// 80, 70 and 120 give 120 for each and the boxes line up evenly.
		int maxWidth = Math.max(supportSessionPanel.getWidth(), Math.max(accessSessionPanel.getWidth(), presentationsSessionPanel.getWidth()));

		// Replaces the count colour each box set for itself during its own setup.
		supportSessionPanel.setColorForeground(BLUE_LINE);
		accessSessionPanel.setColorForeground(GREEN_LINE);
		presentationsSessionPanel.setColorForeground(YELLOW_LINE);
		
		supportSessionPanel.setWidth(maxWidth);
		accessSessionPanel.setWidth(maxWidth);
		presentationsSessionPanel.setWidth(maxWidth);
	}

	/**
	 * Returns the largest value times 1.1 to leave headroom above the top line, e.g. 50 gives
	 * 55.0; an empty array or one holding only negatives gives 0.
	 */
	private double getMax(long[] data){
		long max = 0;
		for(long l: data) max = Math.max(max,l);
		return max * 1.1;
	}

	/**
	 * Widens each count to double, keeping length and order, since the graphs are fed double
	 * arrays.
	 */
	private double[] asDoubleArray(long[] array){
		double[] data = new double[array.length];
		for(int i=0;i<data.length;i++){
			data[i] = array[i];
		}
		return data;
	}
	
	/**
	 * Adds every value into a long; an empty array gives 0.
	 */
	private long sum(long[] array){
		long result = 0;
		for(long l: array) result += l;
		return result;
	}
	
	/**
	 * Reads the three count series and the total durations from the metrics, then builds the
	 * stacked graphs and fills the three boxes.
	 */
	public void initWith(HistoryMetrics metrics){
		
		long[] supportSessionsStacked = metrics.getAllSupportSessionCounts();
		long[] accessSessionsStacked = metrics.getAllAccessSessionCounts();
		long[] presentationSessionsStacked = metrics.getAllPresentationSessionCounts();

		// The arrays above are added to in place below; the per-type totals further down are
		// summed from these separately fetched arrays.
		long[] supportSessions = metrics.getAllSupportSessionCounts();
		long[] accessSessions = metrics.getAllAccessSessionCounts();
		long[] presentationSessions = metrics.getAllPresentationSessionCounts();

		// In each slot, support becomes support plus access plus presentation and access becomes
		// access plus presentation, so each line sits on the layers beneath it; counts 3, 2 and 1
		// give 6, 3 and 1. The access and presentation arrays must be at least as long as the
		// support array.
		for(int i=0;i<supportSessionsStacked.length;i++){
			supportSessionsStacked[i] += accessSessionsStacked[i] + presentationSessionsStacked[i];
			accessSessionsStacked[i] += presentationSessionsStacked[i];
		}
		
		// One shared maximum across all layers keeps them on the same vertical scale, so the
		// stacked lines keep their order.
		double max = getMax(accessSessionsStacked);
		max = Math.max(max, getMax(supportSessionsStacked));
		max = Math.max(max, getMax(presentationSessionsStacked));
		
		graphPanel.addGraph(
				new MiniLineStatGraph(Color.WHITE, new Color[]{BLUE_FILL,BLUE_LINE}, max), 
				asDoubleArray(supportSessionsStacked));
		graphPanel.addGraph(
				new MiniLineStatGraph(Color.WHITE, new Color[]{GREEN_FILL,GREEN_LINE}, max), 
				asDoubleArray(accessSessionsStacked));
		graphPanel.addGraph(
				new MiniLineStatGraph(Color.WHITE, new Color[]{YELLOW_FILL,YELLOW_LINE}, max), 
				asDoubleArray(presentationSessionsStacked));
		
		// The long total is cast to int, so a total beyond Integer.MAX_VALUE wraps.
		supportSessionPanel.initWith((int)sum(supportSessions), metrics.getTotalSupportDuration());
		accessSessionPanel.initWith((int)sum(accessSessions), metrics.getTotalAccessDuration());
		presentationsSessionPanel.initWith((int)sum(presentationSessions), metrics.getTotalPresentationDuration());

	}		

	/**
	 * Only the root and the graph panel take the colour; the count boxes keep their own
	 * backgrounds.
	 */
	public void setBackground(Color c){
		rootComponent.setBackground(c);
		graphPanel.setBackground(c);
	}
}
