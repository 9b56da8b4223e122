/*
 * Pairs a Java class with the function that builds its ViewModel from CreationExtras.
 * InitializerViewModelFactory compares the class for exact equality and then calls the function.
 * Both values are checked non-null, and the wildcard function type is narrowed by an unchecked
 * cast.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class InitializerEntry {
    private final Class<?> clazz;
    private final Function1<CreationExtras, ViewModel> initializer;

    public InitializerEntry(Class<?> cls, Function1<? super CreationExtras, ? extends ViewModel> function1) {
        Intrinsics.checkNotNullParameter(cls, "clazz");
        Intrinsics.checkNotNullParameter(function1, "initializer");
        this.clazz = cls;
        this.initializer = (Function1<CreationExtras, ViewModel>) function1;
    }

    public final Class<?> getClazz() {
        return this.clazz;
    }

    public final Function1<CreationExtras, ViewModel> getInitializer() {
        return this.initializer;
    }
}
