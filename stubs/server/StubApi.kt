// Part of the server stand-in: the endpoints, answered from data.json and from what the app has
// posted since the server started (codes issued, logins, scores and answer logs, study time,
// tasks, progress). Paths and field names follow the app's Retrofit interfaces and Gson beans.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Routes each request by path. files/ paths get generated media, h5/ pages and download/app get
 * filled HTML templates, and the rest go through the routes table, where a wrong method gives 405
 * and a missing required parameter gives fail 10003. At construction every class of every book
 * gets one content per class_contents template, with id classId*100 + template index + 1, so class
 * 7 with three templates owns 701, 702 and 703. All state lives in memory behind synchronized
 * entry points, and posted logs set the scores and results that later feed class finish state,
 * exam results and arithmetic detail.
 */
internal class StubApi(private val data: JsonObject) {

    private class ClassRef(val book: JsonObject, val clazz: JsonObject)

    private class ContentRef(val id: Int, val ref: ClassRef, val template: JsonObject) {
        val type: Int get() = template.int("type")
    }

    private class User(val id: Int, var phone: String, val profile: JsonObject)

    private class Result(val logs: JsonArray, val useTime: Int, val time: String)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val books = data.objects("books")
    private val classes = LinkedHashMap<Int, ClassRef>()
    private val contents = LinkedHashMap<Int, ContentRef>()
    private val templates = data.objects("class_contents")

    private var vip = false
    private val codes = HashMap<String, String>()
    private val smsIds = HashMap<String, String>()
    private val lockedPhones = data.getAsJsonArray("locked_phones").map { it.asString }.toMutableSet()
    private val users = LinkedHashMap<String, User>()
    private var currentUser: User
    private val events = ArrayList<String>()
    private val scores = HashMap<Int, Int>()
    private val results = HashMap<Int, Result>()
    private val questionsServedAt = HashMap<Int, Long>()
    private var latestRecordClass = -1
    private val videoTimes = HashMap<Int, Int>()
    private val listenProgress = HashMap<Int, Long>()
    private val mastery = HashMap<Long, Int>()
    private val studyRecords = HashMap<Int, LinkedHashMap<String, Pair<String, Int>>>()
    private val completedTasks = HashSet<String>()
    private val receivedTasks = HashSet<String>()
    private var totalCoins = 0

    init {
        books.forEach { book ->
            book.objects("units").forEach { unit ->
                unit.objects("classes").forEach { clazz ->
                    val ref = ClassRef(book, clazz)
                    val classId = clazz.int("section_id")
                    classes[classId] = ref
                    templates.forEachIndexed { i, template ->
                        val id = classId * 100 + i + 1
                        contents[id] = ContentRef(id, ref, template)
                    }
                }
            }
        }
        val profile = data.getAsJsonObject("user")
        currentUser = User(profile.int("id"), profile.str("phone") ?: "", profile)
        users[currentUser.phone] = currentUser
    }

    @Synchronized
    fun makeVip() {
        vip = true
    }

    @Synchronized
    fun issuedCode(phone: String): String? = codes[phone]

    @Synchronized
    fun events(): List<String> = events.toList()

    @Synchronized
    fun answer(r: StubRequest): StubResponse {
        if (r.path.startsWith("files/")) return file(r)
        if (r.path.startsWith("h5/") || r.path == "download/app") return page(r)
        val route = routes[r.path] ?: return StubResponse.error(404, 404, "no such endpoint: ${r.path}")
        if (route.first != r.method) return StubResponse.error(405, 405, "${r.path} takes ${route.first}")
        return try {
            route.second(r)
        } catch (e: MissingParameter) {
            StubResponse.fail(10003, "缺少参数 ${e.message}")
        }
    }

    private class MissingParameter(name: String) : Exception(name)

    private fun StubRequest.need(name: String): String = string(name) ?: throw MissingParameter(name)

    private fun StubRequest.needInt(name: String): Int = int(name) ?: throw MissingParameter(name)

    private fun StubRequest.needLong(name: String): Long = long(name) ?: throw MissingParameter(name)

