/*
 * Catalogs bundled TrueType font assets and exposes them as selectable fonts whose typefaces load
 * lazily from the app's assets. A static block registers each asset file by family, weight and
 * style, then derives up to four entries per family (regular, italic, bold, bold italic), picking
 * the closest file for each and flagging an entry as fake italic when it reuses a non-italic file.
 * Every constructed font gets a sequential id and is registered for lookup by id or by family,
 * style and weight. initAll must run before any typeface is loaded, because loading reads assets
 * through the stored context. Loaded typefaces are cached by display name and raw asset typefaces
 * by path, both under one lock, and asynchronous loads run on a two-thread pool and report back on
 * the main thread.
 */
package com.dorvoto.canvas.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TtfFont {

    /**
     * Set by initAll; getFont hands it to the fonts it creates later, so it is null until initAll
     * has run.
     */
    private static Context applicationContext;
    /**
     * Family name to its registered asset files, filled by putFontFile; bestFontMatch sorts these
     * lists in place, so their order changes after lookups.
     */
    private static Map<String, List<FontFile>> allFontFiles = new HashMap();
    /**
     * Every constructed font keyed by its id; the constructor adds to it, so fonts made by getFont
     * are found by later lookups too.
     */
    private static Map<Integer, TtfFont> ttfFonts = new HashMap();
    /**
     * Next id to hand out; ids start at 0 and follow construction order.
     */
    private static int nextFontId = 0;
    /**
     * Sorted entries built once by createTtfFonts; getAll returns this same array.
     */
    private static TtfFont[] userList;

    static {
        putFontFile("Josefin Slab", 400, "normal", "fonts/josefin-slab/JosefinSlab-Regular.ttf");
        putFontFile("Josefin Slab", 400, "italic", "fonts/josefin-slab/JosefinSlab-Italic.ttf");
        putFontFile("Josefin Slab", 700, "normal", "fonts/josefin-slab/JosefinSlab-Bold.ttf");
        putFontFile("Josefin Slab", 700, "italic", "fonts/josefin-slab/JosefinSlab-BoldItalic.ttf");
        putFontFile("PT Serif Caption", 400, "normal", "fonts/pt-serif-caption/PT-Serif-Caption-regular.ttf");
        putFontFile("PT Serif Caption", 400, "italic", "fonts/pt-serif-caption/PT-Serif-Caption-italic.ttf");
        putFontFile("Source Serif Pro", 400, "normal", "fonts/source-serif-pro/Source-Serif-Pro-regular.ttf");
        putFontFile("Source Serif Pro", 700, "normal", "fonts/source-serif-pro/Source-Serif-Pro-700.ttf");
        putFontFile("PT Serif", 400, "normal", "fonts/pt-serif/PT-Serif-regular.ttf");
        putFontFile("PT Serif", 400, "italic", "fonts/pt-serif/PT-Serif-italic.ttf");
        putFontFile("PT Serif", 700, "normal", "fonts/pt-serif/PT-Serif-700.ttf");
        putFontFile("PT Serif", 700, "italic", "fonts/pt-serif/PT-Serif-700italic.ttf");
        putFontFile("Ubuntu Condensed", 400, "normal", "fonts/ubuntu-condensed/Ubuntu-Condensed-regular.ttf");
        putFontFile("Roboto Condensed", 400, "normal", "fonts/roboto-condensed/Roboto-Condensed-regular.ttf");
        putFontFile("Roboto Condensed", 400, "italic", "fonts/roboto-condensed/Roboto-Condensed-italic.ttf");
        putFontFile("Roboto Condensed", 700, "normal", "fonts/roboto-condensed/Roboto-Condensed-700.ttf");
        putFontFile("Roboto Condensed", 700, "italic", "fonts/roboto-condensed/Roboto-Condensed-700italic.ttf");
        putFontFile("Ubuntu Mono", 400, "normal", "fonts/ubuntu-mono/Ubuntu-Mono-regular.ttf");
        putFontFile("Ubuntu Mono", 400, "italic", "fonts/ubuntu-mono/Ubuntu-Mono-italic.ttf");
        putFontFile("Ubuntu Mono", 700, "normal", "fonts/ubuntu-mono/Ubuntu-Mono-700.ttf");
        putFontFile("Ubuntu Mono", 700, "italic", "fonts/ubuntu-mono/Ubuntu-Mono-700italic.ttf");
        putFontFile("Roboto Mono", 400, "normal", "fonts/roboto-mono/Roboto-Mono-regular.ttf");
        putFontFile("Roboto Mono", 400, "italic", "fonts/roboto-mono/Roboto-Mono-italic.ttf");
        putFontFile("Roboto Mono", 700, "normal", "fonts/roboto-mono/Roboto-Mono-700.ttf");
        putFontFile("Roboto Mono", 700, "italic", "fonts/roboto-mono/Roboto-Mono-700italic.ttf");
        putFontFile("Merriweather Sans", 400, "normal", "fonts/merriweather-sans/MerriweatherSans-Regular.ttf");
        putFontFile("Merriweather Sans", 400, "italic", "fonts/merriweather-sans/MerriweatherSans-Italic.ttf");
        putFontFile("Merriweather Sans", 700, "normal", "fonts/merriweather-sans/MerriweatherSans-Bold.ttf");
        putFontFile("Merriweather Sans", 700, "italic", "fonts/merriweather-sans/MerriweatherSans-BoldItalic.ttf");
        putFontFile("Roboto", 400, "normal", "fonts/roboto/Roboto-regular.ttf");
        putFontFile("Roboto", 400, "italic", "fonts/roboto/Roboto-italic.ttf");
        putFontFile("Roboto", 700, "normal", "fonts/roboto/Roboto-700.ttf");
        putFontFile("Roboto", 700, "italic", "fonts/roboto/Roboto-700italic.ttf");
        putFontFile("Playfair Display", 400, "normal", "fonts/playfair-display/Playfair-Display-regular.ttf");
        putFontFile("Playfair Display", 400, "italic", "fonts/playfair-display/Playfair-Display-italic.ttf");
        putFontFile("Playfair Display", 700, "normal", "fonts/playfair-display/Playfair-Display-700.ttf");
        putFontFile("Playfair Display", 700, "italic", "fonts/playfair-display/Playfair-Display-700italic.ttf");
        putFontFile("Fira Mono", 400, "normal", "fonts/fira-mono/FiraMono-Regular.ttf");
        putFontFile("Fira Mono", 700, "normal", "fonts/fira-mono/FiraMono-Bold.ttf");
        putFontFile("Montserrat", 400, "normal", "fonts/montserrat/Montserrat-Regular.ttf");
        putFontFile("Montserrat", 700, "normal", "fonts/montserrat/Montserrat-Bold.ttf");
        putFontFile("PT Sans Narrow", 400, "normal", "fonts/pt-sans-narrow/PT-Sans-Narrow-regular.ttf");
        putFontFile("PT Sans Narrow", 700, "normal", "fonts/pt-sans-narrow/PT-Sans-Narrow-700.ttf");
        putFontFile("Arvo", 400, "normal", "fonts/arvo/Arvo-Regular.ttf");
        putFontFile("Arvo", 400, "italic", "fonts/arvo/Arvo-Italic.ttf");
        putFontFile("Arvo", 700, "normal", "fonts/arvo/Arvo-Bold.ttf");
        putFontFile("Arvo", 700, "italic", "fonts/arvo/Arvo-BoldItalic.ttf");
        putFontFile("Varela Round", 400, "normal", "fonts/varela-round/Varela-Round-regular.ttf");
        putFontFile("Josefin Sans", 400, "normal", "fonts/josefin-sans/JosefinSans-Regular.ttf");
        putFontFile("Josefin Sans", 400, "italic", "fonts/josefin-sans/JosefinSans-Italic.ttf");
        putFontFile("Josefin Sans", 700, "normal", "fonts/josefin-sans/JosefinSans-Bold.ttf");
        putFontFile("Josefin Sans", 700, "italic", "fonts/josefin-sans/JosefinSans-BoldItalic.ttf");
        putFontFile("Oswald", 400, "normal", "fonts/oswald/Oswald-regular.ttf");
        putFontFile("Oswald", 700, "normal", "fonts/oswald/Oswald-700.ttf");
        putFontFile("Droid Sans Mono", 400, "normal", "fonts/droid-sans-mono/DroidSansMono.ttf");
        putFontFile("Droid Serif", 400, "normal", "fonts/droid-serif/DroidSerif.ttf");
        putFontFile("Droid Serif", 400, "italic", "fonts/droid-serif/DroidSerif-Italic.ttf");
        putFontFile("Droid Serif", 700, "normal", "fonts/droid-serif/DroidSerif-Bold.ttf");
        putFontFile("Droid Serif", 700, "italic", "fonts/droid-serif/DroidSerif-BoldItalic.ttf");
        putFontFile("Roboto Slab", 400, "normal", "fonts/roboto-slab/Roboto-Slab-regular.ttf");
        putFontFile("Roboto Slab", 700, "normal", "fonts/roboto-slab/Roboto-Slab-700.ttf");
        putFontFile("Ubuntu", 400, "normal", "fonts/ubuntu/Ubuntu-regular.ttf");
        putFontFile("Ubuntu", 400, "italic", "fonts/ubuntu/Ubuntu-italic.ttf");
        putFontFile("Ubuntu", 700, "normal", "fonts/ubuntu/Ubuntu-700.ttf");
        putFontFile("Ubuntu", 700, "italic", "fonts/ubuntu/Ubuntu-700italic.ttf");
        putFontFile("Cardo", 400, "normal", "fonts/cardo/Cardo-Regular.ttf");
        putFontFile("Cardo", 400, "italic", "fonts/cardo/Cardo-Italic.ttf");
        putFontFile("Cardo", 700, "normal", "fonts/cardo/Cardo-Bold.ttf");
        putFontFile("Abril Fatface", 400, "normal", "fonts/abril-fatface/AbrilFatface-Regular.ttf");
        putFontFile("Open Sans Condensed", 300, "normal", "fonts/open-sans-condensed/Open-Sans-Condensed-300.ttf");
        putFontFile("Open Sans Condensed", 300, "italic", "fonts/open-sans-condensed/Open-Sans-Condensed-300italic.ttf");
        putFontFile("Open Sans Condensed", 700, "normal", "fonts/open-sans-condensed/Open-Sans-Condensed-700.ttf");
        putFontFile("Domine", 400, "normal", "fonts/domine/Domine-Regular.ttf");
        putFontFile("Domine", 700, "normal", "fonts/domine/Domine-Bold.ttf");
        putFontFile("PT Sans Caption", 400, "normal", "fonts/pt-sans-caption/PT-Sans-Caption-regular.ttf");
        putFontFile("PT Sans Caption", 700, "normal", "fonts/pt-sans-caption/PT-Sans-Caption-700.ttf");
        putFontFile("Mallory", 400, "normal", "fonts/mallory/Mallory-Book.ttf");
        putFontFile("Mallory", 400, "italic", "fonts/mallory/Mallory-BookItalic.ttf");
        putFontFile("Mallory", 700, "normal", "fonts/mallory/Mallory-Bold.ttf");
        putFontFile("Mallory", 700, "italic", "fonts/mallory/Mallory-BoldItalic.ttf");
        putFontFile("Droid Sans", 400, "normal", "fonts/droid-sans/DroidSans.ttf");
        putFontFile("Droid Sans", 700, "normal", "fonts/droid-sans/DroidSans-Bold.ttf");
        putFontFile("Lato", 400, "normal", "fonts/lato/Lato-Regular.ttf");
        putFontFile("Lato", 400, "italic", "fonts/lato/Lato-Italic.ttf");
        putFontFile("Lato", 700, "normal", "fonts/lato/Lato-Bold.ttf");
        putFontFile("Lato", 700, "italic", "fonts/lato/Lato-BoldItalic.ttf");
        putFontFile("Source Code Pro", 400, "normal", "fonts/source-code-pro/Source-Code-Pro-regular.ttf");
        putFontFile("Source Code Pro", 700, "normal", "fonts/source-code-pro/Source-Code-Pro-700.ttf");
        putFontFile("Playfair Display SC", 400, "normal", "fonts/playfair-display-sc/Playfair-Display-SC-regular.ttf");
        putFontFile("Playfair Display SC", 400, "italic", "fonts/playfair-display-sc/Playfair-Display-SC-italic.ttf");
        putFontFile("Playfair Display SC", 700, "normal", "fonts/playfair-display-sc/Playfair-Display-SC-700.ttf");
        putFontFile("Playfair Display SC", 700, "italic", "fonts/playfair-display-sc/Playfair-Display-SC-700italic.ttf");
        putFontFile("Bree Serif", 400, "normal", "fonts/bree-serif/BreeSerif-Regular.ttf");
        putFontFile("PT Sans", 400, "normal", "fonts/pt-sans/PT-Sans-regular.ttf");
        putFontFile("PT Sans", 400, "italic", "fonts/pt-sans/PT-Sans-italic.ttf");
        putFontFile("PT Sans", 700, "normal", "fonts/pt-sans/PT-Sans-700.ttf");
        putFontFile("PT Sans", 700, "italic", "fonts/pt-sans/PT-Sans-700italic.ttf");
        putFontFile("Merriweather", 400, "normal", "fonts/merriweather/Merriweather-Regular.ttf");
        putFontFile("Merriweather", 400, "italic", "fonts/merriweather/Merriweather-Italic.ttf");
        putFontFile("Merriweather", 700, "normal", "fonts/merriweather/Merriweather-Bold.ttf");
        putFontFile("Merriweather", 700, "italic", "fonts/merriweather/Merriweather-BoldItalic.ttf");
        putFontFile("Source Sans Pro", 400, "normal", "fonts/source-sans-pro/Source-Sans-Pro-regular.ttf");
        putFontFile("Source Sans Pro", 400, "italic", "fonts/source-sans-pro/Source-Sans-Pro-italic.ttf");
        putFontFile("Source Sans Pro", 700, "normal", "fonts/source-sans-pro/Source-Sans-Pro-700.ttf");
        putFontFile("Source Sans Pro", 700, "italic", "fonts/source-sans-pro/Source-Sans-Pro-700italic.ttf");
        putFontFile("Varela", 400, "normal", "fonts/varela/Varela-regular.ttf");
        putFontFile("Karla", 400, "normal", "fonts/karla/Karla-Regular.ttf");
        putFontFile("Karla", 400, "italic", "fonts/karla/Karla-Italic.ttf");
        putFontFile("Karla", 700, "normal", "fonts/karla/Karla-Bold.ttf");
        putFontFile("Karla", 700, "italic", "fonts/karla/Karla-BoldItalic.ttf");
        putFontFile("Open Sans", 400, "normal", "fonts/open-sans/Open-Sans-regular.ttf");
        putFontFile("Open Sans", 400, "italic", "fonts/open-sans/Open-Sans-italic.ttf");
        putFontFile("Open Sans", 700, "normal", "fonts/open-sans/Open-Sans-700.ttf");
        putFontFile("Open Sans", 700, "italic", "fonts/open-sans/Open-Sans-700italic.ttf");
        // Must follow every putFontFile call, because entries are derived only from files
        // registered so far.
        userList = createTtfFonts();
    }

    /**
     * Raw typefaces keyed by asset path, so entries sharing one file, such as a regular font and
     * its fake italic, read the asset once; accessed only under the lock on loaded.
     */
    private static final Map<String, Typeface> families = new HashMap();
    /**
     * Final typefaces keyed by display name; its monitor also guards families.
     */
    private static final Map<String, Typeface> loaded = new HashMap();
    /**
     * Runs background loads for getTypeface(LoadListener); at most two run at once.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(2);

    private String family;
    private int weight;
    private String style;
    private int id;
    /**
     * Asset file this entry draws from; its weight or style may differ from the entry's own.
     */
    private FontFile derivedFont;
    private String name;
    /**
     * True when the entry reuses a non-italic file and italic is synthesised from it at load time.
     */
    private boolean fakeItalic;
    /**
     * Application context used to open assets; null until init is called.
     */
    private Context context;
    /**
     * Listeners waiting on a load, keyed by display name; only the first one in an empty list
     * triggers a load.
     */
    private Map<String, List<LoadListener>> pendingListeners = new HashMap();
    /**
     * Bound to the main looper so load results reach listeners on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the display name, which doubles as the cache key for loaded typefaces, then registers
     * the font under the next id. Example: family Lato, weight 700 and an italic file give "Lato
     * Bold Italic".
     */
    public TtfFont(String family, int weight, String style, FontFile derivedFrom, boolean fakeItalic) {
        StringBuilder str = new StringBuilder();
        str.append(family);
        // Weights from 300 to 600 get no suffix, so a 300 weight gets no Light and 400 stays
        // plain.
        if (weight < 300) {
            str.append(" Light");
        } else if (weight > 600) {
            str.append(" Bold");
        }
        // Italic comes from the file's style or from fakeItalic, not from the style argument.
        if ("italic".equals(derivedFrom.style) || fakeItalic) {
            str.append(" Italic");
        }
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.id = TtfFont.nextFontId++;
        this.name = str.toString();
        this.derivedFont = derivedFrom;
        this.fakeItalic = fakeItalic;
        // Registration happens for every instance, including ones getFont makes on demand.
        ttfFonts.put(id, this);
    }

    /**
     * Returns the file closest in weight to the target, preferring an exact style match on ties; a
     * family with no files falls back to fallbackFamily, and null comes back when neither is
     * registered.
     */
    private static FontFile bestFontMatch(String family, int weight, final String style, String fallbackFamily) {
        // A weight of zero or less is treated as 400.
        final int target = weight > 0 ? weight : 400;
        List<FontFile> files = allFontFiles.get(family);
        if (files == null) {
            if (fallbackFamily == null) return null;
            files = allFontFiles.get(fallbackFamily);
            if (files == null) return null;
        }
        // Sorts the stored list itself, nearest weight first; Collections.sort is stable, so equal
        // files keep their prior order. Example for Open Sans Condensed at 400 normal: 300 normal
        // and 300 italic both differ by 100 and 700 differs by 300, so the exact style wins and
        // 300 normal comes first.
        Collections.sort(files, new Comparator<FontFile>() {
            @Override
            public int compare(FontFile lhs, FontFile rhs) {
                int lDiff = Math.abs(lhs.weight - target);
                int rDiff = Math.abs(rhs.weight - target);
                if (lDiff == rDiff)
                    return (lhs.style.equals(style) ? 0 : 1) - (rhs.style.equals(style) ? 0 : 1);
                else
                    return lDiff - rDiff;
            }
        });
        // The list cannot be empty here, because putFontFile creates a list only while adding a
        // file to it.
        return files.get(0);
    }

    /**
     * Derives the user-facing list: for each family a regular and an italic entry at weight 400,
     * and a bold and bold italic pair at 700 only when the bold lookup lands on a different file
     * than the regular one.
     */
    private static TtfFont[] createTtfFonts() {
        List<TtfFont> fonts = new ArrayList();
        // HashMap key order is unspecified; the sort below fixes the final order.
        for (String family : allFontFiles.keySet()) {
            FontFile normal = bestFontMatch(family, 400, "normal", null);
            if (normal != null) {
                fonts.add(new TtfFont(family, 400, "normal", normal, false));
            }

            // Falls back to the closest non-italic file when the family has no italic; for Fira
            // Mono that is the 400 normal file, so italic equals normal and the entry becomes fake
            // italic.
            FontFile italic = bestFontMatch(family, 400, "italic", null);

            if (normal != null && italic != null) {

                fonts.add(
                        new TtfFont(family, 400, "italic",
                                italic, italic == normal));
            }

            // For a family with a single weight, such as Varela Round, this returns the regular
            // file again and no bold entries are added.
            FontFile bold = bestFontMatch(family, 700, "normal", null);
            if (bold != null && bold != normal) { // only add a bold entry when it resolves to a different file than the regular one

                fonts.add(new TtfFont(family, 700, "normal", bold, false));
            }

            FontFile boldItalic = bestFontMatch(family, 700, "italic", null);
            // Bold italic rests on the same check as bold; for Cardo, which has no bold italic
            // file, the 700 italic lookup returns the bold file, so the entry is fake italic.
            if (bold != null && bold != normal && boldItalic != null) {
                fonts.add(new TtfFont(family, 700, "italic",
                        boldItalic, boldItalic == bold));
            }
        }
        // Orders by family, then weight, then display name, so within a weight the plain name
        // sorts before its Italic variant, being a prefix of it.
        Collections.sort(fonts, new Comparator<TtfFont>() {
            @Override
            public int compare(TtfFont lhs, TtfFont rhs) {
                int r = lhs.family.compareTo(rhs.family);
                if (r == 0) {
                    r = lhs.weight - rhs.weight;
                }
                if (r == 0) {
                    r = lhs.name.compareTo(rhs.name);
                }
                return r;
            }
        });
        return fonts.toArray(new TtfFont[fonts.size()]);
    }

    /**
     * Hands the result to the main thread, where each queued listener for the name is called with
     * sync=false and the queue is then emptied, so a later miss starts a fresh load.
     */
    private synchronized void fireTypefaceLoaded(final String name, final Typeface typeface) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<LoadListener> listeners = pendingListeners.get(name);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onLoad(TtfFont.this, typeface, false);
                }
                listeners.clear();
            }
        });
    }

    /**
     * Returns the shared array built at class load, not a copy; fonts created later by getFont are
     * not in it.
     */
    public static TtfFont[] getAll() {
        return userList;
    }

    /**
     * Finds any registered font, including those created on demand; null for an unknown id.
     */
    public static TtfFont getById(int fontId) {
        return ttfFonts.get(fontId);
    }

    /**
     * Resolves to the prebuilt Roboto regular entry.
     */
    public static TtfFont getDefault() {
        return getFont("Roboto", "normal", 400);
    }

    /**
     * Matches family and style case-insensitively and weight exactly, scanning every registered
     * font. A null family yields the default. On a miss it builds and registers a new font from
     * the closest file, falling back to Roboto's files, so repeating the same request later
     * returns that instance.
     */
    public static TtfFont getFont(String family, String style, int weight) {
        if (family == null) {
            return getDefault();
        }
        for (TtfFont font : ttfFonts.values()) {
            if (font.getFamily().equalsIgnoreCase(family)
                    && font.getStyle().equalsIgnoreCase(style)
                    && font.getWeight() == weight) {
                return font;
            }
        }
        FontFile derivedFrom = bestFontMatch(family, weight, style, "Roboto");
        TtfFont font = new TtfFont(family, weight, style, derivedFrom, false);
        // Needs initAll to have set applicationContext, since init reads the context it is given.
        font.init(applicationContext);
        return font;
    }

    /**
     * Stores the application context for later on-demand fonts and gives it to every font
     * registered so far; must run before any typeface is loaded.
     */
    public static final synchronized void initAll(Context context) {

        applicationContext = context.getApplicationContext();

        for (TtfFont font : ttfFonts.values()) {
            font.init(applicationContext);
        }
    }

    /**
     * Appends one asset file to its family's list, creating the list on first use; duplicates are
     * not checked.
     */
    private static void putFontFile(String family, int weight,
                                    String style, String path) {

        FontFile file = new FontFile();
        file.family = family;
        file.weight = weight;
        file.style = style;
        file.path = path;

        List<FontFile> files = allFontFiles.get(family);
        if (files == null) {
            files = new ArrayList();
            allFontFiles.put(family, files);
        }

        files.add(file);
    }

    public String getFamily() {
        return family;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Loads synchronously on the calling thread, which is also how background loads run. Checks
     * the per-name cache, then the per-path cache, and only then reads the asset; fake italic
     * entries wrap the raw typeface with ITALIC, or BOLD_ITALIC above weight 600. Requires init to
     * have set the context.
     */
    public Typeface getTypeface() {
        synchronized (loaded) {
            Typeface typeface = loaded.get(getName());

            if (typeface == null) {
                typeface = families.get(derivedFont.path);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), derivedFont.path);
                    families.put(derivedFont.path, typeface);
                }
                if (isFakeItalic()) {
                    typeface = Typeface.create(typeface, weight > 600 ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
                }
                // Cached by name, so every entry sharing this display name gets the same typeface.
                loaded.put(getName(), typeface);
            }
            return typeface;
        }
    }

    /**
     * Only the first pending listener for this name submits a load. Later listeners queue behind
     * it, and an equal listener is added only once. A typeface found in loaded is delivered on
     * the caller's thread with sync=true.
     */
    public synchronized void getTypeface(LoadListener listener) {

        Typeface typeface;
        // Only the cache read holds the lock on loaded; the rest runs under this instance's lock.
        synchronized (loaded) {
            typeface = loaded.get(getName());
        }

        if (typeface != null) {

            listener.onLoad(this, typeface, true);
        } else {

            List<LoadListener> listeners = pendingListeners.get(getName());
            if (listeners == null) {
                listeners = new ArrayList();
                pendingListeners.put(getName(), listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

            // A second or later listener means a load is already queued, so it only waits.
            if (listeners.size() > 1) return;

            // The load and delivery run off the caller: getTypeface() on a pool thread, then
            // fireTypefaceLoaded posts the result to the main thread.
            service.submit(new Runnable() {
                @Override
                public void run() {
                    fireTypefaceLoaded(getName(), getTypeface());
                }
            });
        }
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Keeps the application context rather than the one passed in, whatever its kind.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isFakeItalic() {
        return fakeItalic;
    }

    /**
     * One registered asset: path, family, weight and style as given to putFontFile; style is
     * compared case-sensitively in bestFontMatch.
     */
    private static class FontFile {
        String path;
        String family;
        String style;
        int weight;

        @Override
        public String toString() {
            return path + " " + style + " " + weight;
        }
    }

    /**
     * sync is true when the typeface came from the cache on the caller's thread, false when it
     * arrives later on the main thread.
     */
    public interface LoadListener {
        void onLoad(TtfFont font, Typeface typeface, boolean sync);
    }
}
