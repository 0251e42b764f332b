/* Stand-in for io.realm.RealmResults: the objects a query found in the store of Realm.java. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    /**
     * A snapshot taken when findAll ran; Realm's results update live as the store changes.
     */
    private final List<E> items;

    RealmResults(Realm realm, Class<E> clazz, List<E> items) {
        this.realm = realm;
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean deleteAllFromRealm() {
        realm.delete(clazz, items);
        boolean any = !items.isEmpty();
        items.clear();
        return any;
    }
}
