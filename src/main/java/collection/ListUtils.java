package collection;

import java.util.ArrayList;
import java.util.List;

/** List helpers. */
public class ListUtils {

    /** A new, modifiable list holding just the item. */
    public static <T> List<T> singleton(T item) {
        // Capacity 1 fits the item. A null item is kept as an element.
        List<T> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }
}
