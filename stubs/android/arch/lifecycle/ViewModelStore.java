// Stand-in for android.arch.lifecycle:viewmodel, which no registry serves. The support library
// makes a store for each activity and fragment and clears it when they are gone for good. View
// models enter a store only through the support library's loaders, which this app does not use,
// so the store holds none and clearing it has nothing to do.
package android.arch.lifecycle;

public class ViewModelStore {
    /**
     * This clear() is empty; the library's store clears each view model it holds and empties
     * itself.
     */
    public final void clear() {
    }
}
