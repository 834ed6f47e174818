/*
 * Stand-in for the app's backend servers, which cannot be had here: the server search, the chosen
 * server (the applogin and appapi paths under xfire/home/, operate/index.php), the device server's login and
 * Baidu's cloud. A plain HTTP server on 127.0.0.1 that tests and the start command run in-process.
 *
 * It holds the users of the data set that it is handed and checks the account paths against them
 * (search_user_server, login, register, get_sms, forget_pwd). It keeps every post (form fields and
 * uploaded files) and answers any other path from the data set's "answers" for that path: either one
 * answer, or a list of {"when": {field: value}, "answer": {...}} where the first whose fields all match
 * the post wins. A path without an answer is acknowledged with status 1. A post whose token belongs to
 * no user is answered "请先登录". The face match compares the two images that it is sent.
 *
 * Data set: {"servers": [names], "users": [{"username", "password", "mobile", ...login answer fields}],
 *            "answers": {"appapi/get_police_news": {...}, ...}}
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.Random

class BackendStandIn(private val data: JSONObject) {

    /** One post that the app made: its path (without xfire/home/), form fields and uploaded files. */
    class Post(val path: String, val fields: Map<String, String>, val files: Map<String, ByteArray>)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val users = data.optJSONArray("users") ?: JSONArray()
    private val smsCodes = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Every post, oldest first. */
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())

    /** The address of this server, ending in "/": the "ip" of each server that the search names. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start(): BackendStandIn {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The fields of the latest post to [path], or null. */
    fun lastPost(path: String): Post? = synchronized(posts) { posts.lastOrNull { it.path == path } }

    /** The code that get_sms "sent" to [telephone]. */
    fun smsCode(telephone: String): String? = smsCodes[telephone]

    private fun answer(exchange: HttpExchange) {
        // a path that starts with "//" (Global.DOMAIN ends in "/") parses as an authority and a path
        val uri = exchange.requestURI
        val path = ((uri.rawAuthority ?: "") + uri.path).replace(Regex("/+"), "/").removePrefix("/").removePrefix("xfire/home/")
        val post = read(path, exchange)
        posts.add(post)
        val json = route(post)
        if (path == "user/login") {
            exchange.responseHeaders.add("Set-Cookie", "session=${post.fields["username"]}-${Random().nextInt(100000)}; Path=/")
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun read(path: String, exchange: HttpExchange): Post {
        val fields = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, ByteArray>()
        exchange.requestURI.rawQuery?.let { parseForm(it, fields) }
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
        if (boundary != null) {
            MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val body = part.body.readByteArray()
                    if (fileName != null) {
                        files[name] = body
                        fields[name] = fileName
                    } else {
                        fields[name] = String(body)
                    }
                }
            }
        } else {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (type.contains("json")) {
                fields["json"] = body
                if (body.trim().startsWith("{")) JSONObject(body).let { json -> json.keys().forEach { fields[it] = json.get(it).toString() } }
            } else {
                parseForm(body, fields)
            }
        }
        return Post(path, fields, files)
    }

    private fun parseForm(text: String, into: MutableMap<String, String>) {
        text.split("&").filter { it.isNotEmpty() }.forEach {
            val pair = it.split("=", limit = 2)
            into[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun route(post: Post): JSONObject {
        val f = post.fields
        return when (post.path) {
            "applogin/search_user_server" -> {
                val list = JSONArray()
                if (user("username", f["username"]) != null) {
                    val names = data.optJSONArray("servers") ?: JSONArray().put("server")
                    for (i in 0 until names.length()) {
                        list.put(JSONObject().put("name", names.getString(i)).put("ip", url))
                    }
                }
                ok("").put("server_list", list)
            }
            "applogin/login" -> {
                val user = user("username", f["username"])
                if (user == null || user.optString("password") != f["password"]) {
                    fail("用户名或密码错误")
                } else {
                    val json = JSONObject(user.toString())
                    json.remove("password")
                    json.put("status", 1).put("msg", "登录成功")
                }
            }
            "applogin/get_sms" -> {
                val telephone = f["telephone"] ?: ""
                if (user("mobile", telephone) == null) {
                    fail("手机号未注册")
                } else {
                    smsCodes[telephone] = (100000 + Random().nextInt(900000)).toString()
                    ok("验证码已发送")
                }
            }
            "applogin/forget_pwd" -> {
                val telephone = f["telephone"] ?: ""
                val user = user("mobile", telephone)
                when {
                    user == null -> fail("手机号未注册")
                    smsCodes[telephone] == null || smsCodes[telephone] != f["tel_code"] -> fail("验证码错误")
                    f["password"].isNullOrEmpty() -> fail("请输入新密码")
                    else -> {
                        user.put("password", f["password"])
                        smsCodes.remove(telephone)
                        ok("密码修改成功")
                    }
                }
            }
            "applogin/register" -> when {
                user("mobile", f["mobile"]) != null -> fail("该手机号已注册")
                f["is_register"] == "1" -> ok("该手机号未注册")
                user("username", f["username"]) != null -> fail("用户已存在")
                else -> {
                    val user = JSONObject()
                    f.forEach { (key, value) -> user.put(key, value) }
                    users.put(user)
                    ok("注册成功")
                }
            }
            "rest/2.0/face/v3/match" -> faceMatch(f)
            else -> {
                val token = f["token"]
                if (post.path.startsWith("appapi/") && token != null && user("token", token) == null) {
                    fail("请先登录")
                } else {
                    answerFor(post.path, f) ?: ok("操作成功")
                }
            }
        }
    }

    private fun answerFor(path: String, fields: Map<String, String>): JSONObject? {
        val answers = data.optJSONObject("answers") ?: return null
        val entry = answers.opt(path) ?: return null
        if (entry is JSONObject) return entry
        val list = entry as JSONArray
        for (i in 0 until list.length()) {
            val case = list.getJSONObject(i)
            val `when` = case.optJSONObject("when") ?: JSONObject()
            if (`when`.keys().asSequence().all { fields[it] == `when`.get(it).toString() }) {
                return case.getJSONObject("answer")
            }
        }
        return null
    }

    /** Baidu's face match: [{"image": base64}, {"image": base64}] scored by the share of equal bytes. */
    private fun faceMatch(fields: Map<String, String>): JSONObject {
        val images = try { JSONArray(fields["json"]) } catch (e: Exception) { JSONArray() }
        if (images.length() < 2) return JSONObject().put("error_code", 222001).put("error_msg", "param[image] is missing")
        val a = images.getJSONObject(0).optString("image")
        val b = images.getJSONObject(1).optString("image")
        val same = a.zip(b).count { it.first == it.second }
        val score = if (a.isEmpty() || b.isEmpty()) 0.0 else 100.0 * same / maxOf(a.length, b.length)
        return JSONObject().put("error_code", 0).put("error_msg", "SUCCESS")
            .put("result", JSONObject().put("score", score))
    }

    private fun user(key: String, value: String?): JSONObject? {
        if (value == null) return null
        for (i in 0 until users.length()) {
            val user = users.getJSONObject(i)
            if (user.optString(key) == value) return user
        }
        return null
    }

    private fun ok(msg: String) = JSONObject().put("status", 1).put("msg", msg)

    private fun fail(msg: String) = JSONObject().put("status", 0).put("msg", msg)
}
