// Stand-in for the uni-app UTS runtime's core (io.dcloud.uts), which ships only as local AARs:
// the members the plug-in calls, written from those calls. Numbers follow script rules: one kind of
// number, compared and computed by value.
package io.dcloud.uts

import kotlin.random.Random

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()
operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()
operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

/** Script array literal. */
fun <T> _uA(vararg items: T): MutableList<T> = items.toMutableList()

/** Script Map, built from [key, value] pairs; number keys match by value. */
open class Map<K, V>(entries: List<List<Any?>>) {
    private val store = LinkedHashMap<Any?, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries.forEach { store[keyOf(it[0])] = it[1] as V }
    }

    fun get(key: K): V? = store[keyOf(key)]

    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
}

object Math {
    fun random(): Number = Random.nextDouble()
    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
    /** Rounds half up, as script does. */
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

open class UTSObject

open class UTSJSONObject

annotation class JsonNotNull

/** A script function handed to native code. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSJS {
    /** The name a member has on the script side. */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class alias(val value: String)
}
