/*
 * Builds a three-page PDF with PDFBox in Letter, A4 and A5 sizes, saves it to a temporary file,
 * and reopens it with PdfDocument. It then checks the page count, and that walking the catalog's
 * page tree yields page dictionaries of Type Page whose MediaBox widths come in the order the
 * pages were added.
 */
package pdfdoc;

import static org.junit.Assert.assertEquals;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfDocumentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A saved file holds Root, Pages and Kids as indirect objects; the walk must reach them in order. */
    @Test
    public void opensFileAndWalksPagesInOrder() throws Exception {
        // The three sizes have different widths, so pages visited out of order would change the
        // widths list.
        PDRectangle[] sizes = {PDRectangle.LETTER, PDRectangle.A4, PDRectangle.A5};
        File file = folder.newFile("three.pdf");
        // Try-with-resources closes the PDFBox document after it is saved, before PdfDocument
        // opens the file.
        try (PDDocument made = new PDDocument()) {
            for (PDRectangle size : sizes) {
                made.addPage(new PDPage(size));
            }
            made.save(file);
        }

        try (PdfDocument document = PdfDocument.open(file)) {
            assertEquals(3, document.getNumberOfPages());
            List<Float> widths = new ArrayList<>();
            for (PdfPage page : document.getDocumentCatalog().getPageTree()) {
                assertEquals(COSName.PAGE, page.getDictionary().getCOSName(COSName.TYPE));
                // Each dictionary is wrapped in a PDFBox PDPage, so the width comes from PDFBox's
                // reading of MediaBox.
                widths.add(new PDPage(page.getDictionary()).getMediaBox().getWidth());
            }
            List<Float> expected = new ArrayList<>();
            for (PDRectangle size : sizes) {
                expected.add(size.getWidth());
            }
            // List equality compares the Float widths position by position, which checks the order
            // of the walk.
            assertEquals(expected, widths);
        }
    }
}
