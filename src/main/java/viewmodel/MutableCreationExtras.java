/*
 * Copies the entries of another CreationExtras into its own map and lets callers add values by
 * key. The no-argument form starts from Empty.INSTANCE.
 */
package viewmodel;

import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras creationExtras) {
        Intrinsics.checkNotNullParameter(creationExtras, "initialExtras");
        asMap().putAll(creationExtras.asMap());
    }

    public MutableCreationExtras() {
        this((CreationExtras) Empty.INSTANCE);
    }

    public final <T> void setExtra(Key<T> key, T t) {
        Intrinsics.checkNotNullParameter(key, "key");
        // put replaces any value already stored under the same key.
        asMap().put(key, t);
    }
}
