package o

/**
 * Marks a field that holds a Context: the request's JSON leaves it out.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationContext
