package api

/**
 * The outcome of a request to the ad network.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    data class Error(val error: ApiError) : ApiResult<Nothing>()
}

/**
 * Why a request failed.
 */
class ApiError(private val message: String?) {
    fun getMessage() = message
}
