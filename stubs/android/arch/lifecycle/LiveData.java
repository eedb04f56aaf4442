// Stand-in for android.arch.lifecycle:livedata, which no registry serves: a value on the main
// thread that each observer is given while its owner is at least started; an observer is dropped
// when its owner is destroyed.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class LiveData<T> {
    private final LinkedHashMap<Observer<? super T>, Bound> observers = new LinkedHashMap<>();
    private int activeCount;
    private int version;
    private T value;

    private class Bound implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;
        int seenVersion;

        Bound(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED)
                removeObserver(observer);
            else
                setActive(state.isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean nowActive) {
            if (nowActive == active)
                return;
            active = nowActive;
            activeCount += active ? 1 : -1;
            if (active && activeCount == 1)
                onActive();
            if (!active && activeCount == 0)
                onInactive();
            if (active)
                deliver(this);
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer))
            return;
        Bound bound = new Bound(owner, observer);
        observers.put(observer, bound);
        owner.getLifecycle().addObserver(bound);
    }

    public void removeObserver(Observer<? super T> observer) {
        Bound bound = observers.remove(observer);
        if (bound != null) {
            bound.owner.getLifecycle().removeObserver(bound);
            bound.setActive(false);
        }
    }

    protected void setValue(T value) {
        this.value = value;
        version++;
        for (Bound bound : new ArrayList<>(observers.values()))
            deliver(bound);
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setValue(value);
            }
        });
    }

    private void deliver(Bound bound) {
        if (bound.active && bound.seenVersion < version) {
            bound.seenVersion = version;
            bound.observer.onChanged(value);
        }
    }

    public T getValue() {
        return value;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