    private val routes: Map<String, Pair<String, (StubRequest) -> StubResponse>> = mapOf(
        "api/banners" to ("GET" to ::banners),
        "api/sms/code" to ("POST" to ::smsCode),
        "api/event" to ("POST" to ::event),
        "api/login/code" to ("POST" to ::login),
        "api/user/info" to ("GET" to { _ -> StubResponse.ok(userJson(currentUser)) }),
        "api/user/home" to ("GET" to { _ -> StubResponse.ok(data.get("home")) }),
        "api/user/vip" to ("GET" to ::vipStatus),
        "api/user/bind_status" to ("GET" to ::bindStatus),
        "api/user/lock" to ("POST" to ::lock),
        "api/subject/classes" to ("GET" to ::subjectClasses),
        "api/subject/structure" to ("GET" to ::structure),
        "api/subject/class/contents" to ("GET" to ::classContents),
        "api/subject/exam/questions" to ("GET" to ::examQuestions),
        "api/subject/exam/result" to ("GET" to ::examResult),
        "api/subject/exercise/questions" to ("GET" to ::exerciseQuestions),
        "api/subject/video/times" to ("POST" to ::videoTimesPost),
        "api/result/subject_log" to ("POST" to ::subjectLog),
        "api/arithmetic/questions" to ("GET" to { r -> arithmetic(r, false) }),
        "api/arithmetic/detail" to ("GET" to { r -> arithmetic(r, true) }),
        "api/listening/section/questions" to ("GET" to ::listeningBySection),
        "api/listening/content/questions" to ("GET" to ::listeningByContent),
        "api/listen_text/detail" to ("GET" to ::listenTextDetail),
        "api/listen_text/progress" to ("POST" to ::listenProgress),
        "api/listen_text/lessons" to ("GET" to ::listenLessons),
        "api/course/exam_info" to ("GET" to ::examInfo),
        "api/course/video" to ("GET" to ::courseVideo),
        "api/word/characters" to ("GET" to ::characters),
        "api/word/character/detail" to ("GET" to ::characterDetail),
        "api/word/character/log" to ("POST" to ::characterLog),
        "api/learn/project" to ("POST" to { r -> r.need("data"); StubResponse.ok() }),
        "api/learn/times" to ("POST" to ::learnTimes),
        "api/task/scholar" to ("POST" to ::scholar),
        "api/task/coins" to ("POST" to ::taskCoins),
        "api/task/complete" to ("POST" to { r -> completedTasks.add(r.need("task_id")); StubResponse.ok() })
    )

    // ---- common, login and user ----

    private fun banners(r: StubRequest): StubResponse {
        val key = "${r.needInt("group")}/${r.needInt("weight")}"
        val banners = data.getAsJsonObject("banners").getAsJsonArray(key)
        if (banners == null || banners.size() == 0) return StubResponse.fail(10004, "暂无banner")
        return StubResponse.ok(obj("banners" to banners))
    }

    private fun smsCode(r: StubRequest): StubResponse {
        val phone = r.need("phone")
        if (!phone.matches(Regex("1\\d{10}"))) return StubResponse.fail(10006, "手机号格式不正确")
        // No SMS goes out, unlike a real code endpoint; the code only waits here for login and
        // issuedCode.
        codes[phone] = Random.nextInt(1000, 10000).toString()
        smsIds[phone] = "sms" + System.currentTimeMillis()
        return StubResponse.ok()
    }

    private fun event(r: StubRequest): StubResponse {
        events.add(r.need("event"))
        return StubResponse.ok()
    }

    private fun login(r: StubRequest): StubResponse {
        val phone = r.need("phone")
        val code = r.need("code")
        if (codes[phone] == null || codes[phone] != code) return StubResponse.fail(10007, "验证码错误")
        if (phone in lockedPhones) return StubResponse.fail(10005, "该账号已被锁定")
        codes.remove(phone)
        val known = users[phone]
        val user = known ?: User(10001 + users.size, phone, obj(
            "nickname" to "用户${phone.takeLast(4)}", "avatar" to "{base}files/img/avatar.png",
            "name" to null, "grade" to 0, "secondary_id" to -1
        )).also { users[phone] = it }
        currentUser = user
        return StubResponse.ok(obj(
            "token" to randomHex(32),
            "type" to if (known != null) "login" else "register",
            "sms_id" to smsIds.remove(phone),
            "message" to "登录成功",
            "user" to userJson(user)
        ))
    }

