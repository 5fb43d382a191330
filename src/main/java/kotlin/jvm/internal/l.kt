/*
 * Copies a collection into an array by walking its iterator rather than trusting size alone. It
 * grows the array when the iterator yields more elements than size reported, and trims it when it
 * yields fewer. The first overload returns a new Object array, or a shared empty array. The second
 * fills the caller's array when it is large enough, and otherwise allocates one of the same
 * component type.
 */
package kotlin.jvm.internal

import java.util.Arrays

public object l {
    /**
     * The same empty array is returned for every empty collection, so callers share it.
     */
    private val EMPTY: Array<Any?> = arrayOfNulls<Any?>(0)

    @JvmStatic
    public fun a(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY
        val iterator = collection.iterator()
        if (!iterator.hasNext()) return EMPTY
        var r: Array<Any?> = arrayOfNulls<Any?>(size)
        var len = 0
        while (true) {
            r[len++] = iterator.next()
            if (len >= r.size) {
                if (!iterator.hasNext())
                    return r

                // grow by half, capped near the maximum array size
                var newLen = ((len * 3) + 1).ushr(1)
                // This catches growth that stalled or overflowed; the length is capped at
                // Int.MAX_VALUE - 2, and the method throws once that cap is already reached.
                if (newLen <= len) {
                    if (len >= Int.MAX_VALUE - 2)
                        throw OutOfMemoryError()
                    newLen = Int.MAX_VALUE - 2
                }
                r = r.copyOf(newLen)
            } else {
                if (!iterator.hasNext())
                    // Fewer elements than size: the array is trimmed to the count actually read.
                    return r.copyOf(len)
            }
        }
    }

    @JvmStatic
    public fun a(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
        // A null target array throws NullPointerException before the collection is touched.
        if (array == null)
            throw NullPointerException()
        val size = collection.size
        if (size == 0) {
            if (array.size > 0)
                array[0] = null
            return array
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.size > 0)
                array[0] = null
            return array
        }
        // A new array is created by reflection so its element type matches the caller's array.
        var r: Array<Any?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        var len = 0
        while (true) {
            r[len++] = iterator.next()
            if (len >= r.size) {
                if (!iterator.hasNext())
                    return r

                // grow by half, capped near the maximum array size
                var newLen = ((len * 3) + 1).ushr(1)
                if (newLen <= len) {
                    if (len >= Int.MAX_VALUE - 2)
                        throw OutOfMemoryError()
                    newLen = Int.MAX_VALUE - 2
                }
                r = Arrays.copyOf(r, newLen)
            } else if (!iterator.hasNext()) {
                // Example: a caller array of 5 and 3 elements fills slots 0 to 2 and nulls slot 3;
                // a newly allocated array is trimmed instead.
                return if (r === array) {
                    r[len] = null
                    r
                } else {
                    Arrays.copyOf(r, len)
                }
            }
        }
    }
}
