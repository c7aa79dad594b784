/*
 * ALL acts as a filter that matches every entry in LogBus.snapshot.
 */
package pl.valnevo.gemmaserver.logs

enum class LogCategory { ALL, SERVER, MODEL, API, ERROR, PERF, SECURITY }
