package cn.solrara.cloud.push.binding

/** 一次停用的结果：确认成功 / 网络失败可重试 / 被拒（终态）。 */
enum class UnbindResult { SUCCESS, RETRY, FAILED }
