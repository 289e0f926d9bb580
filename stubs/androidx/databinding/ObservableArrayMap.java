// Stand-in for androidx.databinding.ObservableArrayMap, of databinding-runtime, which no registry
// serves: an ArrayMap that tells its callbacks of each change.
package androidx.databinding;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.List;

public class ObservableArrayMap<K, V> extends ArrayMap<K, V> implements ObservableMap<K, V> {

    private final List<OnMapChangedCallback> mCallbacks = new ArrayList<OnMapChangedCallback>();

    @Override
    public synchronized void addOnMapChangedCallback(
            OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void removeOnMapChangedCallback(
            OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        notifyChange(key);
        return old;
    }

    @Override
    public void putAll(SimpleArrayMap<? extends K, ? extends V> array) {
        for (int i = 0; i < array.size(); i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public V setValueAt(int index, V value) {
        V old = super.setValueAt(index, value);
        notifyChange(keyAt(index));
        return old;
    }

    @Override
    public V removeAt(int index) {
        K key = keyAt(index);
        V old = super.removeAt(index);
        notifyChange(key);
        return old;
    }

    /**
     * Tells the callbacks with a null key, as the whole map changed.
     */
    @Override
    public void clear() {
        if (!isEmpty()) {
            super.clear();
            notifyChange(null);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyChange(Object key) {
        List<OnMapChangedCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<OnMapChangedCallback>(mCallbacks);
        }
        for (OnMapChangedCallback callback : callbacks) {
            callback.onMapChanged(this, key);
        }
    }
}
