// Stand-in for android.arch.lifecycle:viewmodel, which no registry serves: holds the view models
// of one owner and clears them when the owner is gone for good.
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> models = new HashMap<>();

    ViewModel get(String key) {
        return models.get(key);
    }

    void put(String key, ViewModel model) {
        ViewModel old = models.put(key, model);
        if (old != null)
            old.onCleared();
    }

    public final void clear() {
        for (ViewModel model : models.values())
            model.onCleared();
        models.clear();
    }
}
