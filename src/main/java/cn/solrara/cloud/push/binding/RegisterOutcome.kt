/*
 * Register call result: status code (0 when it threw) and optional device secret.
 */
package cn.solrara.cloud.push.binding

data class RegisterOutcome(val code: Int, val deviceSecret: String?)
