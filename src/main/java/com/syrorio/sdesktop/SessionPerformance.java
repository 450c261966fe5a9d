/*
 * Holds one sample of session performance statistics: connection stats for each side, three
 * histograms, display and update settings, screen rectangles and file-transfer totals. The Message
 * constructor and toMessage are a matched pair that read and write the fields in one fixed order.
 * On read, the trailing fields are optional, so shorter messages still parse and leave those
 * fields at their defaults. toXML renders attributes, per-side elements, displays and two
 * percentage band tables. toString gives a one-line summary followed by bucket lines, and
 * toProperties stores only that summary line.
 */
package com.syrorio.sdesktop;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.string.HexData;
import utils.switches.Switches;
import utils.xml.XML14Util;

public class SessionPerformance
{
    String techLogin;
    int sliceID;
    String remoteID;
    String techNetID;
    String custNetID;
    NodeLinkStats local;
    NodeLinkStats remote;
    RTTBuckets apprtt;
    RTTBuckets screentimes;
    BandwidthBuckets screensizes;
    long sampleDuration;
    boolean isEnd;
    /**
     * Defaults to construction time. It is replaced by the sender's value when the message carries
     * one.
     */
    long created = System.currentTimeMillis();
    /**
     * Stays 0 unless the message carried a created time; in that case it is the local clock at
     * parse time.
     */
    long received;
    String nlSessionID;
    String shSessionID;
    int updateDelayMs;
    int colourDepth;
    boolean colour;
    boolean slowFiltering;
    int totalFilesTransferred;        // total number of file transfers opened during timeframe
    long totalBytesTransferred;  // number of bytes transferred during timeframe
    /**
     * May be null; toMessage writes a null array the same way as an empty one, as count 0.
     */
    Rectangle[] screenDimensions;
    
    public SessionPerformance()
    {
    }
    
    /**
     * Reads fields in exactly the order toMessage appends them, so any change to one side must be
     * made to the other.
     */
    public SessionPerformance(Message m)
    {
        techLogin = m.getNextString();
        
        // A boolean presence flag comes before each optional stats block; the byte array is read
        // only when the flag is true.
        if (m.getNextBoolean())
            local = NodeLinkStats.fromBytes(m.getNextByteArray());
        
        if (m.getNextBoolean())
            remote = NodeLinkStats.fromBytes(m.getNextByteArray());
        
        // Each histogram is a count-prefixed list of ints. A zero count yields an empty array
        // rather than null.
        apprtt = new RTTBuckets();
        apprtt.rtts = readIntValues(m);
        
        screentimes = new RTTBuckets();
        screentimes.rtts = readIntValues(m);
        
        screensizes = new BandwidthBuckets();
        screensizes.bytes = readIntValues(m);
        
        sampleDuration = m.getNextLong();
        isEnd = m.getNextBoolean();
        nlSessionID = m.getNextString();
        colour = m.getNextBoolean();
        slowFiltering = m.getNextBoolean();
        colourDepth = m.getNextInt();
        updateDelayMs = m.getNextInt();
        remoteID = m.getNextString();
        techNetID = m.getNextString();
        custNetID = m.getNextString();
        
        // sliceID is in the stream only when this switch is on, so writer and reader must agree on
        // it or every later field shifts.
        if (Switches.SH_enhancement_2783401_3_indexedPerfStats && m.hasNext())
        {
            sliceID = m.getNextInt();
        }
        
        // The remaining fields are each read only when data remains, so a message that ends here
        // leaves them null, zero or at their defaults.
        if (m.hasNext()) shSessionID = m.getNextString();
        
        if (m.hasNext())
        {
            screenDimensions = readRectangles(m);
        }
        
        // File count and byte total are read as a pair; the byte total is read without checking
        // for more data.
        if (m.hasNext())
        {
        	totalFilesTransferred = m.getNextInt();
        	totalBytesTransferred = m.getNextLong();
        }
        if (m.hasNext())
        {
        	created = m.getNextLong();
        	received = System.currentTimeMillis();
        }
    }
    
    /**
     * Rejects a negative count before anything is allocated from it.
     */
    private static int readCount(Message m)
    {
        int count = m.getNextInt();
        if (count < 0)
            throw new IllegalArgumentException("Invalid element count: " + count);
        return count;
    }
    
