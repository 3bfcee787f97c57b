package pdfdoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class DocumentCatalog {
    private final PdfDocument document;
    private final COSDictionary catalogDictionary;

    public DocumentCatalog(final PdfDocument doc, final COSDictionary catalog) {
        this.document = doc;
        this.catalogDictionary = catalog;
    }

    /**
     * Creates an empty catalog and stores it as the trailer's Root, so later lookups find this
     * same dictionary.
     */
    public DocumentCatalog(final PdfDocument doc) {

        document = doc;

        catalogDictionary = new COSDictionary();

        catalogDictionary.setItem(COSName.TYPE, COSName.CATALOG);

        doc.getCosDocument().getTrailer().setItem(COSName.ROOT, catalogDictionary);
    }

    /**
     * This will get the page tree that is the root of the entire document.
     *
     * @return The root page tree.
     */
    public PageTree getPageTree() {
        // A missing Pages entry gives null, and the PageTree constructor then throws
        // IllegalArgumentException.
        final COSDictionary pages = (COSDictionary) catalogDictionary.getDictionaryObject(COSName.PAGES);
        return new PageTree(pages, document);
    }
}
