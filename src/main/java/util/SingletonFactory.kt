package util

/**
 * Holds the one instance that creator makes from the first getInstance argument.
 */
open class SingletonFactory<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