    /**
     * Starts with at most 16 slots instead of trusting the claimed count, then grows only while
     * elements really arrive. For count 40, the array starts at 16, grows to 32 at i = 16 and to
     * min(40, 64) = 40 at i = 32.
     */
    private static long[] readIntValues(Message m)
    {
        int count = readCount(m);
        long[] values = new long[Math.min(count, 16)];
        for (int i = 0; i < count; i++)
        {
            // Checking before every read turns a truncated message into an exception that says how
            // many elements arrived.
            if (!m.hasNext())
                throw new IllegalArgumentException("Message ended after " + i + " of " + count + " elements");
            if (i == values.length)
                values = Arrays.copyOf(values, (int) Math.min(count, 2L * i));
            values[i] = m.getNextInt();
        }
        return values;
    }
    
    /**
     * Each rectangle takes four ints in the order x, y, width, height. hasNext is checked only
     * before the first of the four.
     */
    private static Rectangle[] readRectangles(Message m)
    {
        int count = readCount(m);
        List<Rectangle> rectangles = new ArrayList<Rectangle>(Math.min(count, 16));
        for (int i = 0; i < count; i++)
        {
            if (!m.hasNext())
                throw new IllegalArgumentException("Message ended after " + i + " of " + count + " elements");
            rectangles.add(new Rectangle(m.getNextInt(),
                    m.getNextInt(),
                    m.getNextInt(),
                    m.getNextInt()));
        }
        return rectangles.toArray(new Rectangle[rectangles.size()]);
    }
    
    /**
     * Writes a count for each histogram, so the writer and readIntValues stay aligned even when a
     * bucket object is absent.
     */
    public Message toMessage()
    {
        Message m = new Message();
        m.append(this.techLogin);
        
        // Same presence-flag scheme the constructor expects: true followed by the bytes, or a lone
        // false.
        if (local != null)
        {
            m.append(true);
            m.append(local.toBytes());
        }
        else
        {
            m.append(false);
        }
        
        if (remote != null)
        {
            m.append(true);
            m.append(remote.toBytes());
        }
        else
        {
            m.append(false);
        }
        
        // A null bucket or array is written as count 0, which the reader turns into an empty array
        // rather than null.
        if (apprtt!= null && apprtt.rtts!= null)
        {
            // Values are narrowed to int, matching getNextInt in readIntValues; a value above
            // Integer.MAX_VALUE would not survive the round trip.
            m.append(apprtt.rtts.length);
            
            for (int i = 0; i<apprtt.rtts.length; i++)
                m.append((int) apprtt.rtts[i]);
        }
        else
        {
            m.append(0);
        }
        
        if (screentimes != null && screentimes.rtts != null)
        {
            m.append(screentimes.rtts.length);
            
            for (int i = 0; i<screentimes.rtts.length; i++)
                m.append((int) screentimes.rtts[i]);
        }
        else
        {
            m.append(0);
        }
        
        if (screensizes != null && screensizes.bytes != null)
        {
            m.append(screensizes.bytes.length);
            
            for (int i = 0; i<screensizes.bytes.length; i++)
                m.append((int) screensizes.bytes[i]);
        }
        else
        {
            m.append(0);
        }
        
        m.append(sampleDuration);
        m.append(isEnd);
        m.append(nlSessionID);
        m.append(colour);
        m.append(slowFiltering);
        m.append(colourDepth);
        m.append(updateDelayMs);
        m.append(remoteID);
        m.append(techNetID);
        m.append(custNetID);
        
        if (Switches.SH_enhancement_2783401_3_indexedPerfStats)
        {
            m.append(sliceID);
        }
        
        // shSessionID, display count, file totals and created are always written, so every
        // optional read in the constructor finds its data.
        m.append(shSessionID);
        
        if (screenDimensions == null)
        {
            m.append(0);
        }
        else
        {
            m.append(screenDimensions.length);
            
            for (Rectangle screenDimension : screenDimensions)
            {
                m.append(screenDimension.x);
                m.append(screenDimension.y);
                m.append(screenDimension.width);
                m.append(screenDimension.height);
            }
        }
        
        m.append(totalFilesTransferred);
        m.append(totalBytesTransferred);
        m.append(created);
        
        return m;
    }
    
