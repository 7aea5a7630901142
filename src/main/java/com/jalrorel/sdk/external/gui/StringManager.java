package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads key/value string tables from resources and can follow include directives to other files.
 */
class StringManager {

    // -------------------------------------------------------------------- //
    // -------------------------    constants    -------------------------- //
    // -------------------------------------------------------------------- //

    /** Sub-string to appeard within #INCLUDE directive for Java UTF format. */
    private static final String INCLUDE_JAVAUTF = "#INCLUDE_JAVAUTF";

    /** Sub-string to appeard within #INCLUDE directive for binary format. */
    private static final String INCLUDE_TXT = "#INCLUDE_TXT";

    /** Default include directive; uses the format of the including file. */
    private static final String INCLUDE = "#INCLUDE";

    /** Sub-string to appeard within #INCLUDE directive for Hero Properties UTF format. */
    private static final String INCLUDE_HERO = "#INCLUDE_HERO";

    /** Property delimiter within standard STM file. */
    private static final char SEPARATOR_STM = '=';

    // -------------------------------------------------------------------- //
    // ---------------------    protected properties    ------------------- //
    // -------------------------------------------------------------------- //

    protected char separator = SEPARATOR_STM;
    protected boolean appendTxtExtension = false;
    protected String basePath = null;
    protected boolean loaded = false;
    protected boolean debug = false;
    protected final Hashtable table = new Hashtable();

    // -------------------------------------------------------------------- //
    // ---------------------------    ctor    ------------------------------- //
    // -------------------------------------------------------------------- //

    /**
     * Constructor.
     */
    public StringManager() {

        this(false);
    }

    /**
     * Constructor.
     * @param binaryExtended If <code>true</code> the ".txt" extension is appended to file names without an extension.
     */
    public StringManager(boolean binaryExtended) {

        this.separator = SEPARATOR_STM;
        this.appendTxtExtension = binaryExtended;
        this.loaded = false;
        this.debug = false;
    }

    /**
     * Reads a single UTF-8 encoded character (up to three bytes) from the
     * current stream position.
     * @param reader Source reader stream to fetch input from.
     * @return The decoded character.
     * @throws IOException If the stream cannot be read.
     */
    public static char readChar(DataInputStream reader) throws IOException {
        // A lead byte below 0x80 is plain ASCII. A lead byte below 0xE0 starts a two-byte
        // sequence, and any other lead byte is read as a three-byte sequence, so four-byte UTF-8
        // is not handled.
        int c = reader.readByte() & 0xFF;

        if (c >= 0x80) {
            if (c < 0xE0)
                c = ((c & 0x1F) << 6 |
                    (reader.readByte() & 0x3F));
            else {
                c = (c & 0x0F) << 12 |
                    (reader.readByte() & 0x3F) << 6 |
                    (reader.readByte() & 0x3F);
            }
        }
        return (char)c;
    }

    /**
     * Reads single line of text from specified resources stream
     * @param stream The resources opened InputStream.
     * @param mode Input data format: 0 reads single bytes, 1 reads a Java UTF string, 2 reads UTF-8 characters.
     * @return The line of text or <pre>null</pre> in case of error or EOF.
     */
    public static String readLine(DataInputStream stream, int mode) {
        // A line end gives the line read, empty or not; EOF with nothing read gives null.
        String line = null;
        StringBuffer buffer;
        if (mode == 1) {
            try {
                line = stream.readUTF();
            } catch(Throwable thrown) {
                thrown.printStackTrace();
            }
        } else {
            buffer = new StringBuffer();
            try {
                switch(mode) {
                    case 0: {
                            while(true) {
                                final int input = stream.readByte() & 0xFF;
                                if (input == '\n') break;
                                else if (input == '\r') {
                                    // A '\r' is taken as the first half of a CRLF pair, so the
                                    // byte after it is always consumed.
                                    stream.readByte();
                                    break;
                                } else
                                    buffer.append((char) input);
                            }
                            line = buffer.toString();
                            break;
                        }
                    case 2: {
                            while(true) {
                                final char nextChar = readChar(stream);
                                // A byte order mark (U+FEFF) can appear anywhere in the line and
                                // is dropped.
                                if (nextChar == 0xFEFF) {
                                    // skip byte order mark
                                } else {
                                    if (nextChar == '\n') break;
                                    else
                                        if (nextChar == '\r') {
                                            readChar(stream);
                                            break;
                                        } else
                                            buffer.append(nextChar);
                                }
                            }
                            line = buffer.toString();
                            break;
                    }
                    default: break;
                }
            } catch(final Exception e) {// suppress error
            }
            // Errors, EOF included, are swallowed, so whatever was read before the error is still
            // returned.
            if (buffer != null && buffer.length() > 0)
                line = buffer.toString();
        }
        return line;
    }