    private fun userJson(user: User) = obj(
        "id" to user.id,
        "nickname" to user.profile.str("nickname"),
        "avatar" to user.profile.str("avatar"),
        "name" to user.profile.str("name"),
        "grade" to user.profile.int("grade"),
        "is_vip" to vip,
        "vip_days" to if (vip) data.getAsJsonObject("vip_purchase").int("vip_expire_days") else 0,
        "secondary_id" to user.profile.int("secondary_id", -1)
    )

    private fun vipStatus(r: StubRequest): StubResponse =
        if (vip) StubResponse.ok(data.get("vip_purchase"))
        else StubResponse.ok(obj("vip_end_text" to null, "lifelong_vip" to false, "vip_expire_days" to null))

    private fun bindStatus(r: StubRequest): StubResponse {
        val status = data.getAsJsonObject("bind_status").deepCopy()
        status.addProperty("phone", currentUser.phone.isNotEmpty())
        return StubResponse.ok(status)
    }

    private fun lock(r: StubRequest): StubResponse {
        if (r.needInt("lock") == 1) lockedPhones.add(currentUser.phone) else lockedPhones.remove(currentUser.phone)
        return StubResponse.ok()
    }

    // ---- textbooks, classes and their contents ----

    private fun subjectClasses(r: StubRequest): StubResponse {
        val subject = r.needInt("subject")
        val bookId = r.int("book_id")
        val grade = r.int("grade") ?: currentUser.profile.int("grade").takeIf { it > 0 } ?: 1
        val book = books.firstOrNull { b ->
            b.int("subject") == subject && if (bookId != null) b.int("book_id") == bookId else
                b.int("grade") == grade && b.int("term") == (r.int("term") ?: 1) &&
                    (r.int("edition") == null || b.int("edition") == r.int("edition"))
        } ?: return StubResponse.fail(10008, "暂无课程")
        val units = book.objects("units").map { unit ->
            obj("unit" to unit.str("unit"), "sections" to unit.objects("classes").map { clazz ->
                val id = clazz.int("section_id")
                obj(
                    "has_finished" to finished(id),
                    "section_id" to id,
                    "section_title" to clazz.str("section_title"),
                    "sub_title" to clazz.str("sub_title"),
                    "has_latest_record" to (id == latestRecordClass),
                    "is_recommend" to clazz.bool("is_recommend"),
                    "has_video" to clazz.bool("has_video")
                )
            })
        }
        val edition = data.objects("editions").firstOrNull { it.int("subject") == subject && it.int("edition") == book.int("edition") }
        return StubResponse.ok(obj(
            "sections_list" to units,
            "task_info" to (1..5).map { i -> if ("task$i" in receivedTasks) 2 else if ("task$i" in completedTasks) 1 else 0 },
            "book_info" to obj(
                "book_id" to book.int("book_id"), "cover" to book.str("cover"), "edition_name" to (edition?.str("edition_name") ?: ""),
                "grade" to book.int("grade"), "term" to book.int("term"), "title" to book.str("title")
            )
        ))
    }

    /** 0 not finished; 1 every content but the videos scored; 2 and every video scored 100. */
    private fun finished(classId: Int): Int {
        val own = contents.values.filter { it.ref.clazz.int("section_id") == classId }
        val items = own.filter { it.type != 8 }
        val videos = own.filter { it.type == 8 }
        if (items.any { (scores[it.id] ?: -1) <= 0 }) return 0
        return if (videos.isNotEmpty() && videos.all { scores[it.id] == 100 }) 2 else 1
    }

    private fun structure(r: StubRequest): StubResponse {
        val subject = r.needInt("subject")
        val gradeNames = data.getAsJsonObject("grade_names")
        val termNames = data.getAsJsonObject("term_names")
        val list = data.objects("editions").filter { it.int("subject") == subject }.map { edition ->
            val own = books.filter { it.int("subject") == subject && it.int("edition") == edition.int("edition") }
            obj(
                "edition" to edition.int("edition"),
                "edition_name" to edition.str("edition_name"),
                "is_default" to edition.bool("is_default"),
                "grade_list" to own.map { it.int("grade") }.distinct().sorted().map { grade ->
                    obj("grade" to grade, "grade_name" to gradeNames.str(grade.toString()),
                        "term_list" to own.filter { it.int("grade") == grade }.map { it.int("term") }.sorted().map { term ->
                            obj("term" to term, "term_name" to termNames.str(term.toString()), "is_default" to (term == 1))
                        })
                }
            )
        }
        return StubResponse.ok(obj("list" to list))
    }

