/*
 * Holds integer flags that tell listeners which request a callback belongs to.
 */
package api

class Constants {
    companion object {
        const val WEBHARD_APP_VERSION_DATA = 100
    }
}
