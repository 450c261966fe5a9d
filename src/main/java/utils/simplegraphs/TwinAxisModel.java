/*
 * Stores one double per pair of x and y head strings and records each axis's heads in order of
 * first appearance. invertXandY swaps which list each getter returns and swaps the arguments of
 * get, so a chart can be transposed without changing the stored data.
 */
package utils.simplegraphs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple model of datapoints under TWO different ways of dividing it up
 * Useful for dual axes
 */
public class TwinAxisModel {

    String zeropoint = "0";
    ArrayList<String> xheads = new ArrayList<>();
    ArrayList<String> yheads = new ArrayList<>();
    
    HashMap<String, Double> data = new HashMap<>();

    boolean invert = false;

    public void setZeropoint(String d){
        this.zeropoint = d;
    }

    public void invertXandY(boolean b){
        this.invert =b;
    }
    
    private String getKey(String xaxis, String yaxis){
        // Joins both names with fixed prefixes into one map key; adding the same pair again
        // replaces the earlier value.
        return "X~"+xaxis+"_Y~"+yaxis;
    }

    public void add(String xaxis, String yaxis, double datapoint){
        // contains is a linear scan, so duplicate heads are never added and order of first
        // appearance is kept.
        if(!xheads.contains(xaxis))xheads.add(xaxis);
        if(!yheads.contains(yaxis))yheads.add(yaxis);
        data.put(getKey(xaxis, yaxis), Double.valueOf(datapoint));
    }

    public ArrayList<String> getXHeads(){
        if(invert)return yheads;
        return xheads;
    }

    public ArrayList<String> getYHeads(){
        if(invert)return xheads;
        return yheads;
    }

    /**
     * Returns null for any pair never added.
     */
    public Double get(String xhead, String yhead){
        if(invert)return data.get(getKey(yhead, xhead));
        return data.get(getKey(xhead, yhead));
    }



}
