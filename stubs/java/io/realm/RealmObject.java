/* Stand-in for Realm's model base class (io.realm.RealmObject); see Realm.java. */
package io.realm;

public abstract class RealmObject {
}