    /** <p>Splits a String by character delimiter.</p>
     * @param value String to split.
     * @param delim Delimiter character.
     * @return The parts of the string.
     */
    public static final String[] split(String value, char delim) {

        // The result has one more part than there are delimiters, so empty parts are kept. For
        // example, "a==b" split on '=' gives "a", "", "b".
        int count = 1;
        for(int i = 0; i < value.length(); ++i)
            if (value.charAt(i) == delim)
                count++;
        final String[] res = new String[count];
        int next = res.length;
        while(--next > 0) {
            res[next] = value.substring(value.lastIndexOf(delim) + 1);
            value = value.substring(0, value.lastIndexOf(delim));
        }
        res[0] = value;
        return res;
    }

    /**
     * Joins the lines with '\n', empty ones included. A missing resource gives an empty string.
     */
    public static String readFileAsText(String fileName, int ioMode) {

        final InputStream istream = Utils.getResourceAsStream(fileName);
        final DataInputStream stream = new DataInputStream(istream);
        final StringBuffer buffer = new StringBuffer();
        if (stream != null && istream != null) {
            try {
                String nextLine;
                do {
                    nextLine = readLine(stream, ioMode);
                    if (nextLine != null) {
                        buffer.append(nextLine);
                        buffer.append('\n');
                    }
                } while (nextLine != null);
            } catch (final Exception e) {// suppress error
            }
            Utils.closeInputStream(stream);
            System.gc();
        }
        return buffer.toString();

    }

    /**
     * Gets property delimiter.
     * @return Delimiter character.
     */
    public char getSeparator() {

        return separator;
    }

    /**
     * Sets delimiter character.
     * @param value Delimiter character.
     */
    public void setSeparator(char value) {

        this.separator = value;
    }

    public void load(String fileName, int ioMode) {

        loadFrom(
            fileName,
            ioMode,
            true,
            false);
    }

    public void load(
            String fileName,
            int ioMode,
            boolean binaryExtendedPath) {

        loadFrom(
            fileName,
            ioMode,
            binaryExtendedPath,
            false);
    }

    public void loadFrom(
            String fileName,
            int ioMode,
            boolean binaryExtendedPath,
            final boolean toUpperCase) {

        // ".txt" is added only when appendTxtExtension is set and the name contains no dot at all.
        final String sourcePath =
            (this.appendTxtExtension &&
             (fileName.indexOf('.') < 0)) ?
             (fileName + ".txt") :
            fileName;
        final InputStream istream =
            Utils.getResourceAsStream(sourcePath);
        parseStream(
            sourcePath,
            istream,
            ioMode,
            binaryExtendedPath,
            toUpperCase);
    }

