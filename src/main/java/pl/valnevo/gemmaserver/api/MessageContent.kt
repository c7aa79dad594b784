/*
 * Message content is either one plain text string or a list of ContentPart items.
 */
package pl.valnevo.gemmaserver.api

sealed interface MessageContent {
    data class Text(val text: String) : MessageContent

    data class Parts(val parts: List<ContentPart>) : MessageContent
}