    /**
     * Adds the connection type label and the failure count, with the count wrapped in *** when it
     * is above zero so it stands out.
     */
    private void appendStats(StringBuffer sb, NodeLinkStats stats)
    {
        if (stats == null) return;
        
        long length = (stats.currentTime-stats.sessionStarted)/1000;
        sb.append("Type:").append(getType(stats));
        
        if (stats.diedTimes > 0)
        {
            sb.append(", Failures:***").append(stats.diedTimes).append("***");
        }
        else
        {
            sb.append(", Failures:").append(stats.diedTimes);
        }
    }
    
    /**
     * Maps connection type codes 0 to 6 to labels; a null stats object or any other code gives an
     * empty string.
     */
    public String getType(NodeLinkStats stats)
    {
        if (stats == null) return "";
        if (stats.type == 0) return "HTTP";
        if (stats.type == 1) return "SSL";
        if (stats.type == 2) return "TCP";
        if (stats.type == 3) return "ProxiedUDP";
        if (stats.type == 4) return "DirectUDP";
        if (stats.type == 5) return "ProxyTCP";
        if (stats.type == 6) return "UdpNLtoServer";
        return "";
    }
    
    /**
     * Uses the same codes as getType, except that codes 3 and 4 get shorter UDP labels.
     */
    public String getTypeShort(NodeLinkStats stats)
    {
        if (stats == null) return "";
        if (stats.type == 0) return "HTTP";
        if (stats.type == 1) return "SSL";
        if (stats.type == 2) return "TCP";
        if (stats.type == 3) return "UDP 4*";
        if (stats.type == 4) return "UDP 5*";
        if (stats.type == 5) return "ProxyTCP";
        if (stats.type == 6) return "UdpNLtoServer";
        return "";
    }
    
    /**
     * Writes attributes only; the caller has opened the element and closes it with "/>". AppTP
     * truncates maxReadRateKB to a whole number before adding "kb/s".
     */
    private void appendStatsXML(StringBuffer sb, NodeLinkStats stats, int indent)
    {
        if (stats == null) return;
        sb.append(" Type=\"").append(XML14Util.escape(getType(stats))).append("\"");
        sb.append(" AppTP=\"").append(XML14Util.escape(((int) (stats.maxReadRateKB)) + "kb/s")).append("\"");
        
        sb.append(" Failures=\"").append(XML14Util.escape("" + stats.diedTimes)).append("\"");
    }
    
    public String getNLSessionID()
    {
        return nlSessionID;
    }
    
    public String getSHSessionID()
    {
        return shSessionID;
    }
    
    /**
     * Renders into a new buffer, so the returned string holds only this element.
     */
    public String toXML(int indent)
    {
        StringBuffer buffer = new StringBuffer();
        toXML(buffer, indent);
        return buffer.toString();
    }
    