    /**
     * <p>Loads strings bundle from specified resource. File can follos DOS or UNIX rules.</p>
     * <p>File can contain one or more lines of "key=value" text fomatted records.</p>
     * <p>Supported directives:</p>
     * <ul>
     * <li>#INCLUDE</li>
     * <li>#INCLUDE_TXT</li>
     * <li>#INCLUDE_JAVAUTF</li>
     * <li>#INCLUDE_HERO</li>
     * </ul>
     * @param fileName Path of the file; included files are resolved relative to it.
     * @param input Stream to read from.
     * @param mode Input data format, see {@link #readLine(DataInputStream, int)}.
     * @param replaceAll If <code>true</code> existing content is cleared before load; otherwise content is appended.
     * @param toUpperCase If <code>true</code> keyrs will be converted to upper case before place into the table
     */
    public void parseStream(
            String fileName,
            InputStream input,
            int mode,
            boolean replaceAll,
            final boolean toUpperCase) {

        if (debug)
            Utils.debug_print(
                "DStringManager init (" + fileName + ")\r\n",
                false);
        final DataInputStream stream = new DataInputStream(input);
        // Include paths are resolved against basePath, and basePath is set only here, on a
        // replacing load.
        if (replaceAll) { // clear lookup if not used in append mode
            table.clear();
            this.basePath = fileName;
        }
        if (stream != null && input != null) {
            try {
                String line;
                do {
                    line = readLine(stream,mode);
                    try {
                    // Lines that start with "//" are comments.
                    if (line != null && !line.startsWith("//")) {
                        String uln = line.toUpperCase();
                        // INCLUDE is a prefix of the other directives, so the longer names must be
                        // tested before it. INCLUDE_HERO is tested after INCLUDE, so the INCLUDE
                        // test excludes it.
                        String include = new String(INCLUDE_JAVAUTF);
                        String ilncludeTxt = new String(INCLUDE_TXT);
                        String inlcudeUtf = new String(INCLUDE);
                        String includeHeroUtf = new String(INCLUDE_HERO);
                        // the directive is followed by one separator character before the file name
                        if (uln.startsWith(include)) {
                            // Skips the directive name plus one separator character. The file name
                            // is lower-cased and taken relative to the folder of basePath.
                            String sub = line.substring(include.length() + 1).toLowerCase().trim();
                            int base = this.basePath.lastIndexOf('/') + 1;
                            String ref = this.basePath.substring(0, base) + sub;
                            try {
                                // Included files always append (replaceAll false), so they add to
                                // this table without clearing it.
                                loadFrom(ref, 1, false, toUpperCase);
                            } catch (Exception e) {
                            }
                        } else if (uln.startsWith(ilncludeTxt)) {
                            String sub = line.substring(ilncludeTxt.length() + 1).toLowerCase().trim();
                            int base = this.basePath.lastIndexOf('/') + 1;
                            String ref = this.basePath.substring(0, base) + sub;
                            try {
                                loadFrom(ref, 0, false, toUpperCase);
                            } catch (Exception e) {
                            }
                        } else if (uln.startsWith(inlcudeUtf) && !uln.startsWith(includeHeroUtf)) {
                            String sub = line.substring(inlcudeUtf.length() + 1).toLowerCase().trim();
                            int base = this.basePath.lastIndexOf('/') + 1;
                            String ref = this.basePath.substring(0, base) + sub;
                            try {
                                loadFrom(ref, mode, false, toUpperCase);
                            } catch (Exception e) {
                            }
                        } else if (uln.startsWith(includeHeroUtf)) {
                            String sub = line.substring(includeHeroUtf.length() + 1).toLowerCase().trim();
                            int base = this.basePath.lastIndexOf('/') + 1;
                            String ref = this.basePath.substring(0, base) + sub;
                            final char prevSeparator = getSeparator();
                            // Hero-format files use ':' as the separator, and the caller's
                            // separator is put back afterwards.
                            setSeparator(':');
                            try {
                                loadFrom(ref, 1, false, toUpperCase);
                            } catch (Exception e) {
                            }
                            setSeparator(prevSeparator);
                        } else {
                            int seporatorIndex = line.indexOf(separator);
                            if (seporatorIndex > -1) {
                                // With '=' the value starts right after the separator. With any
                                // other separator one more character, usually a space after ':',
                                // is skipped.
                                int extra = 2;
                                if (separator == SEPARATOR_STM) {
                                    // When the line starts with '=', the first character is taken
                                    // as the key, so "==x" stores "=" mapped to "x".
                                    if (seporatorIndex == 0) {
                                        extra = 1;
                                        seporatorIndex = 1;
                                    } else
                                        extra = 1;
                                }
                                String key = line.substring(0, seporatorIndex); // key
                                String value = line.substring(extra + seporatorIndex, line.length()); // value w/o EOL
                                if (toUpperCase) {
                                    key = key.toUpperCase();
                                }
                                String upperValue = value.toUpperCase();
                                //resolve value declared as file reference
                                if (upperValue.startsWith(include)) {
                                    String sub = value.substring(include.length() + 1).toLowerCase().trim();
                                    int base = this.basePath.lastIndexOf('/') + 1;
                                    String ref = this.basePath.substring(0, base) + sub;
                                    value = readFileAsText(ref, 1);
                                } else if (upperValue.startsWith(ilncludeTxt)) {
                                    String sub = value.substring(ilncludeTxt.length() + 1).toLowerCase().trim();
                                    int base = this.basePath.lastIndexOf('/') + 1;
                                    String ref = this.basePath.substring(0, base) + sub;
                                    value = readFileAsText(ref, 0);
                                } else if (upperValue.startsWith(inlcudeUtf)) {
                                    String sub = value.substring(inlcudeUtf.length() + 1).toLowerCase().trim();
                                    int base = this.basePath.lastIndexOf('/') + 1;
                                    String ref = this.basePath.substring(0, base) + sub;
                                    value = readFileAsText(ref, mode);
                                }
                                // store values
                                table.put(key, value); // add to table
                                if (debug)
                                    Utils.debug_print(
                                        "DStringManager: " + key + "=" + value + "\r\n",
                                        false);
                            }
                        }
                    }
                    } catch (final Exception e) {// skip the line that failed
                    }
                } while (line != null);
            } catch (final Exception e) {
            }
            Utils.closeInputStream(stream);
            System.gc();
        }
    }

    Hashtable getTable() {

        return table;
    }

    /**
     * Returns defaultValue when the key is missing or its value is not a valid integer.
     */
    public int getInt(String key, int defaultValue) {
        String token = (String) table.get(key);
        if (token != null) {
            try {
                defaultValue = Integer.parseInt(token);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }
}
