/*
 * Walks a PDF page tree from its root Pages dictionary and yields the leaf pages in document order
 * as PdfPage objects. Each iterator flattens the whole tree up front in its constructor, so kids
 * added or removed afterwards do not change an iterator already created. Intermediate nodes are
 * expanded through collectKids, leaves are queued, and next wraps each queued leaf with the owning
 * document's resource lookup.
 */
package pdfdoc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class PageTree implements Iterable<PdfPage> {
    private final COSDictionary root;
    private final PdfDocument document;

    PageTree(final COSDictionary root, final PdfDocument document) {
        // The document may be null but the root may not; a catalog without a Pages entry therefore
        // makes DocumentCatalog.getPageTree throw here.
        if (root == null) {
            throw new IllegalArgumentException("root cannot be null");
        }
        this.root = root;
        this.document = document;
    }

    // true for intermediate page tree nodes, which hold kids instead of being a page
    private boolean isPageTreeNode(final COSDictionary node) {
        // Either test alone is enough, so a node with a Kids key but no Type is still expanded
        // rather than treated as a page.
        return node.getCOSName(COSName.TYPE) == COSName.PAGES || node.containsKey(COSName.KIDS);
    }

    private List<COSDictionary> collectKids(final COSDictionary pagesNode) {
        final List<COSDictionary> pages = new ArrayList<>();
        final COSArray kids = (COSArray) pagesNode.getDictionaryObject(COSName.KIDS);
        // A node with no Kids entry simply contributes no children; each kid is cast to
        // COSDictionary, so any other kind of entry throws ClassCastException.
        if (kids == null) {
            return pages;
        }
        final int count = kids.size();
        for (int i = 0; i < count; i++) {
            final COSDictionary page = (COSDictionary) kids.getObject(i);
            pages.add(page);
        }
        return pages;
    }

    /**
     * This will get the number of pages.
     *
     * @return The number of pages in the page tree.
     */
    public int getCount() {
        // Reads the stored Count of the root, or 0 when absent, without walking the tree, so it
        // can differ from how many pages the iterator yields.
        return root.getInt(COSName.COUNT, 0);
    }

    private final class PageIterator implements Iterator<PdfPage> {

        private final Queue<COSDictionary> pending = new ArrayDeque<>();

        private PageIterator(final COSDictionary root) {
            visit(root);
        }

        private void visit(final COSDictionary root) {
            // Identity-based so that a Kids loop terminates: each intermediate node is expanded at
            // most once, while a leaf listed twice is still queued twice.
            final Set<COSDictionary> seenNodes = Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>());
            final Deque<COSDictionary> stack = new ArrayDeque<>();
            stack.push(root);
            while (!stack.isEmpty()) {
                final COSDictionary node = stack.pop();
                if (isPageTreeNode(node)) {
                    if (!seenNodes.add(node)) {
                        continue;
                    }
                    final List<COSDictionary> kids = collectKids(node);
                    // Kids are pushed in reverse so the first kid is popped first; for a root with
                    // kids A and B, where A holds p1 and p2 and B is page p3, pending becomes p1,
                    // p2, p3.
                    for (int i = kids.size() - 1; i >= 0; i--) {
                        stack.push(kids.get(i));
                    }
                } else {
                    pending.add(node);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return !pending.isEmpty();
        }

        @Override
        public PdfPage next() {
            // Callers must check hasNext first, because poll returns null once the queue is empty.
            final COSDictionary dictionary = pending.poll();
            // Leaves are only checked here, so a queued node whose Type is not Page fails when it
            // is reached, not when the iterator is built.
            if (dictionary.getCOSName(COSName.TYPE) != COSName.PAGE) {
                throw new IllegalStateException("Expected Page but got " + dictionary);
            }
            // With no owning document the page gets a null resource lookup; otherwise every page
            // shares the document's single store.
            final ResourceLookup store = (document != null) ? document.getResourceStore() : null;
            return new PdfPage(dictionary, store);
        }

        @Override
        public void remove() {
            // The tree is read-only through this iterator.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<PdfPage> iterator() {
        return new PageIterator(root);
    }
}
