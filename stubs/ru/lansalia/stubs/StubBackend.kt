/*
 * Stand-in backend (stubs/). The server the app's clients talk to can't be had, so this small
 * working replacement serves exactly the paths they call (TranscriptionApi, PaymentApi, SupportApi,
 * EmailIntegrationApi, FrazoAuth, UsageApi, AnalysisApi, ReplyApi) over HTTP on
 * 127.0.0.1. Tests and the start run it in-process; `main` runs it on its own for a person.
 * Mail, billing and speech recognition are stand-ins: codes go to the log and to `outbox`, payments
 * stay unpaid unless test code sets `paid`, and media answers come from StubContent.
 */
package ru.lansalia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

private class Plan(val code: String, val name: String, val minutes: Int, val maxFileMinutes: Int)

private val PLANS = listOf(Plan("free", "Бесплатно", 30, 10), Plan("frazo", "FRAZO", 60, 60), Plan("pro", "FRAZO Pro", 300, 180))
    .associateBy { it.code }
private val PLAN_SKUS = mapOf("frazo" to "frazo", "pro" to "pro")
private val REPLY_STYLES = setOf("short", "neutral", "polite", "clarify")

class StubBackend(private val port: Int = 0) {
    class Mail(val email: String, val code: String, val purpose: String)

    class Account(val email: String?) {
        var plan = "free"
        var includedMs = PLANS.getValue("free").minutes * 60_000L
        var addonMs = 0L
        val availableMs: Long get() = includedMs + addonMs
        internal val id = UUID.randomUUID().toString()
        internal var mailbox: String? = null
        internal var autoSend = false
        internal var lastSupportAt: Long? = null
    }

    class Payment(val id: String, val sku: String, internal val account: Account) {
        /** Only test code sets this: the stand-in has no path that marks a payment paid. */
        @Volatile var paid = false
        @Volatile var applied = false
            internal set
    }

    private class Code(val code: String, val at: Long) { var wrong = 0 }
    private class Operation(val result: JSONObject, var pollsLeft: Int)
    private class Part(val fileName: String, val type: String, val bytes: ByteArray)
    private class Reply(val code: Int, val body: String, val type: String = "application/json; charset=utf-8")

    /** Polls an operation answers "processing" before "ready"; speaker separation takes more. */
    @Volatile var processingPolls = 2
    @Volatile var speakerPolls = 5
    /** The stand-in's clock, so tests can step past rate limits and code expiry. */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    /** The stand-in for mail: every code sent, in order. */
    val outbox: MutableList<Mail> = Collections.synchronizedList(mutableListOf())
    val payments = ConcurrentHashMap<String, Payment>()
    /** Support messages received, by ticket id. */
    val tickets = ConcurrentHashMap<String, String>()

    private val tokens = HashMap<String, Account>()
    private val emailAccounts = HashMap<String, Account>()
    private val codes = HashMap<String, Code>()
    private val lastCodeRequest = HashMap<String, Long>()
    private val operations = HashMap<String, Operation>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** The account a token spends from (a token the stand-in has not seen gets a fresh free one). */
    fun account(token: String): Account = synchronized(this) { tokens.getOrPut(token) { Account(null) } }

    fun start(): StubBackend {
        val pool = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path.trimEnd('/')
            val body = ex.requestBody.readBytes()
            val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
            // A link is fetched outside the lock, so a slow host holds up no other request.
            val fetched = if (ex.requestMethod == "POST" && path == "/transcribe-link") fetch(json(body).optString("url")) else null
            synchronized(this) { route(ex.requestMethod, path, token, body, ex.requestHeaders.getFirst("Content-Type").orEmpty(), fetched) }
        } catch (e: Exception) {
            error(400, e.message ?: e.toString())
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, token: String, body: ByteArray, type: String, fetched: Pair<ByteArray, String>?): Reply {
        val seg = path.split('/').drop(1)
        val req by lazy { json(body) }
        if (method == "POST" && seg.firstOrNull() == "auth") return auth(path, req)
        if (method == "GET" && seg.size == 2 && seg[0] == "pay") return payPage(seg[1])
        if (token.isEmpty()) return error(401, "NOT_AUTHENTICATED")
        val account = tokens.getOrPut(token) { Account(null) }
        return when {
            method == "GET" && path == "/me/usage" -> ok(usage(account))
            method == "POST" && path == "/analysis/text" -> req.optString("text").let {
                if (it.isBlank()) error(422, "text is empty") else ok(JSONObject().put("analysis", StubContent.analyze(it)))
            }
            method == "POST" && path == "/reply" -> when {
                req.optString("style") !in REPLY_STYLES -> error(422, "INVALID_STYLE")
                req.optString("context").isBlank() -> error(422, "EMPTY_CONTEXT")
                else -> ok(JSONObject().put("reply", StubContent.reply(req.optString("context"), req.optString("style"))))
            }
            method == "POST" && path == "/transcribe" -> {
                if (account.availableMs <= 0) return error(402, "INSUFFICIENT_BALANCE")
                val parts = multipart(body, type)
                val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: return error(422, "no usable audio")
                val speakers = parts["speaker_separation"]?.bytes?.let { String(it).trim() } == "true"
                media(account, "Файл «${file.fileName}»: ${file.type}", file.bytes, speakers)
            }
            method == "POST" && path == "/transcribe-link" -> {
                if (account.availableMs <= 0) return error(402, "INSUFFICIENT_BALANCE")
                val (bytes, contentType) = fetched ?: return error(422, "could not download media from link")
                media(account, "Ссылка ${req.optString("url").trim()}: $contentType", bytes, false)
            }
            method == "GET" && seg.size == 2 && seg[0] == "transcribe" -> {
                val op = operations[seg[1]] ?: return error(404, "OPERATION_NOT_FOUND")
                if (op.pollsLeft-- > 0) ok(JSONObject().put("status", "processing").put("operation_id", seg[1])) else ok(op.result)
            }
            method == "POST" && path == "/payments/create" -> createPayment(account, req.optString("sku").trim())
            method == "GET" && seg.size == 3 && seg[0] == "payments" && seg[2] == "status" -> paymentStatus(seg[1])
            method == "POST" && path == "/me/support" -> {
                val message = req.optString("message")
                val now = clock()
                account.lastSupportAt?.let { if (now - it < 60_000) return error(429, "SUPPORT_TOO_SOON") }
                account.lastSupportAt = now
                val ticket = "ticket_" + newId(10)
                tickets[ticket] = message
                println("[stub support] $ticket: $message")
                Reply(202, JSONObject().put("status", "accepted").put("ticket_id", ticket).toString())
            }
            path.startsWith("/me/email-integration") -> emailIntegration(method, path, account, req)
            else -> error(404, "Not Found")
        }
    }

