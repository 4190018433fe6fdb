package cn.solrara.cloud

/** 交给系统 DownloadManager 的一次下载；cookie / UA / referer 原样作为请求头带上。 */
data class DownloadRequest(
    val url: String,
    val fileName: String,
    val mimeType: String?,
    val userAgent: String?,
    val cookie: String?,
    val referer: String?,
)
