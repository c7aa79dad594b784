/*
 * Point-in-time copy of Metrics state; uptimeSeconds stays zero until markStarted sets a start
 * time.
 */
package pl.valnevo.gemmaserver.metrics

data class MetricsSnapshot(
    val totalRequests: Long,
    val recent: List<RequestRecord>,
    val lastTokensPerSecond: Double,
    val uptimeSeconds: Long,
)
