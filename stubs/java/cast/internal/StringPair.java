package cast.internal;

/** Stand-in for the Cast library's two-string parcelable that PairCreator builds (obfuscated in the AAR). */
public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
