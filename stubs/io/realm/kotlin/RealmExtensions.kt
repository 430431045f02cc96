// Stand-in for Realm's Kotlin extensions (io.realm.kotlin): where<T>() on a Realm and isLoaded on a RealmModel.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

val RealmModel.isLoaded: Boolean
    get() = if (this is RealmObject) this.isLoaded() else true
