// Stand-in of the home server for tests and the start runner: reminder records and the upcoming
// reminders, health profiles with their PDF report (GET api/export/health/report?member=<name|all>),
// and the vault's password material.
package com.bradelor.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

internal fun StubServer.otherRoute(r: Req, me: StubUser): Reply? {
    val s = store
    return when {
        r.at("GET", "reminders") -> {
            val days = r.q("days")?.toIntOrNull() ?: 30
            val bdays = r.q("birthdayDays")?.toIntOrNull() ?: 7
            val items = s.records.mapNotNull { rec ->
                val eff = effective(rec)
                val left = eff.daysLeft ?: return@mapNotNull null
                if (left > (if (rec.kind == "birthday") bdays else days)) return@mapNotNull null
                val birthday = rec.kind == "birthday"
                mapOf("id" to "reminder:${rec.id}", "type" to "reminder",
                    "title" to rec.title.trim().ifBlank { if (birthday) rec.member.trim() else "" },
                    "dueDate" to if (birthday) rec.birthday else rec.dueDate,
                    "nextBirthday" to eff.date.takeIf { birthday }, "yearsOld" to eff.yearsOld, "kind" to rec.kind,
                    "member" to rec.member.ifBlank { null }, "effectiveDate" to eff.date, "daysLeft" to left,
                    "remindDays" to rec.remindDays, "note" to rec.note.ifBlank { null }, "calendar" to rec.calendar)
            }.sortedBy { it["daysLeft"] as Int }
            ok(mapOf("results" to items, "dismissed" to s.dismissed[me.id].orEmpty().toList()))
        }
        r.at("GET", "reminders", "records") -> ok(mapOf(
            "items" to s.records.map { recordJson(it) },
            "members" to (s.profiles.keys + s.records.map { it.member.trim() }).filter { it.isNotEmpty() }.distinct(),
            "canEdit" to true, "today" to today().toString()))
        r.at("POST", "reminders", "records") || r.at("PUT", "reminders", "records", "*") -> {
            val b = r.json()
            val id = if (r.method == "PUT") r.segs[2] else b.str("id")?.takeIf { it.isNotBlank() }
            val old = id?.let { i -> s.records.firstOrNull { it.id == i } }
            if (r.method == "PUT" && old == null) return err(404, "提醒不存在")
            val kind = b.str("kind")
            if (kind != "memo" && kind != "birthday") return err(400, "kind 须为 memo 或 birthday")
            val rec = StubRecord(id ?: newId(), kind, b.str("title").orEmpty().trim(), b.str("member").orEmpty().trim(),
                b.str("dueDate").orEmpty().trim(), b.str("birthday").orEmpty().trim(), b.str("calendar") ?: "solar",
                b.get("leapMonth")?.asBoolean ?: false, b.get("remindDays")?.asInt ?: 0, b.str("note").orEmpty(),
                b.str("source") ?: "manual", old?.createdAt ?: now(), now())
            if (kind == "memo" && (rec.title.isEmpty() || runCatching { LocalDate.parse(rec.dueDate) }.isFailure))
                return err(400, "备忘需要标题和有效日期")
            if (kind == "birthday" && (rec.title.isEmpty() && rec.member.isEmpty() || !Regex("\\d{4}-\\d{2}-\\d{2}").matches(rec.birthday)))
                return err(400, "生日需要姓名和日期")
            if (old != null) s.records[s.records.indexOf(old)] = rec else s.records += rec
            ok(mapOf("ok" to true, "record" to recordJson(rec)))
        }
        r.at("DELETE", "reminders", "records", "*") -> {
            if (!s.records.removeIf { it.id == r.segs[2] }) return err(404, "提醒不存在")
            ok()
        }
        r.at("POST", "reminders", "dismiss") -> {
            val key = r.json().str("key")?.takeIf { it.isNotBlank() } ?: return err(400, "缺少 key")
            s.dismissed.getOrPut(me.id) { linkedSetOf() } += key
            ok()
        }
        r.at("GET", "health", "profiles") -> ok(mapOf(
            "members" to (s.profiles.keys + s.entries.filter { it.type == "health" }.mapNotNull { it.metadata.str("member") })
                .filter { it.isNotBlank() }.distinct(),
            "profiles" to s.profiles.values.toList(), "canEdit" to true))
        r.at("PUT", "health", "profiles", "*") -> {
            val member = r.segs[2].trim().takeIf { it.isNotEmpty() } ?: return err(400, "缺少成员")
            val p = profile(member, r.json())
            s.profiles[member] = p
            ok(mapOf("ok" to true, "profile" to p))
        }
        r.at("DELETE", "health", "profiles", "*") -> {
            s.profiles.remove(r.segs[2]) ?: return err(404, "无此成员档案")
            ok()
        }
        r.at("GET", "export", "health", "report") -> {
            val member = r.q("member") ?: "all"
            val names = if (member == "all") s.profiles.keys.toList() else listOf(member)
            val lines = names.flatMap { m ->
                // the profile, then the member's visits (health entries of the family naming them)
                val visits = s.entries.filter { it.type == "health" && it.metadata.str("member") == m }.map {
                    "就诊：${it.metadata.str("visitDate") ?: it.created_at.take(10)} ${it.title} ${it.metadata.str("source").orEmpty()}"
                }
                (s.profiles[m]?.let { profileLines(it) } ?: listOf("健康档案：$m", "暂无档案")) + visits + ""
            }
            Reply(200, HealthPdf.render(lines.ifEmpty { listOf("暂无档案") }), "application/pdf")
        }
        r.at("GET", "vault", "auth") -> {
            val v = s.vaults[me.id] ?: return ok(mapOf("unset" to true))
            ok(mapOf("salt" to v.salt, "iterations" to v.iterations, "verifier" to v.verifier,
                "enc_key_pw" to v.encKeyPw, "reset" to v.reset))
        }
        r.at("PUT", "vault", "auth") -> {
            val b = r.json()
            val salt = b.str("salt") ?: return err(400, "缺少 salt")
            val v = s.vaults.getOrPut(me.id) { StubVault(null, null, null, null, null) }
            v.salt = salt
            v.iterations = b.get("iterations")?.asInt
            v.verifier = b.str("verifier")
            v.encKeyPw = b.str("enc_key_pw")
            b.str("enc_key")?.let { v.encKey = it } // the escrow copy, sent on first setup only
            v.reset = false
            ok()
        }
        r.at("POST", "vault", "auth", "recover") -> {
            val v = s.vaults[me.id]
            if (v?.reset != true) return err(403, "管理员未重置保险库")
            ok(mapOf("enc_key" to (v.encKey ?: return err(404, "没有托管密钥"))))
        }
        else -> null
    }
}