    /**
     * Appends to the caller's buffer and returns that buffer's whole contents, including anything
     * it held before this call.
     */
    public String toXML(StringBuffer buffer, int indent)
    {
        buffer.append(XML14Util.getIndent(indent)).append("<SessionPerformance");
        buffer.append(" User=\"").append(XML14Util.escape(techLogin)).append("\"");
        buffer.append(" NL=\"").append(XML14Util.escape(nlSessionID)).append("\"");
        buffer.append(" Entity=\"").append(XML14Util.escape(remoteID)).append("\"");
        buffer.append(" TechNet=\"").append(XML14Util.escape(techNetID)).append("\"");
        buffer.append(" CustNet=\"").append(XML14Util.escape(custNetID)).append("\"");
        // The first IGNORE_FIRST_MS are left out and the rest is shown in whole seconds, clamped
        // at zero. A sample 5500 ms longer than that offset shows "5s"; a shorter sample shows
        // "0s".
        buffer.append(" Sample=\"").append(XML14Util.escape(Math.max(0,(sampleDuration-RTTBuckets.IGNORE_FIRST_MS)/1000) + "s")).append("\"");
        // Always written; sliceID stays 0 when the message did not carry it.
        buffer.append(" Index=\"").append(XML14Util.escape(sliceID + "")).append("\"");
        buffer.append(" Slice=\"").append(XML14Util.escape(isEnd ? "Final" : "Interim")).append("\"");
        buffer.append(" Colour=\"").append(XML14Util.escape(colour ? "Color" : "B+W")).append("\"");
        buffer.append(" Filtering=\"").append(XML14Util.escape(slowFiltering ? "Fine" : "Coarse")).append("\"");
        buffer.append(" Depth=\"").append(XML14Util.escape(colourDepth + "")).append("\"");
        buffer.append(" Updates=\"").append(XML14Util.escape(updateDelayMs + "ms")).append("\"");
        buffer.append(" FileTransferCount=\"").append(XML14Util.escape(totalFilesTransferred + "")).append("\"");
        buffer.append(" FileTransferSize=\"").append(XML14Util.escape(totalBytesTransferred + "")).append("\"");
        buffer.append(">\n");
        
        if (local != null)
        {
            buffer.append(XML14Util.getIndent(indent+1)).append("<TechSide");
            appendStatsXML(buffer, local, indent+2);
            buffer.append("/>\n");
        }
        
        if (remote != null)
        {
            buffer.append(XML14Util.getIndent(indent+1)).append("<CustSide");
            appendStatsXML(buffer, remote, indent+2);
            buffer.append("/>\n");
        }
        
        // The Displays element is left out entirely when there are no rectangles.
        if (screenDimensions != null && screenDimensions.length > 0)
        {
            buffer.append(XML14Util.getIndent(indent+1)).append("<Displays>\n");
            
            for (Rectangle size : screenDimensions)
                buffer.append(XML14Util.getIndent(indent+2)).append("<Display width=\"")
                    .append(size.width).append("\" height=\"")
                    .append(size.height).append("\"/>\n");
            
            buffer.append(XML14Util.getIndent(indent+1)).append("</Displays>\n");
        }
        
        // Transport falls back to a new empty RTTBuckets when the local side has no buckets, so
        // the band table always has three columns.
        BucketsWrapper[] commonBuckets = new BucketsWrapper[]
        {
            new BucketsWrapper(apprtt, "App"),
            new BucketsWrapper(local != null && local.buckets != null ? local.buckets : new RTTBuckets(), "Transport"),
            new BucketsWrapper(screentimes, "Screen")
        };
        
        buffer.append(RTTBucketsToXML(commonBuckets, indent+1));
        buffer.append(UpdatesBucketsToXML(screensizes, indent+1));
        
        buffer.append(XML14Util.getIndent(indent)).append("</SessionPerformance>\n");
        
        return buffer.toString();
    }
    
    /**
     * Keeps only the text before the first newline of toString, which is the one-line summary
     * without bucket lines.
     */
    public void toProperties(Properties properties)
    {
        String value = toString();
        String[] parts = value.split("\n");
        
        properties.put("metrics_settings", parts[0]);
    }
    
    public int getColourDepth()
    {
        return colourDepth;
    }
    
    /**
     * Pairs a histogram with the attribute name its percentages are written under in each band.
     */
    private static class BucketsWrapper
    {
        final RTTBuckets bucket;
        final String name;
        
        public BucketsWrapper(RTTBuckets bucket, String name)
        {
            this.name = name;
            this.bucket = bucket;
        }
    }
    
