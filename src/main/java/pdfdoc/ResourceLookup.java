package pdfdoc;

/**
 * The per-document resource cache type held by a document and handed to its pages.
 */
public interface ResourceLookup {
}
