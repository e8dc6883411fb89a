/*
 * Apart from empty(), parse is the only way to get an instance, because the constructor is
 * private. parse cuts the page to its body, strips tags, splits it into seven fields, parses six
 * integers and decodes entities in the last field, and it returns null on any shortfall. Every
 * instance is therefore either EMPTY or a fully parsed page, and all its fields are final.
 */
package com.brameto.laguiklimoffline;

import java.util.Locale;

/**
 * Status of a SHOUTcast v1 live stream as given by its 7.html page:
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" inside the body.
 */
final class TrackMetadata {
    /**
     * The one "nothing known" instance. Audio595165.fillTrackInfo compares against it by
     * identity, so empty() must always return this same object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the source is connected to the server, 0 otherwise.
     */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    private TrackMetadata(final int currentListeners, final int serverStatus, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses the 7.html page. Only the first six commas separate fields, since the song title may
     * hold commas of its own: "5,1,9,100,4,128,Hello, World" has the title "Hello, World".
     * Returns null when the page has fewer than seven fields or a count is not a number.
     */
    static TrackMetadata parse(final String html) {
        if (html == null) {
            return null;
        }
        // The steps run in this order: body, strip tags, trim, then split. A positive limit keeps
        // trailing empty fields, so "5,1,9,100,4,128," gives seven fields with an empty title.
        final String[] fields = stripTags(bodyOf(html)).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] counts = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each count is trimmed first, so "5, 1" parses, while "128kbps" throws and the
                // whole page yields null.
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException ex) {
            return null;
        }
        // The counts keep their fixed positions; only the title passes through entity decoding.
        return new TrackMetadata(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], decodeEntities(fields[6].trim()));
    }

    /**
     * Keeps only what is between <body ...> and </body>, so text in a head (a page title, say)
     * does not end up in the first field. A page without a body tag is used whole.
     */
    private static String bodyOf(final String html) {
        final String lower = html.toLowerCase(Locale.US);
        // Searching a lowercase copy finds "<BODY" as well, while the cuts below apply to the
        // original, so the title keeps its case.
        final int open = lower.indexOf("<body");
        if (open < 0) {
            return html;
        }
        // start is the '>' that closes the opening tag, so attributes inside it are skipped;
        // without that '>' the page is used whole.
        final int start = lower.indexOf('>', open);
        if (start < 0) {
            return html;
        }
        final int end = lower.indexOf("</body", start);
        // Without a closing tag, everything after the opening tag is kept.
        return end < 0 ? html.substring(start + 1) : html.substring(start + 1, end);
    }

    private static String stripTags(final String text) {
        // Each run from '<' to the next '>' is removed, so "<b>5</b>,1" becomes "5,1"; a '<' with
        // no later '>' stays as text.
        return text.replaceAll("<[^>]*>", "");
    }

    /**
     * Servers that escape the song title for HTML write "&amp;" for "&" and so on. Decoding
     * happens after the split, so an escaped comma in the title cannot move the fields.
     */
    private static String decodeEntities(final String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            final int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            // Entities are short; a far-away semicolon means this "&" is just text.
            if (semicolon > i + 1 && semicolon - i <= 10) {
                final String decoded = decodeEntity(text.substring(i + 1, semicolon));
                if (decoded != null) {
                    out.append(decoded);
                    // Decoding resumes right after the semicolon, so the entity's name is not
                    // copied as well.
                    i = semicolon + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Returns null for names it does not know, which are then kept as written.
     */
    private static String decodeEntity(final String name) {
        if (name.startsWith("#")) {
            try {
                // "#65" and "#x41" both give "A"; "#" or "#x" with nothing after it fails to parse
                // and returns null.
                final int code = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                // toChars gives a surrogate pair for code points above 0xFFFF; negative values or
                // values past 0x10FFFF return null, and the text is kept as written.
                return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
            }
            catch (NumberFormatException ex) {
                return null;
            }
        }
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                return null;
        }
    }
}