    private fun classContents(r: StubRequest): StubResponse {
        val classId = r.needInt("class_id")
        if (classId !in classes) return StubResponse.fail(10004, "课程不存在")
        val own = contents.values.filter { it.ref.clazz.int("section_id") == classId }
        val firstVideo = own.firstOrNull { it.type == 8 }
        return StubResponse.ok(own.map { c ->
            val t = c.template
            val isVideo = c.type == 8
            val videoId = if (isVideo) t.int("video_id") else null
            obj(
                "content_id" to c.id,
                "type" to c.type,
                "name" to t.str("name"),
                "sub_title" to t.str("sub_title"),
                "video_id" to videoId,
                "video_cover" to if (isVideo) "{base}files/img/video_$videoId.png" else null,
                "score" to (scores[c.id] ?: -1),
                "question_count" to questionCount(c),
                "time_length" to t.int("time_length"),
                "video_locked" to (isVideo && t.bool("vip_only") && !vip),
                "vip_only" to if (isVideo || t.has("vip_only")) t.bool("vip_only") else null,
                "video_times" to if (isVideo) (videoTimes[videoId] ?: 0) else null,
                "question_unique_id" to c.id,
                "first_video_time" to (c === firstVideo && (videoTimes[videoId] ?: 0) == 0)
            )
        })
    }

    private fun questionCount(c: ContentRef): Int = when (c.type) {
        2 -> data.getAsJsonObject("arithmetic").objects("questions").size
        4 -> data.getAsJsonObject("listening").objects("questions").size
        6 -> data.getAsJsonObject("exercise").objects("questions").size
        7 -> data.getAsJsonObject("exam").objects("questions").size
        10 -> data.objects("characters").size
        else -> 0
    }

    /** The content of that id and type, or null when there is none. */
    private fun content(id: Int?, vararg types: Int): ContentRef? = contents[id]?.takeIf { it.type in types }

    private fun noContent() = StubResponse.fail(10004, "内容不存在")

    private fun examQuestions(r: StubRequest): StubResponse {
        val c = content(r.needInt("content_id"), 7) ?: return noContent()
        questionsServedAt[c.id] = System.currentTimeMillis()
        return StubResponse.ok(data.getAsJsonObject("exam").objects("questions").map { q ->
            obj("id" to q.int("id"), "qid" to q.int("qid"), "content" to gson.toJson(q), "fields" to obj(
                "sensors_qid" to q.int("qid"), "grade_code" to c.ref.book.int("grade"), "subject" to c.ref.book.int("subject")
            ))
        })
    }

    private fun examResult(r: StubRequest): StubResponse {
        val c = content(r.needInt("content_id"), 7) ?: return noContent()
        return StubResponse.ok(resultJson(c.id))
    }

    private fun resultJson(contentId: Int): JsonObject {
        val result = results[contentId]
        val logs = result?.logs ?: JsonArray()
        return obj(
            "score" to (scores[contentId] ?: 0),
            "right_count" to logs.count { it.isJsonObject && it.asJsonObject.int("status") == 1 },
            "total_count" to logs.size(),
            "use_time" to (result?.useTime ?: 0),
            "test_time" to result?.time,
            "q_log" to logs
        )
    }

    private fun exerciseQuestions(r: StubRequest): StubResponse {
        val c = content(r.needInt("content_id"), 6) ?: return noContent()
        questionsServedAt[c.id] = System.currentTimeMillis()
        val exercise = data.getAsJsonObject("exercise")
        return StubResponse.ok(obj(
            "question_data" to exercise.objects("questions").map { q ->
                obj("question" to q, "fields" to obj(
                    "id" to q.int("qid"), "grade_code" to c.ref.book.int("grade"), "subject" to c.ref.book.int("subject")
                ))
            },
            "video_data" to exercise.get("videos")
        ))
    }

    private fun videoTimesPost(r: StubRequest): StubResponse {
        r.needInt("subject")
        val videoId = r.needInt("video_id")
        videoTimes[videoId] = (videoTimes[videoId] ?: 0) + 1
        return StubResponse.ok()
    }