    private fun auth(path: String, req: JSONObject): Reply {
        val email = req.optString("email").trim().lowercase()
        return when (path) {
            "/auth/device" -> ok(JSONObject().put("access_token", newToken("dev_", Account(null))))
            "/auth/email/request-code" -> sendCode("login:$email", email, "login") ?: ok(JSONObject().put("status", "sent"))
            "/auth/email/verify-code" -> checkCode("login:$email", req.optString("code")) ?: run {
                // The same email always comes back to the same account.
                val account = emailAccounts.getOrPut(email) { Account(email) }
                ok(JSONObject().put("access_token", newToken("usr_", account)).put("email", email))
            }
            else -> error(404, "Not Found")
        }
    }

    private fun emailIntegration(method: String, path: String, account: Account, req: JSONObject): Reply {
        val email = req.optString("email").trim().lowercase()
        val key = "mailbox:${account.id}:$email"
        when ("$method $path") {
            "GET /me/email-integration" -> Unit
            "DELETE /me/email-integration" -> { account.mailbox = null; account.autoSend = false }
            "POST /me/email-integration/request-code" -> sendCode(key, email, "email-integration")?.let { return it }
            "POST /me/email-integration/verify-code" -> { checkCode(key, req.optString("code"))?.let { return it }; account.mailbox = email }
            "POST /me/email-integration/auto-send" -> account.autoSend = req.optBoolean("enabled")
            else -> return error(404, "Not Found")
        }
        return ok(
            JSONObject().put("connected", account.mailbox != null).put("email", account.mailbox ?: JSONObject.NULL)
                .put("auto_send", account.autoSend)
        )
    }

    private fun sendCode(key: String, email: String, purpose: String): Reply? {
        val at = email.indexOf('@')
        if (at <= 0 || email.lastIndexOf('.') <= at + 1 || email.endsWith(".") || email.any { it.isWhitespace() }) {
            return error(422, "INVALID_EMAIL")
        }
        val now = clock()
        lastCodeRequest[key]?.let { if (now - it < 60_000) return error(429, "OTP_RATE_LIMIT") }
        lastCodeRequest[key] = now
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[key] = Code(code, now)
        outbox += Mail(email, code, purpose)
        println("[stub mail] to $email ($purpose): code $code")
        return null
    }

    private fun checkCode(key: String, code: String): Reply? {
        val sent = codes[key] ?: return error(400, "OTP_INVALID")
        if (clock() - sent.at > 10 * 60_000) {
            codes.remove(key)
            return error(410, "OTP_EXPIRED")
        }
        if (sent.code != code.trim()) {
            if (++sent.wrong < 5) return error(400, "OTP_INVALID")
            codes.remove(key)
            return error(429, "OTP_TOO_MANY_ATTEMPTS")
        }
        codes.remove(key)
        return null
    }

    private fun usage(account: Account): JSONObject {
        val plan = PLANS.getValue(account.plan)
        return JSONObject().put("plan_code", plan.code).put("plan_name", plan.name).put("max_file_minutes", plan.maxFileMinutes)
            .put("included_plan_minutes", plan.minutes.toDouble()).put("available_ms", account.availableMs).put("reserved_ms", 0)
            .put("total_balance_ms", account.availableMs).put("included_balance_ms", account.includedMs)
            .put("addon_balance_ms", account.addonMs)
    }

