/*
 * One request's stats; Metrics keeps last throughput only when tokensPerSecond is above zero.
 */
package pl.valnevo.gemmaserver.metrics

data class RequestRecord(
    val endpoint: String,
    val status: Int,
    val durationMillis: Long,
    val tokens: Int,
    val tokensPerSecond: Double,
)
