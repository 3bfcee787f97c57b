/*
 * Wraps a page dictionary with the resource lookup given by the page tree iterator, which may be
 * null when the tree has no document.
 */
package pdfdoc;

import org.apache.pdfbox.cos.COSDictionary;

public class PdfPage {
    private final COSDictionary page;
    private ResourceLookup resources;


    PdfPage(final COSDictionary page, final ResourceLookup resources) {
        this.page = page;
        this.resources = resources;
    }

    public COSDictionary getDictionary() {
        return page;
    }

    @Override
    public boolean equals(final Object o) {
        // Two pages are equal only when they wrap the very same dictionary instance.
        return o instanceof PdfPage && ((PdfPage) o).getDictionary() == getDictionary();
    }

    @Override
    public int hashCode() {
        return page.hashCode();
    }


}