    private fun media(account: Account, what: String, bytes: ByteArray, speakers: Boolean): Reply {
        val (lengthMs, how) = StubContent.mediaLength(bytes)
        if (lengthMs <= 0) return error(422, "no usable audio")
        // Minutes are spent when the operation is made: included first, then the add-on.
        val fromIncluded = minOf(lengthMs, account.includedMs)
        account.includedMs -= fromIncluded
        account.addonMs = maxOf(0, account.addonMs - (lengthMs - fromIncluded))
        val transcript = "$what, ${bytes.size} байт. Длительность ${StubContent.formatLength(lengthMs)} ($how)." +
            if (speakers) " Разделение по спикерам включено." else ""
        val (analysis, segments) = StubContent.mediaResult(transcript, lengthMs)
        val id = "op_" + newId(16)
        val result = JSONObject().put("status", "ready").put("operation_id", id).put("analysis", analysis).put("subtitle_segments", segments)
        operations[id] = Operation(result, if (speakers) speakerPolls else processingPolls)
        println("[stub media] $id: $transcript")
        return ok(JSONObject().put("operation_id", id).put("status", "processing"))
    }

    private fun createPayment(account: Account, sku: String): Reply {
        val minutes = sku.removePrefix("minutes:").toIntOrNull()
        if (sku !in PLAN_SKUS && !(sku.startsWith("minutes:") && minutes != null && minutes > 0)) return error(422, "UNKNOWN_SKU")
        val id = "pay_" + newId(16)
        payments[id] = Payment(id, sku, account)
        return ok(
            JSONObject().put("payment_id", id).put("confirmation_url", "$baseUrl/pay/$id").put("sku", sku)
                .put("status", "pending").put("test", true)
        )
    }

    private fun paymentStatus(id: String): Reply {
        val payment = payments[id] ?: return error(404, "PAYMENT_NOT_FOUND")
        val applyNow = payment.paid && !payment.applied
        if (applyNow) {
            val account = payment.account
            val plan = PLAN_SKUS[payment.sku]
            if (plan != null) {
                account.plan = plan
                account.includedMs = PLANS.getValue(plan).minutes * 60_000L
            } else {
                account.addonMs += payment.sku.removePrefix("minutes:").toLong() * 60_000
            }
            payment.applied = true
        }
        return ok(
            JSONObject().put("payment_id", id).put("sku", payment.sku).put("status", if (payment.paid) "succeeded" else "pending")
                .put("paid", payment.paid).put("test", true).put("applied", payment.applied).put("applied_now", applyNow)
        )
    }

    private fun payPage(id: String): Reply {
        val payment = payments[id] ?: return error(404, "PAYMENT_NOT_FOUND")
        val state = if (payment.paid) "оплачен" else "не оплачен"
        return Reply(
            200,
            "<!doctype html><html><head><meta charset=\"utf-8\"><title>$id</title></head><body>" +
                "<h1>Платёж $id</h1><p>Покупка: ${payment.sku}</p><p>Статус: $state</p></body></html>",
            "text/html; charset=utf-8"
        )
    }

    private fun fetch(url: String): Pair<ByteArray, String>? = runCatching {
        val link = url.trim()
        if (!link.startsWith("http://") && !link.startsWith("https://")) return null
        val connection = URL(link).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) null else bytes to (connection.contentType ?: "application/octet-stream")
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private fun multipart(body: ByteArray, contentType: String): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return emptyMap()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = HashMap<String, Part>()
        var at = body.find(delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size + 2
            val next = body.find(delimiter, start)
            if (next < 0) break
            val chunk = body.copyOfRange(minOf(start, next), maxOf(start, next - 2))
            val split = chunk.find("\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val headers = String(chunk, 0, split, Charsets.UTF_8)
                fun header(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
                parts[header("(?<![a-z])name=\"([^\"]*)\"").orEmpty()] = Part(
                    header("filename=\"([^\"]*)\"").orEmpty(),
                    header("content-type:\\s*(\\S+)") ?: "application/octet-stream",
                    chunk.copyOfRange(split + 4, chunk.size)
                )
            }
            at = next
        }
        return parts
    }

    private fun ByteArray.find(pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..size - pattern.size) {
            for (j in pattern.indices) if (this[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun newToken(prefix: String, account: Account) = (prefix + newId(32)).also { tokens[it] = account }
    private fun newId(length: Int) = UUID.randomUUID().toString().replace("-", "").take(length)
    private fun json(body: ByteArray) = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
    private fun ok(json: JSONObject) = Reply(200, json.toString())
    private fun error(code: Int, detail: String) = Reply(code, JSONObject().put("detail", detail).toString())
}

/** Runs the stand-in on its own for a person: port 8080, or the first argument. */
fun main(args: Array<String>) {
    val backend = StubBackend(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("Stand-in backend listening at ${backend.baseUrl} (Ctrl+C stops it)")
    Thread.currentThread().join()
}
