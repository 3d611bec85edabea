/*
 * Static text helpers for the convertors: reading a file's name and content, finding the block
 * that follows a matched line, and locating the first blank-line separator. Callers first ask
 * hasBlockData whether a '{' or '[' follows a line, then call getBlockData to pull the balanced
 * block opened after the first occurrence of that line. getBlockDatum instead lists every
 * top-level block in a string. The class keeps no state and its private constructor prevents
 * instances.
 */
package com.fendenor.irf.artefact.convertor.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class CommonHelper {

    private CommonHelper() {
        // private constructor
    }

    public static String getFileName(String strFile) {
        // The character class splits on backslash, pipe and slash, so "C:\dir/report.v1.txt" gives
        // "report.v1.txt" and then "report.v1"; the last segment must contain a dot, or
        // substring(0, -1) throws.
        String[] fileParts = strFile.split("[\\\\|/]");
        String filename = fileParts[fileParts.length - 1];
        filename = filename.substring(0, filename.lastIndexOf('.')).trim();

        return filename;
    }

    public static String getFileContent(String strFile) {
        String strContent = "";
        try {
            // Bytes are decoded with the platform default charset, and any IOException leaves the
            // result as the empty string.
            strContent = new String(Files.readAllBytes(Paths.get(strFile)));
        } catch (IOException e) {
            String err = e.getMessage();
            if(err != null && err.equals("")){
                
            }
        }

        return strContent;
    }

    /**
     * Returns null, never a false entry, when no marker is found; a hit is a two-element list of
     * Boolean true and the marker Character. The trimmed line is searched for '{' before '[', so a
     * line holding both reports '{'.
     */
    public static ArrayList<Object> hasBlockData(String strData, String strLine, Matcher matcher) {
        String BLOCK_MARKER = "{[";
        String strInfo = strLine;
        int nIndex = -1;

        strInfo = strInfo.trim();
        for (char ch : BLOCK_MARKER.toCharArray()) {
            nIndex = strInfo.indexOf(ch);
            if (nIndex != -1) {
                ArrayList<Object> result = new ArrayList<Object>();
                result.add(true);
                result.add(ch);

                return result;
            }
        }

        // The fallback scans the content from the end of the first occurrence of the line.
        // A letter or digit before any marker means no block.
        strInfo = strData;
        // Example: with data "label\n  { en" and line "label", the remainder "{ en" starts with a
        // marker and gives [true, '{']; with "label\n  name {" the 'n' ends the scan with null.
        nIndex = strInfo.indexOf(strLine);
        if (nIndex != -1) {
            strInfo = strInfo.substring(nIndex + strLine.length(), strInfo.length()).trim();

            for (char ch : strInfo.toCharArray()) {
                if (BLOCK_MARKER.indexOf(ch) != -1) {
                    ArrayList<Object> result = new ArrayList<Object>();
                    result.add(true);
                    result.add(BLOCK_MARKER.charAt(BLOCK_MARKER.indexOf(ch)));

                    return result;
                } else if (Character.isLetterOrDigit(ch))
                    return null;
            }
        }

        return null;
    }

    public static String getBlockData(char chBlockStart, char chBlockEnd, String strData, String strLine,
            Matcher matcher) {
        int nBlockStart = 0;
        int nBlockEnd = 0;
        boolean bBlockTriggered = false;
        // Only text from the first occurrence of strLine onward is scanned; if the line is absent,
        // the whole data is used.
        int nIndex = strData.indexOf(strLine);

        if (nIndex != -1)
            strData = strData.substring(nIndex);

        String strBlock = "";
        // The first opener is not copied, nested openers and closers are, and the closer that
        // brings closers level with openers ends the scan unkept: "{a {b}} x" yields "a {b}".
        // Closers before the first opener are ignored, an unclosed block returns everything after
        // its opener, and no opener gives the empty string.
        for (char ch : strData.toCharArray()) {
            if (bBlockTriggered) {
                if (ch == chBlockEnd) {
                    if (nBlockStart == ++nBlockEnd)
                        break;
                }

                strBlock += ch;
            }

            if (ch == chBlockStart) {
                nBlockStart++;
                bBlockTriggered = true;
            }
        }

        return strBlock;
    }

    /**
     * Counters are not reset between blocks, but they are equal after each completed block, so
     * every later block still ends at its own matching closer: "{a}x{b{c}}" yields ["a", "b{c}"].
     * Text outside blocks and a final unclosed block are dropped.
     */
    public static ArrayList<String> getBlockDatum(String strContent, char chBlockStart, char chBlockEnd) {
        int nBlockStart = 0;
        int nBlockEnd = 0;
        boolean bBlockTriggered = false;

        String strBlock = "";
        ArrayList<String> blocks = new ArrayList<String>();

        for (char ch : strContent.toCharArray()) {
            if (bBlockTriggered) {
                if (ch == chBlockEnd) {
                    if (nBlockStart == ++nBlockEnd) {
                        blocks.add(strBlock);
                        strBlock = "";
                        bBlockTriggered = false;
                        continue;
                    }
                }

                strBlock += ch;
            }

            if (ch == chBlockStart) {
                nBlockStart++;
                bBlockTriggered = true;
            }
        }

        return blocks;
    }

    public static SeperatorMatchInfo getMatchSeperatorInfo(String strContent) {

        // With neither separator present, the result keeps Integer.MAX_VALUE as index and 0 as
        // length; otherwise the earliest one wins, so "a\r\n\r\nb" gives index 1 and length 4.
        int nIndex = Integer.MAX_VALUE;
        int nLength = 0;
        int tmp = -1;
        ArrayList<String> seperators = new ArrayList<String>();
        seperators.add("\n\n");
        seperators.add("\r\n\r\n");

        for (String seperator : seperators) {
            tmp = strContent.indexOf(seperator);
            if (tmp != -1 && tmp < nIndex) {
                nIndex = tmp;
                nLength = seperator.length();
            }
        }

        return new SeperatorMatchInfo(nIndex, nLength);
    }
}
