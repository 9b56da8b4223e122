/*
 * Builds ViewModels by scanning the InitializerEntry array it was given for the requested class
 * and calling the matching function with the extras. A class with no entry causes an
 * IllegalArgumentException.
 */
package viewmodel;

import androidx.lifecycle.B_2;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
    private final InitializerEntry[] initializers;

    @Override
    public ViewModel create(Class cls) {
        return B_2.a(this, cls);
    }

    public InitializerViewModelFactory(InitializerEntry... initializerEntryArr) {
        Intrinsics.checkNotNullParameter(initializerEntryArr, "initializers");
        this.initializers = initializerEntryArr;
    }

    @Override
    public <VM extends ViewModel> VM create(Class<VM> cls, CreationExtras creationExtras) {
        Intrinsics.checkNotNullParameter(cls, "modelClass");
        Intrinsics.checkNotNullParameter(creationExtras, "extras");
        VM vm = null;
        // Every entry is checked with no early exit, so with duplicate classes the last matching
        // entry decides. Matching uses class equality, so a subclass of a registered class finds
        // no entry.
        for (InitializerEntry initializerEntry : this.initializers) {
            if (Intrinsics.areEqual((Object) initializerEntry.getClazz(), (Object) cls)) {
                Object invoke = initializerEntry.getInitializer().invoke(creationExtras);
                vm = invoke instanceof ViewModel ? (VM) invoke : null;
            }
        }
        // vm is null when no entry matched, or when the last matching function returned something
        // that isn't a ViewModel; both cases throw.
        if (vm != null) {
            return vm;
        }
        throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
    }
}
