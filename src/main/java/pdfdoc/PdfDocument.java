/*
 * Wraps a parsed COSDocument together with the random-access file it was read from, so closing the
 * document also releases the file. The open overloads funnel into the five-argument one, which
 * parses with PDFParser and hands the stream to the new instance only on success. The catalog is
 * resolved lazily from the trailer's Root entry and cached, and page counts flow through it to
 * PageTree.
 */
package pdfdoc;

import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.io.RandomAccessRead;

import org.apache.pdfbox.pdfparser.PDFParser;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;

import org.apache.pdfbox.io.MemoryUsageSetting;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class PdfDocument implements Closeable {

    private final Set openedPages = new HashSet<>();
    private final COSDocument cosDocument;
    /**
     * One store per document, handed by PageTree to every page it yields.
     */
    private ResourceLookup resourceStore = new ResourceStore();
    private DocumentCatalog catalog;
    private final RandomAccessRead source;

    public PdfDocument(final COSDocument cosDocument, final RandomAccessRead source, MemoryUsageSetting parseOptions) {
        this.cosDocument = cosDocument;
        this.source = source;
    }

    public static PdfDocument open(final File file) throws IOException {
        // Opens with an empty password and strict, non-lenient parsing.
        return open(file, "", false);
    }

    /**
     * The parser reads the file; the COS document it built is wrapped in the document returned.
     */
    public static PdfDocument open(final File file, final String pwd, InputStream keyStore, String alias, final boolean force) throws IOException {
        RandomAccessBufferedFileInputStream frs = new RandomAccessBufferedFileInputStream(file);
        try {
            PDFParser parser = new PDFParser(frs, pwd, keyStore, alias);
            // When force is true the parser is lenient and tolerates malformed structure instead
            // of failing.
            parser.setLenient(force);
            parser.parse();
            return new PdfDocument(parser.getDocument(), frs, null);
        } catch (IOException e) {
            // On a parse failure the stream is closed here; on success it is owned by the returned
            // document and closed in close.
            frs.close();
            throw e;
        }
    }

    public static PdfDocument open(final File file, final String pwd, final boolean force) throws IOException {
        return open(file, pwd, null, null, force);
    }

    public COSDocument getCosDocument() {
        return cosDocument;
    }

    @Override
    public void close() throws IOException {
        // A second call does nothing, and the source is released only together with the COS
        // document.
        if (!cosDocument.isClosed()) {
            cosDocument.close();
            if (source != null) {
                source.close();
            }
        }
    }

    public DocumentCatalog getDocumentCatalog() {
        if (catalog == null) {
            COSBase rootObj = cosDocument.getTrailer().getDictionaryObject(COSName.ROOT);
            if (rootObj instanceof COSDictionary) {
                catalog = new DocumentCatalog(this, (COSDictionary) rootObj);
            } else {
                // Without a usable Root dictionary a fresh empty catalog is created and stored in
                // the trailer, which changes the document; it has no Pages entry, so
                // getNumberOfPages then throws.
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
        // Uses the root Count entry rather than counting leaves.
        return getDocumentCatalog().getPageTree().getCount();
    }

    public ResourceLookup getResourceStore() {
        return resourceStore;
    }
}
