// Stand-ins for kotlin.collections.CollectionsKt (collectionSizeOrDefault, toSet, contains) and
// kotlin.text.StringsKt (trim, isBlank), handing on to the standard library.
package unnamed

object CollectionSizeKt {
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}

object StringOps {
    @JvmStatic
    fun trim(value: String): CharSequence = value.trim()

    @JvmStatic
    fun isBlank(value: String): Boolean = value.isBlank()
}

object IterableOps {
    @JvmStatic
    fun <T> toSet(iterable: Iterable<T>): Set<T> = iterable.toSet()

    @JvmStatic
    fun contains(iterable: Iterable<*>, element: Any?): Boolean = iterable.contains(element)
}