/** A stored profile: every field present (strings and lists, never null), as RemoteHealthProfile reads it. */
private fun profile(member: String, b: JsonObject) = JsonObject().apply {
    addProperty("member", member)
    for (k in listOf("age", "gender", "idCard", "birthday", "bloodType")) addProperty(k, b.str(k).orEmpty())
    for (k in listOf("chronic", "cautions", "allergies")) add(k, b.get(k)?.takeIf { it.isJsonArray } ?: JsonArray())
    add("meds", JsonArray().also { out ->
        b.get("meds")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { m ->
            if (!m.isJsonObject) return@forEach
            out.add(JsonObject().apply {
                addProperty("text", m.asJsonObject.str("text").orEmpty())
                add("photos", m.asJsonObject.get("photos")?.takeIf { it.isJsonArray } ?: JsonArray())
            })
        }
    })
    addProperty("updatedAt", now())
}

private fun profileLines(p: JsonObject): List<String> {
    fun list(k: String) = p.getAsJsonArray(k)?.joinToString("、") { it.asString }.orEmpty()
    val meds = p.getAsJsonArray("meds")?.joinToString("、") { it.asJsonObject.get("text").asString }.orEmpty()
    return listOf("健康档案：${p.str("member")}", "年龄：${p.str("age")}  性别：${p.str("gender")}  血型：${p.str("bloodType")}",
        "生日：${p.str("birthday")}  身份证：${p.str("idCard")}", "慢性病：${list("chronic")}", "注意事项：${list("cautions")}",
        "过敏：${list("allergies")}", "用药：$meds", "更新于：${p.str("updatedAt")}")
}

