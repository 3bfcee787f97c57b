/*
 * Serves as the resource lookup each PdfDocument creates and hands to its pages, keeping separate
 * maps for fonts, images, color spaces, patterns, shadings, XObjects and graphics states.
 */
package pdfdoc;

import java.util.HashMap;
import java.util.Map;

public class ResourceStore implements ResourceLookup {

    private final Map fontCache = new HashMap<>();
    private final Map imageCache = new HashMap<>();
    private final Map colorSpaceCache = new HashMap<>();
    private final Map patternCache = new HashMap<>();
    private final Map shadingCache = new HashMap<>();
    private final Map xobjectCache = new HashMap<>();
    private final Map extGStateCache = new HashMap<>();

}
