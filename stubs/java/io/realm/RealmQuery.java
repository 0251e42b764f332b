/* Stand-in for io.realm.RealmQuery over the in-memory store of Realm.java. */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private String field;
    private Object value;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Realm.field(clazz, fieldName);
        // A second equalTo replaces the first condition, where Realm would add it to the first.
        this.field = fieldName;
        this.value = value;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, realm.findAll(clazz, field, value));
    }
}