private fun recordJson(r: StubRecord): Map<String, Any?> {
    val e = effective(r)
    return mapOf("id" to r.id, "kind" to r.kind, "title" to r.title, "member" to r.member, "dueDate" to r.dueDate,
        "birthday" to r.birthday, "calendar" to r.calendar, "leapMonth" to r.leapMonth, "remindDays" to r.remindDays,
        "note" to r.note, "source" to r.source, "createdAt" to r.createdAt, "updatedAt" to r.updatedAt,
        "effective" to mapOf("date" to e.date, "daysLeft" to e.daysLeft, "inWindow" to e.inWindow, "yearsOld" to e.yearsOld))
}

internal class Effective(val date: String? = null, val daysLeft: Int? = null, val inWindow: Boolean = false, val yearsOld: Int? = null)

/** When a record falls due: a memo on its date; a birthday on its next yearly occurrence (today counts). */
internal fun effective(r: StubRecord, today: LocalDate = today()): Effective {
    if (r.kind != "birthday") {
        val d = runCatching { LocalDate.parse(r.dueDate) }.getOrNull() ?: return Effective()
        val left = ChronoUnit.DAYS.between(today, d).toInt()
        return Effective(d.toString(), left, left <= r.remindDays)
    }
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(r.birthday) ?: return Effective()
    val (y, mo, dd) = m.destructured.toList().map { it.toInt() }
    val date: LocalDate
    val age: Int
    if (r.calendar == "lunar") {
        val next = Lunar.next(mo, dd, r.leapMonth, today) ?: return Effective()
        date = next.first
        age = next.second - y
    } else {
        fun on(year: Int) = runCatching {
            if (mo == 2 && dd == 29 && !java.time.Year.isLeap(year.toLong())) LocalDate.of(year, 3, 1) else LocalDate.of(year, mo, dd)
        }.getOrNull()
        val thisYear = on(today.year) ?: return Effective()
        date = if (thisYear.isBefore(today)) on(today.year + 1)!! else thisYear
        age = date.year - y
    }
    val left = ChronoUnit.DAYS.between(today, date).toInt()
    return Effective(date.toString(), left, left <= r.remindDays, age.takeIf { it in 0..150 })
}

/**
 * Lunar birthdays through the app's own LunarCalendar (data.reminder), looked up by reflection so the
 * stub compiles without it: nextLunarOccurrence(month, day, leap, today) and solarToLunar(date).year.
 * Without that class a lunar birthday has no date here.
 */
private object Lunar {
    private val cal = runCatching { Class.forName("com.bradelor.app.data.reminder.LunarCalendar") }.getOrNull()
    private val inst = cal?.let { c -> runCatching { c.getField("INSTANCE").get(null) }.getOrNull() }

    fun next(month: Int, day: Int, leap: Boolean, today: LocalDate): Pair<LocalDate, Int>? = runCatching {
        val c = cal ?: return null
        val date = c.getMethod("nextLunarOccurrence", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType, LocalDate::class.java).invoke(inst, month, day, leap, today) as? LocalDate ?: return null
        val lunar = runCatching { c.getMethod("solarToLunar", LocalDate::class.java).invoke(inst, date) }.getOrNull()
        val year = lunar?.let { l -> runCatching { l.javaClass.getMethod("getYear").invoke(l) as Int }.getOrNull() } ?: date.year
        date to year
    }.getOrNull()
}
