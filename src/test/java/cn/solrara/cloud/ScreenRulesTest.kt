/*
 * Drives MainActivity through the WebView's download listener, chrome client and view client, the
 * back dispatcher and the page bridge, using the helpers of MainActivityTestBase. It checks which
 * URLs count as the app's own and how a download gets its file name. It also checks how
 * file-chooser callbacks are answered, what the error view shows and retries, and in which order
 * back closes what is on screen.
 */
package cn.solrara.cloud

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import app.web.bridge.UrlPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the screen's jobs rest on, reached through MainActivity's callbacks. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest : MainActivityTestBase() {

    @Test fun onlyTheAppHostAndItsSubdomainsAreInternal() {
        // Scheme and host match regardless of case, plain http is accepted, and a subdomain at any
        // depth counts as internal.
        for (url in listOf(START, "HTTPS://App.Service.Example/x", "http://app.service.example/", "https://a.b.app.service.example/")) {
            assertTrue(url, UrlPolicy.INSTANCE.isInternal(Uri.parse(url)))
        }
        // These are refused: hosts that only start or end with the app host, its parent domain,
        // and a URL whose real host after the user-info part is another one. Non-web schemes and a
        // string with no scheme at all are refused too.
        for (url in listOf(
            "https://app.service.example.evil.test/", "https://evilapp.service.example/", "https://service.example/",
            "https://app.service.example@evil.test/", "javascript:alert(1)", "mailto:a@app.service.example",
            "intent://app.service.example/#Intent;scheme=https;end", "file:///sdcard/app.service.example", "app.service.example/x",
        )) {
            assertFalse(url, UrlPolicy.INSTANCE.isInternal(Uri.parse(url)))
        }
    }

    @Test fun downloadFileNameComesFromHeaderThenUrlThenMimeTypeAndIsCleaned() {
        val a = launch().get()
        val long = "a".repeat(200) + ".pdf"
        // An encoded filename* beats a plain filename. It is decoded from UTF-8 percent escapes
        // but kept raw when an escape is malformed. Without a header, the last URL path segment
        // minus its query is used. The characters / : * | become underscores. A name without an
        // extension gets one from the MIME type, or .bin when the type is unknown. A 204-character
        // name is cut to 120, losing its extension.
        val cases = listOf(
            Triple("attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A%201.pdf", "$START/f", "application/pdf") to "报告 1.pdf",
            Triple("attachment; filename=\"old.txt\"; filename*=utf-8''new.txt", "$START/f", "text/plain") to "new.txt",
            Triple("attachment; filename*=UTF-8''bad%zz.txt", "$START/f", "text/plain") to "bad%zz.txt",
            Triple("attachment; filename=\"quoted name.docx\"", "$START/f", null) to "quoted name.docx",
            Triple("attachment; filename=plain.zip; size=3", "$START/f", "application/zip") to "plain.zip",
            Triple("inline; filename=a/b:c*d|e.txt", "$START/f", "text/plain") to "a_b_c_d_e.txt",
            Triple("attachment; filename=report", "$START/f", "application/pdf") to "report.pdf",
            Triple("attachment; filename=report", "$START/f", "application/x-yt-unknown") to "report.bin",
            Triple(null, "$START/files/photo.jpg?sig=1", "image/jpeg") to "photo.jpg",
            Triple("attachment; filename=\"$long\"", "$START/f", "application/pdf") to long.take(120),
        )
        val listener = shadowOf(a.web).downloadListener
        cases.forEach { (args, _) -> listener.onDownloadStart(args.second, "UA", args.first, args.third, 1) }
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        // Each listener call enqueued one DownloadManager request; they are read back by the order
        // they were enqueued, with the header as the failure message.
        cases.forEachIndexed { i, (args, name) ->
            assertEquals(args.first, name, shadowOf(manager.getRequest(i.toLong())).title)
        }
    }

    @Test fun chooserAnswersEveryRequestOnceWithClipOverDataOrNull() {
        val a = launch().get()
        val answers = mutableListOf<Pair<Int, Array<Uri>?>>()
        // Opens a chooser, records each answer with its request number, and returns the picker
        // intent so a result can be delivered to it.
        fun choose(n: Int): Intent {
            assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, ValueCallback { answers += n to it }, Params))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        val data = Uri.parse("content://picker/data")
        // Gives the picked content URI something to read in the shadow content resolver.
        shadowOf(a.contentResolver).registerInputStreamSupplier(data) { "x".byteInputStream() }
        choose(1)
        val second = choose(2) // replaces the first, which is answered with null
        assertEquals(listOf(1), answers.map { it.first })
        assertNull(answers[0].second)
        val textOnly = ClipData(ClipDescription("t", arrayOf("text/plain")), ClipData.Item("no uri"))
        // The clip holds only a text item and no URI, so the answer falls back to the intent's
        // data URI.
        shadowOf(a).receiveResult(second, Activity.RESULT_OK, Intent().setData(data).apply { clipData = textOnly })
        assertEquals(data, answers[1].second!!.single())
        // A successful result with no intent is answered with null, and each request number
        // appears exactly once across the answers.
        shadowOf(a).receiveResult(choose(3), Activity.RESULT_OK, null)
        assertEquals(3 to null, answers[2].let { it.first to it.second })
    }

    @Test fun errorDetailFallsBackAndBlankUrlRetriesTheStartPage() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        // A blank description shows as unknown, and the detail line names only the host of the
        // failing URL.
        client.onReceivedError(a.web, request("$START/a"), error(-8, " "))
        assertEquals("app.service.example\n(-8) unknown", a.text(R.id.errorDetail))
        // A URL with no host is shown whole.
        client.onReceivedError(a.web, request("about:blank"), error(-2, "gone"))
        assertEquals("about:blank\n(-2) gone", a.text(R.id.errorDetail))
        // After an error on an empty URL, retry loads the start page rather than the last URL the
        // WebView loaded.
        client.onReceivedError(a.web, request(""), error(-2, "gone"))
        a.web.loadUrl("$START/elsewhere")
        a.click(R.id.errorRetry)
        assertEquals(START, shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun backClosesSettingsBeforeTheGuideQuitsAndAnErrorWithoutPageLoadsStart() {
        val a = launch(notifications = false).get()
        bridge(a).openBackgroundSettings()
        idleFor(0)
        // The first back only closes the background settings view; the second one finishes the
        // activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shown(R.id.backgroundSettingsView))
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)

        val b = launch().get()
        b.web.loadUrl("")
        shadowOf(b.web).webViewClient.onReceivedError(b.web, request(""), error(-2, "gone"))
        // With the error view up for a page that never loaded, back hides it and loads the start
        // page.
        b.onBackPressedDispatcher.onBackPressed()
        assertFalse(b.shown(R.id.errorView))
        assertEquals(START, shadowOf(b.web).lastLoadedUrl)
    }
}
