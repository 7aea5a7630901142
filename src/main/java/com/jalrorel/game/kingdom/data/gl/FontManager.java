/*
 * Loads a bitmap font's glyph metrics and character map from resources, then measures and wraps
 * text with them. loadFonts reads glyph positions, widths, row height and space width, then loads
 * a map whose lines each hold the characters of one glyph. find turns a character into a glyph id,
 * symbolWidth turns the id into pixels, textWidth sums a range, and parseText uses textWidth to
 * break text into lines. All state is static, so loadFonts must run before any measuring.
 */
package com.jalrorel.game.kingdom.data.gl;

import com.jalrorel.game.kingdom.constants.TextConstants;
import com.jalrorel.game.kingdom.currentdata.GameSettings;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FontManager implements TextConstants {
    public static byte fontH;

    private static byte fontSpace;

    private static byte fontDx;

    public static short fontX[];

    public static short fontY[];

    public static short fontW[];

    public static byte fontRowH;

    /**
     * Indexed by anchor: 0 shifts a non-negative size down to 0, 1 halves it and 2 keeps it whole,
     * so anchorOffset(1, 40) is -20 and anchorOffset(2, 40) is -40.
     */
    private static final int anchorShift[] = { 31, 1, 0, };

    private static String mapFile;

    private static ArrayList mText = new ArrayList();

    public static void loadFonts() {
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream("font/defN")));
            int num = dis.readShort();
            fontX = readShortArray(dis, num);
            fontY = readShortArray(dis, num);
            fontW = readShortArray(dis, num);
            fontH = dis.readByte();
            fontSpace = dis.readByte();
            // Stored space width is scaled by one and a half, so a stored 6 becomes 6 + 3 = 9.
            fontSpace = (byte) (fontSpace + (fontSpace >> 1));
            fontDx = 0;

            dis.close();
            // The map is read only after all metrics were read without an exception.
            loadMap("font/fmap");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static short[] readShortArray(DataInputStream a_dis, int a_iSize)
            throws Exception {
        short[] sResult = new short[a_iSize];
        for (int i = 0; i < a_iSize; i++)
            sResult[i] = a_dis.readShort();
        return sResult;
    }

    private static void loadMap(String path) {
        // Starts empty so a failed read leaves find matching nothing.
        mapFile = "";
        try {
            InputStream is = Utils.getResourceAsStream(path);
            byte[] b = new byte[is.available()];
            is.read(b);
            is.close();
            mapFile = new String(b, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for a position past the end, a newline, or a character absent from the map;
     * otherwise the glyph id.
     */
    public static int find(String text, int pos) {
        int counter = -1;
        if (pos < text.length() && text.charAt(pos) != '\n') {
            int mapPos = mapFile.indexOf(text.codePointAt(pos));
            if (mapPos != -1) {
                // symbol id is the number of map lines before the character
                counter = 0;
                for (int i = 0; i < mapPos; i++) {
                    if (mapFile.charAt(i) == '\n')
                        counter++;
                }
            }
        }
        return counter;
    }

    public static int anchorOffset(int a_iAnchor, int a_iSize) {
        return -(a_iSize >>> anchorShift[a_iAnchor]);
    }

    public static int textWidth(String a_iText, int a_iIndexFrom, int a_iIndexTo) {
        int iResult = 0;

        if (a_iIndexFrom < a_iIndexTo) {
            int iDx = fontDx;

            for (int i = a_iIndexFrom; i < a_iIndexTo; i++)
                iResult += symbolWidth(FontManager.find(a_iText, i)) + iDx;

            // Drops the gap after the last glyph, so n glyphs get n - 1 gaps: widths 5 and 7 with
            // gap 1 give 5 + 1 + 7 + 1 - 1 = 13.
            iResult -= iDx;
        }
        return iResult;
    }

    public static int symbolWidth(int a_iSymbolId) {
        // Unknown glyphs (-1) and ids beyond the width table are drawn as a space.
        return (a_iSymbolId < fontW.length && a_iSymbolId != -1) ? fontW[a_iSymbolId] : fontSpace;
    }

    public static String getText(int id) {
        String result = "";
        // Positive ids come from the string table with '^' as line break; -2 gives the profile
        // name; any other id starts empty.
        if( id > 0 ){
            result = Strings.getStringByIndex(id).replace('^', '\n');
        } else if( id == -2 ) {
            result = Profile.curProfile.getProfileName();
        }
        // A few ids get extra handling after lookup: [n] and [v] placeholders are filled, and id
        // 775 is always empty.
        switch (id) {
        case 24:
            result = result.replace("[n]", Profile.curProfile.getProfileName());
            break;
        case 127:
            result += getDefenceSign(GameSettings.strVersionPROVID);
            result = result.replace("[v]", GameSettings.strVersionPROVID+getDemoSign(GameSettings.strVersionPROVID));
            break;
        case 775:
            result = "";
            break;
        }
        return result;
    }

    /**
     * Returns the start offset of each wrapped line followed by indTo, so line k spans result[k]
     * to result[k+1]; null when text is null or maxw is 0. With one-pixel glyphs, no gap and maxw
     * 3, "ab cd" gives {0, 3, 5}.
     */
    public static short[] parseText(String text, int indFrom, int indTo, int maxw) {
        short[] result = null;
        if( text != null && maxw != 0 ) {
            // Each character adds at most two offsets, and the tail adds up to two more.
            int[] ints = new int[Math.max(indTo - indFrom, 0) * 2 + 2];
            int s = indFrom, e = indFrom, ind = 0;
            int i = indFrom;
            for (; i < indTo; i++) {
                if (text.charAt(i) == '\n') {
                    // A line that is too wide at a newline is split at its last space before the
                    // newline starts the next one.
                    if (FontManager.textWidth(text, s, i) >= maxw) {
                        ints[ind++] = s;
                        ints[ind++] = e + 1;
                    } else {
                        ints[ind++] = s;
                    }
                    s = e = i + 1;
                } else if (text.charAt(i) == ' ') {
                    // Once the text from s reaches maxw, the line breaks after the previous space
                    // e.
                    if (FontManager.textWidth(text, s, i) >= maxw) {
                        ints[ind++] = s;
                        s = e + 1;
                    }
                    e = i;
                }
            }
            // The tail after the last newline is split the same way.
            if (FontManager.textWidth(text, s, i) >= maxw) {
                ints[ind++] = s;
                ints[ind++] = e + 1;
            } else {
                ints[ind++] = s;
            }
            result = new short[ind + 1];
            int j=0;
            for(; j < ind; j++)
                result[j] = (short)ints[j];
            result[ind] = (short)indTo;
        }
        return result;
    }

    /**
     * Returns "." when the library flag is set, otherwise an empty string, also when the check
     * throws.
     */
    public static final String getDefenceSign(String not_used) {
        String ret_val = "";
        try {
            if (HCLib.isDefUp())
                ret_val = ".";
            else
                ret_val = "";
        } catch (Exception exc) {
        }
        return ret_val;
    }

    public static final String getDemoSign(String not_used) {
        String ret_val = "";
        try {
            if (HCLib.isDemoVersion())
                ret_val = ".";
            else
                ret_val = "";
        } catch (Exception exc) {
        }
        return ret_val;
    }
}