    /**
     * Writes one RTTBand per rttLimits entry. Each band carries one percentage attribute per
     * wrapped histogram, taken from that histogram's count at the same index.
     */
    private String RTTBucketsToXML(BucketsWrapper[] commonBuckets, int indent)
    {
        StringBuilder result = new StringBuilder();
        
        result.append(XML14Util.getIndent(indent)).append("<AppRTTBands units=\"ms\">\n");
        
        int to = 0;
        String fromString = "0";
        
        // Sample counts.
        long[] totals = new long[commonBuckets.length];
        // Each histogram's total sample count is the denominator for its percentages.
        for (int j = 0; j < totals.length; j++)
        {
            for (int k = 0; k < commonBuckets[j].bucket.rtts.length; k++)
            {
                totals[j] += commonBuckets[j].bucket.rtts[k];
            }
        }
        
        // Bands are contiguous. Each starts at the previous band's upper limit (the first starts
        // at "0"), and the last band's upper bound is written as "Infinity".
        for (int i = 0; i < RTTBuckets.rttLimits.length; i++)
        {
            to = RTTBuckets.rttLimits[i];
            String toString;
            
            if (i == RTTBuckets.rttLimits.length - 1)
            {
                toString = "Infinity";
            }
            else
            {
                toString = "" + to;
            }
            
            result.append(XML14Util.getIndent(indent + 1)).append("<RTTBand from=\"").append(fromString).append("\" to=\"").append(toString).append("\" ");
            DecimalFormat df = new DecimalFormat("0");
            
            for (int j = 0; j < commonBuckets.length; j++)
            {
                // Band i reads rtts[i], so each histogram needs at least as many entries as
                // rttLimits has limits.
                long[] rtts = commonBuckets[j].bucket.rtts;
                // With a total of zero, this is infinite, and the band keeps "0%".
                double frac = 100.0 / totals[j];
                String sResult = "0%";
                
                if (!Double.isNaN(frac) && !Double.isInfinite(frac))
                {
                    // Example: 50 of 200 samples gives 0.5 × 50 = 25, written "25%". A share of
                    // 199 of 200 gives 99.5, which is capped to "99%". A share under 0.5 rounds to
                    // "0%".
                    double pc = frac * rtts[i];
                    if (pc > 0)
                    {
                        String str = df.format(Math.min(99, pc));
                        sResult = str + "%";
                    }
                }
                
                result.append(commonBuckets[j].name).append("=\"").append(sResult).append("\" ");
            }
            
            result.append("/>").append("\n");
            
            fromString = toString;
        }
        
        result.append(XML14Util.getIndent(indent)).append("</AppRTTBands>\n");
        
        return result.toString();
    }
    
    /**
     * Uses the same band and percentage scheme as RTTBucketsToXML, over byteLimits with one
     * ScreenUpdates series.
     */
    private String UpdatesBucketsToXML(BandwidthBuckets buckets, int indent)
    {
        StringBuilder result = new StringBuilder();
        
        result.append(XML14Util.getIndent(indent)).append("<ScreenUpdateBands units=\"b\">\n");
        
        int to = 0;
        String fromString = "0";
        
        // Sample counts.
        long total = 0L;
        for (int k = 0; k < buckets.bytes.length; k++)
        {
            total += buckets.bytes[k];
        }
        
        for (int i = 0; i< BandwidthBuckets.byteLimits.length; i++)
        {
            to = BandwidthBuckets.byteLimits[i];
            String toString;
            
            if (i == BandwidthBuckets.byteLimits.length -1)
            {
                toString = "Infinity";
            }
            else
            {
                toString = "" + to;
            }
            
            result.append(XML14Util.getIndent(indent + 1)).append("<UpdateBand from=\"").append(fromString).append("\" to=\"").append(toString).append("\" ");
            DecimalFormat df = new DecimalFormat("0");
            long[] bytes = buckets.bytes;
            // A histogram with no samples makes this infinite, so every band is written as "0%".
            double frac = 100.0 / total;
            String sResult = "0%";
            
            if (!Double.isNaN(frac) && !Double.isInfinite(frac))
            {
                // Band i reads bytes[i], so the array needs at least byteLimits.length entries.
                double pc = frac * bytes[i];
                if (pc > 0)
                {
                    String str = df.format(Math.min(99, pc));
                    sResult = str + "%";
                }
            }
            
            result.append("ScreenUpdates").append("=\"").append(sResult).append("\" ");
            result.append("/>").append("\n");
            
            fromString = toString;
        }
        
        result.append(XML14Util.getIndent(indent)).append("</ScreenUpdateBands>\n");
        
        return result.toString();
    }
    
    /**
     * Parses the embedded sample message and prints its XML. It then adds one 1024x768 display and
     * prints again, so the second output includes a Displays element.
     */
    public static void main(String[] args)
    {
        String hex = "0B00016C000007FF0501B000000150FC4E0D2900000000000000000000000300000150FC4E5D1200000000000055D400000000000C0F280000001E0000000F00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000004045752D2830ACD907FF0501B000000150FC4E087300000000000000000000000300000150FC4E5DC300000000000C0F2800000000000056380000001E0000000F00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000003FF4C4F2F8B9718901011E01010C0100010101010101010101010101010001010101010101000100010001000100010001000100010001000100010001000100010001000100010001000100010001011E01000100010001000100010001000101030101050101030100010001000100010001000100010001000100010001000100010001000100010001000100010001011E0101060100010001000100010101010102010001000100010001010201000100010001000100010001000100010001000100010001000100010001000100010002024FE907FF0001084E4C39373932393007FF07EE0101FF01012800011653475F373536313836363638303639363631353132330001093132372E302E302E3100010831302E302E312E36";
        
        Message m = MessageUtils.bytesToMessage(HexData.hexStringToByteArray(hex));
        SessionPerformance sp = new SessionPerformance(m);
        System.out.println(sp.toXML(6));
        
        sp.screenDimensions = new Rectangle[1];
        sp.screenDimensions[0] = new Rectangle(0,0,1024,768);
        
        System.out.println(sp.toXML(6));
        
    }
    
