/*
 * Supplies one fixed short string through a single accessor.
 */
package app.config

class TextProvider {
    fun text(): String = ",kiag"
}
