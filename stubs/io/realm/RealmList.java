// Stand-in for Realm (io.realm), whose native library is Android-only: a list field of a model, of
// other models (stored as rows of their own class) or of values.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
