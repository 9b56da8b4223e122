/*
 * Collects class and initializer pairs in call order and turns them into an
 * InitializerViewModelFactory. addInitializer converts the Kotlin class to its Java class and
 * stores an InitializerEntry. build copies the list into a new array, so entries added after build
 * don't reach a factory that was already built. Several factories can be built from one builder.
 */
package viewmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class InitializerBuilder {
    private final List<InitializerEntry> initializers = new ArrayList();

    public final <VM extends ViewModel> void addInitializer(KClass<VM> kClass, Function1<? super CreationExtras, ? extends VM> function1) {
        Intrinsics.checkNotNullParameter(kClass, "clazz");
        Intrinsics.checkNotNullParameter(function1, "initializer");
        this.initializers.add(new InitializerEntry(JvmClassMappingKt.getJavaClass(kClass), function1));
    }

    public final ViewModelProvider.Factory build() {
        Collection<InitializerEntry> collection = this.initializers;
        InitializerEntry[] initializerEntryArr = (InitializerEntry[]) collection.toArray(new InitializerEntry[0]);
        return new InitializerViewModelFactory((InitializerEntry[]) Arrays.copyOf(initializerEntryArr, initializerEntryArr.length));
    }
}