    /** Each posted log sets its content's score; a log holding answer logs becomes its last result. */
    private fun subjectLog(r: StubRequest): StubResponse {
        val contentId = r.needInt("content_id")
        val logs = try {
            JsonParser.parseString(r.need("logs")).asJsonArray
        } catch (e: Exception) {
            return StubResponse.fail(10003, "logs 不是 JSON 数组")
        }
        val posted = logs.filter { it.isJsonObject }.map { it.asJsonObject }
        if (posted.isEmpty()) return StubResponse.fail(10003, "logs 为空")
        if (posted.any { contents[it.int("content_id", contentId)] == null }) return noContent()
        posted.forEach { log ->
            val id = log.int("content_id", contentId)
            val score = log.int("score")
            val answers = log.str("log")?.takeIf { it.trim().startsWith("[") }?.let {
                try {
                    JsonParser.parseString(it).asJsonArray
                } catch (e: Exception) {
                    null
                }
            } ?: JsonArray()
            val servedAt = questionsServedAt[id]
            val useTime = if (servedAt != null) ((System.currentTimeMillis() - servedAt) / 1000).toInt() else 0
            scores[id] = score
            results[id] = Result(answers, useTime, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
            latestRecordClass = contents[id]!!.ref.clazz.int("section_id")
        }
        return StubResponse.ok()
    }

    private fun arithmetic(r: StubRequest, withResult: Boolean): StubResponse {
        val c = content(r.needInt("content_id"), 2) ?: return noContent()
        val a = data.getAsJsonObject("arithmetic")
        if (!withResult) questionsServedAt[c.id] = System.currentTimeMillis()
        val result = if (withResult) resultJson(c.id) else null
        return StubResponse.ok(obj(
            "content_id" to c.id,
            "title" to a.str("title"),
            "time_limit" to a.int("time_limit"),
            "questions" to a.get("questions"),
            "score" to (result?.int("score") ?: 0),
            "correct_num" to (result?.int("right_count") ?: 0),
            "use_time" to (result?.int("use_time") ?: 0),
            "q_log" to (result?.get("q_log") ?: JsonArray())
        ))
    }

    private fun listeningBySection(r: StubRequest): StubResponse {
        val sectionId = r.needInt("section_id")
        if (listenText(sectionId) == null && sectionId !in classes) return noContent()
        return StubResponse.ok(data.getAsJsonObject("listening").get("questions"))
    }

    private fun listeningByContent(r: StubRequest): StubResponse {
        val c = content(r.needInt("content_id"), 4) ?: return noContent()
        val listening = data.getAsJsonObject("listening")
        if (listening.getAsJsonArray("empty_classes")?.any { it.asInt == c.ref.clazz.int("section_id") } == true) return StubResponse.ok(JsonArray())
        return StubResponse.ok(listening.get("questions"))
    }

    // ---- listen texts ----

    private fun listenTexts() = data.objects("listen_texts")

    private fun listenText(id: Int) = listenTexts().firstOrNull { it.int("id") == id }

    private fun textLocked(text: JsonObject) = text.bool("vip_only") && !vip

    private fun sectionJson(text: JsonObject?): JsonObject? = text?.let {
        val id = it.int("id")
        obj(
            "sectionIndex" to listenTexts().indexOf(it), "section_id" to id, "section_title" to it.str("title"),
            "time_length" to it.int("time_length"), "format" to 1, "locked" to textLocked(it),
            "skip" to listenProgress[id]?.toInt(), "continued" to (listenProgress[id] != null)
        )
    }

    private fun listenTextDetail(r: StubRequest): StubResponse {
        val id = r.needInt("section_id")
        val all = listenTexts()
        val index = all.indexOfFirst { it.int("id") == id }
        if (index < 0) return noContent()
        val text = all[index]
        val previous = all.getOrNull(index - 1)
        val next = all.getOrNull(index + 1)
        val locked = textLocked(text)
        return StubResponse.ok(obj(
            "id" to id,
            "title" to text.str("title"),
            "audio_url" to if (locked) null else text.str("audio_url"),
            "time_length" to text.int("time_length"),
            "cover" to text.str("cover"),
            "lyric" to text.str("lyric"),
            "locked" to locked,
            "skip" to listenProgress[id]?.toInt(),
            "previous_section_id" to previous?.int("id"),
            "next_section_id" to next?.int("id"),
            "text_view_type" to text.int("text_view_type", 1),
            "next_text_info" to sectionJson(next),
            "previous_text_info" to sectionJson(previous)
        ))
    }

    private fun listenProgress(r: StubRequest): StubResponse {
        val id = r.needInt("section_id")
        if (listenText(id) == null) return noContent()
        listenProgress[id] = r.needLong("time")
        return StubResponse.ok()
    }

    private fun listenLessons(r: StubRequest): StubResponse {
        val contentId = r.int("content_id")
        val sectionId = r.int("section_id")
        if (contentId == null && sectionId == null) throw MissingParameter("content_id")
        val c = contentId?.let { content(it, 12) ?: return noContent() }
        if (c == null && listenText(sectionId!!) == null) return noContent()
        val lessons = data.objects("listen_lessons")
        val total = lessons.map { lesson ->
            val out = lesson.deepCopy()
            out.addProperty("total_text_number", lessons.size)
            out.addProperty("need_learn_text", lessons.size)
            out
        }
        var previous: JsonObject? = null
        var next: JsonObject? = null
        if (c != null) {
            val sameBook = contents.values.filter { it.type == 12 && it.ref.book === c.ref.book }
            val i = sameBook.indexOf(c)
            previous = sameBook.getOrNull(i - 1)?.let { contentSummary(it) }
            next = sameBook.getOrNull(i + 1)?.let { contentSummary(it) }
        }
        return StubResponse.ok(obj("total_lesson" to total, "next_text_info" to next, "previous_text_info" to previous))
    }

    private fun contentSummary(c: ContentRef) = obj(
        "content_id" to c.id, "type" to c.type, "name" to c.template.str("name"), "sub_title" to c.ref.clazz.str("section_title"),
        "video_id" to null, "video_cover" to null, "score" to (scores[c.id] ?: -1), "question_count" to 0, "time_length" to 0,
        "video_locked" to false, "vip_only" to null, "video_times" to null, "question_unique_id" to c.id, "first_video_time" to false
    )

    // ---- course papers and videos ----

    private fun examInfo(r: StubRequest): StubResponse {
        val c = content(r.need("content_id").toIntOrNull(), 35) ?: return noContent()
        val gradeName = data.getAsJsonObject("grade_names").str(c.ref.book.int("grade").toString()) ?: ""
        return StubResponse.ok(obj("file_list" to data.objects("exam_papers").map { paper ->
            val vipCourse = paper.bool("is_vip_course")
            obj(
                "semester" to paper.str("semester"), "is_vip_course" to vipCourse, "cover" to paper.str("cover"),
                "unit" to paper.str("unit"), "study_year_str" to paper.str("study_year_str"),
                "url" to if (vipCourse && !vip) null else paper.str("url"),
                "grade" to gradeName, "subject" to "英语", "title" to paper.str("title"), "user_is_vip" to vip
            )
        }))
    }

    private fun courseVideo(r: StubRequest): StubResponse {
        val videoId = r.needInt("video_id")
        r.needInt("content_id")
        val video = data.getAsJsonObject("videos").getAsJsonObject(videoId.toString())
            ?: return StubResponse.fail(10004, "视频不存在")
        return StubResponse.ok(obj(
            "video_info" to obj(
                "id" to videoId,
                "hd_url" to "{base}files/video/${videoId}_hd.mp4",
                "sd_url" to "{base}files/video/${videoId}_sd.mp4",
                "size" to video.get("size"),
                "title" to video.str("title"),
                "length" to video.int("length"),
                "vip_only" to video.bool("vip_only") // a non-VIP gets it too: the app limits it to a trial
            ),
            "video_question" to video.get("questions"),
            "video_dot_zip_info" to null
        ))
    }

    // ---- characters ----

    private fun characters(r: StubRequest): StubResponse {
        content(r.needInt("content_id"), 10) ?: return noContent()
        return StubResponse.ok(data.objects("characters").map { ch ->
            obj("question_unique_id" to ch.get("question_unique_id"), "question_mix_id" to ch.str("question_mix_id"),
                "word" to ch.str("word"), "pinyin" to ch.str("pinyin"))
        })
    }

    private fun characterDetail(r: StubRequest): StubResponse {
        val uniqueId = r.needLong("unique_id")
        val ch = data.objects("characters").firstOrNull { it.get("question_unique_id").asLong == uniqueId }
            ?: return StubResponse.fail(10004, "汉字不存在")
        val detail = ch.getAsJsonObject("detail")
        val out = JsonObject()
        detail.entrySet().forEach { (key, value) ->
            out.add(key, if (value.isJsonArray || value.isJsonObject) json(gson.toJson(value)) else value)
        }
        return StubResponse.ok(out)
    }

    private fun characterLog(r: StubRequest): StubResponse {
        val contentId = r.needInt("student_cart_id")
        val uniqueId = r.needLong("unique_id")
        val all = data.objects("characters")
        if (all.none { it.get("question_unique_id").asLong == uniqueId }) return StubResponse.fail(10004, "汉字不存在")
        mastery[uniqueId] = r.needInt("mastery_degree").coerceIn(0, 100)
        r.needInt("mastery_level")
        val mastered = all.count { (mastery[it.get("question_unique_id").asLong] ?: 0) >= 60 }
        scores[contentId] = mastered * 100 / all.size
        return StubResponse.ok(obj("mastered_count" to mastered, "total_count" to all.size, "score" to scores[contentId]))
    }

    // ---- study time and tasks ----

    /**
     * Adds the posted records to [userId]'s; a record posted again (same type, date, time and seconds)
     * counts once. Only api/learn/times names the user, so the project upload of the same records isn't counted.
     */
    private fun addStudyTime(r: StubRequest, userId: Int): Collection<Pair<String, Int>> {
        val own = studyRecords.getOrPut(userId) { LinkedHashMap() }
        val text = r.need("data")
        val records = try {
            JsonParser.parseString(text).asJsonArray
        } catch (e: Exception) {
            JsonArray()
        }
        records.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { rec ->
            val seconds = rec.int("seconds").coerceAtLeast(0)
            val date = rec.str("date") ?: today()
            own["${rec.int("type")}|$date|${rec.get("create_time")}|$seconds"] = date to seconds
        }
        return own.values
    }

    private fun learnTimes(r: StubRequest): StubResponse {
        val records = addStudyTime(r, r.needInt("user_id"))
        val day = today()
        val today = records.filter { it.first == day }.sumOf { it.second }
        val total = records.sumOf { it.second }
        return StubResponse.ok(obj("today" to today, "total" to total, "received_scholar" to ("scholar" in receivedTasks)))
    }

    private fun scholar(r: StubRequest): StubResponse {
        r.needLong("subsection_id")
        r.needInt("star")
        return StubResponse.ok()
    }

    private fun taskCoins(r: StubRequest): StubResponse {
        val taskId = r.need("task_id")
        r.needInt("total_time")
        r.params["version"] ?: throw MissingParameter("version")
        if (!receivedTasks.add(taskId)) return StubResponse.fail(10010, "奖励已领取")
        completedTasks.add(taskId)
        val coins = data.int("task_coins")
        totalCoins += coins
        return StubResponse.ok(obj("coins" to coins, "total_coins" to totalCoins))
    }

    // ---- pages and files ----

    private fun page(r: StubRequest): StubResponse {
        val template = data.getAsJsonObject("pages").str(r.path) ?: return StubResponse.error(404, 404, "no such page: ${r.path}")
        val c = r.int("content_id")?.let { contents[it] }
        val body = template
            .replace("{vip_status}", if (vip) "您已是会员" else "您还不是会员")
            .replace("{title}", c?.template?.str("name") ?: "")
            .replace("{sub_title}", c?.ref?.clazz?.str("section_title") ?: "")
        val title = Regex("<h1>(.*?)</h1>").find(body)?.groupValues?.get(1) ?: r.path
        return StubResponse.html(title, body)
    }

    private fun file(r: StubRequest): StubResponse {
        val name = r.path.substringAfterLast('/')
        return when {
            r.path.startsWith("files/audio/") ->
                StubResponse.file("audio/wav", Media.wav((r.int("ms") ?: 2000).coerceIn(200, 30000)))
            r.path.startsWith("files/img/") ->
                StubResponse.file("image/png", Media.png(0x404040 or (name.hashCode() and 0xBFBFBF)))
            r.path.startsWith("files/pdf/") ->
                StubResponse.file("application/pdf", Media.pdf(name.removeSuffix(".pdf").replace('_', ' ')))
            r.path.startsWith("files/video/") ->
                StubResponse.file("video/mp4", Media.mp4Placeholder())
            else -> StubResponse.error(404, 404, "no such file: ${r.path}")
        }
    }

    /** The app's day: dates are kept in China's time zone, as the app's records are. */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

    private fun randomHex(length: Int): String = (1..length).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
}
