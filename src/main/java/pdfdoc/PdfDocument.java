package pdfdoc;

import pdfio.FileRandomSource;
import pdfio.RandomSource;

import parser.COSParser;

import cos.COSBase;
import cos.COSDictionary;
import cos.COSDocumentSource;
import cos.COSName;

import options.ParseOptions;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class PdfDocument implements Closeable {

    private final Set openedPages = new HashSet<>();
    private final COSDocumentSource cosDocument;
    private ResourceLookup resourceStore = new ResourceStore();
    private DocumentCatalog catalog;
    private final RandomSource source;

    public PdfDocument(final COSDocumentSource cosDocument, final RandomSource source, ParseOptions parseOptions) {
        this.cosDocument = cosDocument;
        this.source = source;
    }

    public static PdfDocument open(final File file) throws IOException {
        // Opens with an empty password and no forcing.
        return open(file, "", false);
    }

    /**
     * The parser reads the file and builds the document it returns.
     */
    public static PdfDocument open(final File file, final String pwd, InputStream keyStore, String alias, final boolean force) throws IOException {
        FileRandomSource frs = new FileRandomSource(file);
        COSParser parser = new COSParser(frs, pwd, keyStore, alias, force);
        parser.parse();
        return parser.getDocument();
    }

    public static PdfDocument open(final File file, final String pwd, final boolean force) throws IOException {
        return open(file, pwd, null, null, force);
    }

    public COSDocumentSource getCosDocument() {
        return cosDocument;
    }

    @Override
    public void close() throws IOException {
        // Guarded by isClosed, so a second close does nothing. The source is closed only together
        // with the first close.
        if (!cosDocument.isClosed()) {
            cosDocument.close();
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Built once and cached. A missing or non-dictionary Root gets a fresh catalog, which is
     * written into the trailer.
     */
    public DocumentCatalog getDocumentCatalog() {
        if (catalog == null) {
            COSBase rootObj = cosDocument.getTrailer().getItem(COSName.ROOT);
            if (rootObj instanceof COSDictionary) {
                catalog = new DocumentCatalog(this, (COSDictionary) rootObj);
            } else {
                catalog = new DocumentCatalog(this);
            }
        }
        return catalog;
    }

    /**
     * This will get the number of pages in the document.
     *
     * @return The page count.
     */
    public int getNumberOfPages() {
        // Taken from the root node's Count entry, not from counting pages.
        return getDocumentCatalog().getPageTree().getCount();
    }

    public ResourceLookup getResourceStore() {
        return resourceStore;
    }
}
