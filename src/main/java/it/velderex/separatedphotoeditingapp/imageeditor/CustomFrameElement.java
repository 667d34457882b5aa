/*
 * Parses a nested layout string into a tree of elements. Each element holds one parenthesised
 * entry. A brace group that follows a run of entries becomes the child list of the last entry in
 * that run. fromLayoutString walks the string left to right: parseContainer cuts off the text
 * before a brace, parseChild takes the balanced brace group, and parseElement splits the entries,
 * then the method recurses into each group one nesting level deeper.
 */
package it.velderex.separatedphotoeditingapp.imageeditor;

import android.util.Log;

import java.util.List;
import java.util.Vector;

public class CustomFrameElement {

    /**
     * Stays null for an entry with no brace group after it; fromLayoutString fills it with the
     * parsed group.
     */
    private List<CustomFrameElement> childs;
    /**
     * One raw entry such as (rcx,rcy,rw,rh), kept as text and not parsed further.
     */
    private String container;

    public List<CustomFrameElement> getChilds() {
        return childs;
    }

    public void setChilds(List<CustomFrameElement> childs) {
        this.childs = childs;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    /**
     * Gets a string like: edges{(rcx,rcy,rw,rh,ca,cb,cw,ch),(..)}, contains part and returns edges
     */
    private static String parseContainer(String s) {
        // An index of 0 (a string starting with a brace) is treated like no brace, so the whole
        // string comes back.
        int idx = s.indexOf("{");
        return idx > 0 ? s.substring(0, idx) : s;
    }

    /**
     * Gets a string like: edges{(rcx,rcy,rw,rh),(..)}, contains part and child part and returns child part
     */
    public static String parseChild(String s) {
        char c;
        int depth = 0;
        int childStart = 0;
        // Depth counting keeps nested braces inside the group, and the first brace that brings
        // depth back to 0 ends it, so for a{b{c}}{d} the result is b{c}. Null if no group closes.
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    childStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return s.substring(childStart + 1, i);
                }
            }
        }
        return null;
    }

    /**
     * Gets a string like: (rcx,rcy,rw,rh),(rcx,rcy,rw,rh) and splits it at the commas
     * outside of parentheses, returning [(rcx,rcy,rw,rh), (rcx,rcy,rw,rh)]
     */
    public static String[] parseElement(String s) {
        Log.i(CustomFrameElement.class.getName(), "parseElement:" + s);
        char c;
        int start = 0;
        int depth = 0;
        List<String> result = new Vector<>();
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',') {
                // Commas inside parentheses belong to an entry; a leading comma yields an empty
                // first entry, which fromLayoutString skips.
                if (depth == 0) {
                    result.add(s.substring(start, i));
                    start = i + 1;
                }
            }
        }
        // The last entry has no trailing comma, so it is added after the loop.
        result.add(s.substring(start));
        return result.toArray(new String[0]);
    }

    private static void log(String s, int index) {
        String indent = "";
        for (int j = 0; j < index; j++) {
            indent += "\t";
        }
        Log.i("CustomFrameElement", indent + s);
    }

    /**
     * Parses string and gets vector of CustomFrameElement
     * index is the nesting level, starting with 0
     */
    public static List<CustomFrameElement> fromLayoutString(int index, String s) {
        List<CustomFrameElement> elements = new Vector<>();
        // Example: for (a),(b){(c)},(d) the first pass takes (a),(b), gives (b) the children
        // parsed from (c), and moves s to ,(d). The second pass finds no brace, so childs is null,
        // the empty entry is skipped and (d) is added, giving (a), (b), (d).
        do {
            String container = CustomFrameElement.parseContainer(s);
            // s now starts at the brace, or is empty when the container had none.
            s = s.substring(container.length());
            String childs = CustomFrameElement.parseChild(s);
            CustomFrameElement element = null;
            String[] elementStrings = parseElement(container);
            for (String c : elementStrings) {
                if(!c.equals("")) {
                    element = new CustomFrameElement();
                    element.setContainer(c);
                    elements.add(element);
                }
            }
            if(childs == null)
                break;

            // Children attach to the last entry created in this pass.
            element.setChilds(fromLayoutString(index + 1, childs));

            // The group reaching the end of s means nothing follows it.
            if (("{" + childs + "}").length() == s.length())
                break;

            // Jumps to the comma after the closing brace; the leading comma this leaves is split
            // off as an empty entry in the next pass.
            s = s.substring(s.indexOf(",", ("{" + childs + "}").length()));

        } while(true);

        return elements;
    }
}
