/*
 * Holds a machine name plus an optional group path of folder names, and converts it to and from a
 * slash-separated path, a binary Message and an escaped comma list. A null group and an empty
 * group are treated alike when comparing, hashing and printing, so both mean the machine sits
 * outside any group. toString and extractFromNameWithGroup undo each other when no part contains a
 * slash, and fromMessage reads the fields in the same order toMessage writes them.
 */
package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.Arrays;

import utils.message.Message;
import utils.string.SafeCmp;

public class MachineName implements Comparable<MachineName> {
    private String name;
    /**
     * Starts as an empty array, but the two-argument constructor and setGroup can store null, and
     * the methods that inspect the group treat null like empty.
     */
    private String[] group = new String[0];

    public MachineName(String name) {
        this.name = name;
    }

    public MachineName(String name, String[] group) {
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String[] getGroup() {
        return group;
    }
    
    public String getParentGroup() {
        if(group == null || group.length == 0) {
            return null;
        }
        // The parent is the innermost folder, the last element: group ["a","b"] gives "b".
        return group[group.length - 1];
    }

    public boolean equals(Object obj) {
        if(obj == null) { return false; }
        if (obj instanceof MachineName) {
            MachineName mName = (MachineName) obj;
            if (mName.name.equals(name)) {
                // Groups matter only once the names match exactly, case included; a null group
                // equals an empty one but never a non-empty one.
                boolean otherHasNullGroup = (mName.group == null || mName.group.length == 0);
                boolean myHasNullGroup = (group == null || group.length == 0);
                
                if (otherHasNullGroup && myHasNullGroup) {
                    return true;
                } else if (otherHasNullGroup || myHasNullGroup) {
                    return false;
                } else {
                    return SafeCmp.equal(mName.group, group);
                }
            }
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int h = (name == null) ? 0 : name.hashCode();
        // A null group and an empty group count as the same, as in equals.
        if (group != null && group.length > 0) {
            h = 31 * h + Arrays.hashCode(group);
        }
        return h;
    }

    public static MachineName extractFromNameWithGroup(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        // Without a slash the whole string is the name and the group is null. Otherwise "a/b/c"
        // splits into group ["a","b"] and name "c"; String.split drops trailing empty parts, so
        // "a/b/" gives name "b" and group ["a"].
        int lastIndex = fullPath.lastIndexOf('/');
        if (lastIndex == -1) {
            return new MachineName(fullPath, null);
        } else {
            String[] result = fullPath.split("/");
            String[] group = new String[result.length - 1];
            for(int i = 0; i < group.length; i++) {
                group[i] = result[i];
            }
            return new MachineName(result[result.length - 1], group);
        }
    }
    
    public String toString() {
        if(group == null || group.length == 0) {
            return name;
        } else {
            StringBuffer buffer = new StringBuffer();
            for(String g : group) {
                buffer.append(g).append("/");
            }
            buffer.append(name);
            return buffer.toString();
        }
    }

    public static MachineName fromMessage(Message m) {
        String name = m.getNextString();
        // The group count travels as a single byte ahead of the group strings.
        int groupCount = m.getNextByte();
        String[] group = new String[groupCount];
        
        for(int i = 0; i < groupCount; i++) {
            group[i] = m.getNextString();
        }
        
        return new MachineName(name, group);
    }

    /**
     * Writes the name, then the group length as one byte, then each group string; a null group is
     * written as count 0 and reads back as an empty array.
     */
    public void toMessage(Message m) {
        m.append(name);
        if (group == null) {
            m.append((byte) 0);
        } else {
            m.append((byte) group.length);
            for(int i = 0; i < group.length; i++) {
                m.append(group[i]);
            }
        }
    }

    public int compareTo(MachineName o) {
        // Compares full paths in lower case, so "A/x" and "a/X" compare as 0.
        return toString().toLowerCase().compareTo(o.toString().toLowerCase());
    }

    public boolean isInGroup() {
        return group != null && group.length > 0;
    }
    
    public void setGroup(String[] path) {
        this.group = path;
    }

    /**
     * Joins the folders with no trailing slash, e.g. ["a","b"] gives "a/b"; returns null, not "",
     * when there is no group.
     */
    public String getGroupString() {
        if(group == null || group.length == 0) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < group.length; i++) {
                if(i > 0) { buffer.append("/"); }
                buffer.append(group[i]);
            }
            return buffer.toString();
        }
    }

    public void setName(String string) {
        this.name = string;
    }
    
    /**
     * Splits on commas not preceded by a backslash and turns each "\," back into ",": "a\,b,c"
     * gives ["a,b","c"]. Null gives an empty array, while "" gives one empty string.
     */
    public static String[] parseGroupList(String str) {
        if(str == null) { return new String[0]; }
        int start = 0;
        ArrayList<String> array = new ArrayList();
        
        for(int i = 0; i < str.length(); i++) {
            char cur = str.charAt(i);
            // A comma at index 0 never splits, and only the single preceding character is checked
            // for the escape.
            if(cur == ',' && i > 0) {
                char last = str.charAt(i - 1);
                if(last != '\\') {
                    String name = str.substring(start, i).replaceAll("\\\\,", ",");
                    array.add(name);
                    start = i + 1;
                }
            } 
        }
        
        // catch the last group too
        String name = str.substring(start).replaceAll("\\\\,", ",");
        array.add(name);
        
        String[] result = new String[array.size()];
        array.toArray(result);
        
        return result;
    }
}