    /**
     * Builds an instance from the same embedded sample message that main uses.
     */
    public static SessionPerformance createTestPerformance()
    {
        String hex = "0B00016C000007FF0501B000000150FC4E0D2900000000000000000000000300000150FC4E5D1200000000000055D400000000000C0F280000001E0000000F00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000004045752D2830ACD907FF0501B000000150FC4E087300000000000000000000000300000150FC4E5DC300000000000C0F2800000000000056380000001E0000000F00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000003FF4C4F2F8B9718901011E01010C0100010101010101010101010101010001010101010101000100010001000100010001000100010001000100010001000100010001000100010001000100010001011E01000100010001000100010001000101030101050101030100010001000100010001000100010001000100010001000100010001000100010001000100010001011E0101060100010001000100010101010102010001000100010001010201000100010001000100010001000100010001000100010001000100010001000100010002024FE907FF0001084E4C39373932393007FF07EE0101FF01012800011653475F373536313836363638303639363631353132330001093132372E302E302E3100010831302E302E312E36";
        
        Message m = MessageUtils.bytesToMessage(HexData.hexStringToByteArray(hex));
        SessionPerformance sp = new SessionPerformance(m);
        
        return sp;
    }
    
    /**
     * The summary ends at the first newline, which toProperties relies on; the bucket lines follow
     * after it.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("User:[").append(techLogin).append("]");
        sb.append(", NL:").append(nlSessionID);
        
        // Index is printed only when the switch is on, unlike toXML, which always writes it.
        if (Switches.SH_enhancement_2783401_3_indexedPerfStats)
        {
            sb.append(", Index:").append(sliceID);
        }
        
        sb.append(", Entity:").append(remoteID);
        sb.append(", TechNet:").append(techNetID);
        sb.append(", CustNet:").append(custNetID);
        sb.append(", Sample:").append(Math.max(0,(sampleDuration-RTTBuckets.IGNORE_FIRST_MS)/1000)).append("s");
        
        if (isEnd)
            sb.append(", Final");
        else
            sb.append(", Interim");
        
        if (colour)
            sb.append(", Color");
        else
            sb.append(", B+W");
        
        if (slowFiltering)
            sb.append(", Fine");
        else
            sb.append(", Coarse");
        
        sb.append(", Depth:").append(colourDepth);
        sb.append(", Updates:").append(updateDelayMs).append("ms");
        sb.append(", FileTransfers:").append(totalFilesTransferred).append("/").append(totalBytesTransferred).append("b");
        
        if (local != null)
        {
            sb.append(", TechSide: ");
            appendStats(sb, local);
        }
        
        if (remote != null)
        {
            sb.append(", CustSide: ");
            appendStats(sb, remote);
        }
        
        sb.append("\n");
        
        if (apprtt != null)
            sb.append(apprtt.getRttLines("      App", true, true));
        
        // Unlike toXML, this prints no Transport lines when the local side has no buckets.
        if (local != null && local.buckets != null)
            sb.append(local.buckets.getRttLines("Transport", false, true));
        
        if (screentimes != null)
            sb.append(screentimes.getRttLines("   Screen", false, true));
        
        if (screensizes != null)
            sb.append(screensizes.getRttLines("  Updates", true, true));
        
        return sb.toString();
    }
    
    /**
     * Returns the short label, or an empty string when no local stats were received.
     */
    public String getLocalConnectionType()
    {
        return getTypeShort(local);
    }
    
    public String getRemoteConnectionType()
    {
        return getTypeShort(remote);
    }
    
    public long getUpdateDelayMS()
    {
        return updateDelayMs;
    }
}
