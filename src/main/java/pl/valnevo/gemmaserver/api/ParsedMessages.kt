/*
 * Groups an optional system string, a required text string and a list of MediaRef values into one
 * data class value.
 */
package pl.valnevo.gemmaserver.api

data class ParsedMessages(val system: String?, val text: String, val media: List<MediaRef>)
