/*
 * Receives a request's outcome; the flag says which request produced it, and errors share the
 * result type T.
 */
package api

interface OnResultListener<T : Any> {
    fun onResult(result : T, flag : Int)

    fun onFail(error : T, flag: Int)
}
