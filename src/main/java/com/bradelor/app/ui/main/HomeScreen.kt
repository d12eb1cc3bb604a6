/*
 * Builds the home screen: a title bar showing today's date with search and settings actions, and a
 * scrolling list filled by HomeScreenContent. The stateful HomeScreen loads reminders from
 * HomeRepository each time AppModules.dataVersion changes and re-reads the dismissed keys from
 * SettingsStore. It then keeps only memo reminders that are neither dismissed nor overdue.
 * Dismissing is sent to the server first; only on success is the key stored locally and added to
 * the in-memory set, which hides the row. ReminderItem.style, ReminderRow and ModuleTileCard
 * supply the colours, countdown text, swipeable reminder row and module tile used to draw these
 * items.
 */
package com.bradelor.app.ui.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.theme.moduleAccent
import com.bradelor.app.ui.theme.moduleContainer
import com.bradelor.app.util.Resource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Indexed by Calendar.DAY_OF_WEEK minus one; Calendar numbers Sunday as 1, so Sunday comes first
 * in the list.
 */
private val WEEKDAY_CN = listOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
/**
 * Builds month, day and weekday from the current local time; Calendar.MONTH is zero-based, which
 * is why one is added before formatting.
 */
internal fun todayLine(): String {
    val cal = Calendar.getInstance()
    // getOrElse turns an out-of-range index into an empty weekday instead of an exception.
    val weekday = WEEKDAY_CN.getOrElse(cal.get(Calendar.DAY_OF_WEEK) - 1) { "" }
    return "${cal.get(Calendar.MONTH) + 1} 月 ${cal.get(Calendar.DAY_OF_MONTH)} 日 · $weekday"
}

// 距今天数；解析失败返回 9999。
private fun daysLeft(due: String?): Int {
    // Only the first ten characters are parsed, so a value with a time part after the date still
    // reads as a date. A null or unparsable value makes parse throw, runCatching maps that to
    // null, and the function returns the 9999 sentinel.
    val date = runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(due?.take(10).orEmpty())
    }.getOrNull() ?: return 9999
    // Today is truncated to local midnight, so the current time of day does not shift the count.
    val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    // Both sides are local midnight, so the difference is whole days give or take a daylight-saving
    // hour: rounding makes a due date three days ahead 3, and yesterday -1.
    return ((date.time - today.time) / 86_400_000.0).roundToInt()
}

/**
 * The day count prefers the item's own daysLeft and otherwise computes it from effectiveDue. An
 * unparsable date gives 9999 and therefore falls into the more-than-15-days case. Birthdays use
 * the same 0..15 near window as other reminders.
 */
fun ReminderItem.style(): ReminderStyle {
    val d = daysLeft ?: daysLeft(effectiveDue)
    return if (isBirthday) {
        val whenText = if (d == 0) "今天生日" else "$d 天后"
        // The age appears in the detail only when yearsOld is known; otherwise the detail is
        // empty.
        val detail = yearsOld?.let { "满 $it 岁" }.orEmpty()
        if (d in 0..15) {
            ReminderStyle(Color(0xFFDCFCE7), Color(0xFF15803D), whenText, detail)
        } else {
            ReminderStyle(Color(0xFFDBEAFE), Color(0xFF1D4ED8), whenText, detail)
        }
    } else {
        // Lead time is listed only when it is positive. With remindDays 3 and a note, detail is
        // "提前 3 天 · note"; with neither, detail is an empty string.
        val lead = remindDays?.takeIf { it > 0 }?.let { "提前 $it 天" }
        val note = this.note?.takeIf { it.isNotBlank() }
        val detail = listOfNotNull(lead, note).joinToString(" · ")
        when {
            // Cases are checked in order. A negative count is shown as a positive number, so d =
            // -2 reads "已过期 2 天". A count of 0 to 15 uses the near style, and 0 is worded as due
            // today.
            d < 0 -> // 已过期
                ReminderStyle(Color(0xFFFEE2E2), Color(0xFFB91C1C), "已过期 ${-d} 天", detail)
            d <= 15 -> // 15 天内到期
                ReminderStyle(Color(0xFFDCFCE7), Color(0xFF15803D), if (d == 0) "今天到期" else "$d 天后到期", detail)
            else -> // 15 天以后到期
                ReminderStyle(Color(0xFFDBEAFE), Color(0xFF1D4ED8), "$d 天后到期", detail)
        }
    }
}

// 卡片主标题：生日提醒仅当标题里还没有「生日」字样时才补「的生日」后缀
// （空标题→"生日"，已自带「生日」则不重复）。
internal fun ReminderItem.displayTitle(): String {
    // Non-birthday titles are returned as they are, without trimming.
    if (!isBirthday) return title
    val t = title.trim()
    return when {
        t.isEmpty() -> "生日"
        t.contains("生日") -> t
        else -> "$t 的生日"
    }
}

// 可向右滑动露出「忽略」的提醒行：底层为「忽略」动作面板，顶层为可拖动的卡片。
@Composable
internal fun ReminderRow(
    kindLabel: String,
    title: String,
    extra: String,
    whenText: String,
    bg: Color,
    fg: Color,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // Converted to pixels so it can be compared directly with the drag amounts the gesture
    // detector reports.
    val revealPx = with(density) { 84.dp.toPx() } // 完全滑开的位移
    // Held in remember, so the swipe position survives recomposition; 0 means the row is closed.
    val offsetX = remember { mutableStateOf(0f) } // > 0 则向右滑过该距离

    // The action panel is drawn first and sized to the card with matchParentSize. It therefore
    // sits behind the card and shows only where the card has slid away. Tapping the panel closes
    // the row before calling onDismiss.
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // 底层：红色「忽略」动作面板
        Row(
            modifier = Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFDC2626))
                .clickable { offsetX.value = 0f; onDismiss() }
                .padding(start = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Delete, "忽略这条提醒", tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text("忽略", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        // 顶层：可左右拖动的卡片
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // Each drag step is consumed and clamped to 0..revealPx, so the card moves
                    // only rightward and never past the panel. On release it snaps: with the 84 dp
                    // reveal, letting go beyond 42 dp opens it fully, and anything less closes it.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            offsetX.value = offsetX.value.coerceIn(0f, revealPx)
                            // 超过一半则吸附露出；否则回弹归位
                            offsetX.value =
                                if (offsetX.value > revealPx / 2) revealPx else 0f
                        },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            offsetX.value =
                                (offsetX.value + amount).coerceIn(0f, revealPx) // 正 dx = 向右滑
                        },
                    )
                }
                .clickable {
                    // While the row is open, a tap only closes it; onClick runs only when the card
                    // sits at offset 0.
                    if (offsetX.value > 0f) offsetX.value = 0f else onClick()
                },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = bg, contentColor = fg),
            elevation = CardDefaults.cardElevation(0.dp),
        ) {
            // Left to right the row holds the status bar, a text column, whenText, and the dismiss
            // button.
            Row(
                Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 左侧状态色条
                Box(
                    Modifier.width(3.dp).height(30.dp).clip(RoundedCornerShape(2.dp))
                        .background(fg.copy(alpha = 0.8f)),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the title and extra lines take only the leftover width and
                // ellipsize, so whenText and the button keep their space.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            kindLabel,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(fg.copy(alpha = 0.13f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = fg,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            title,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Blank extra drops both the spacer and the second line, so cards without
                    // detail are shorter.
                    if (extra.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            extra,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF6F7885),
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    whenText,
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // 显式的忽略按钮
                Box(
                    Modifier.padding(start = 2.dp).size(32.dp).clip(CircleShape)
                        .clickable { onDismiss(); offsetX.value = 0f },
                    contentAlignment = Alignment.Center,
                ) {
                    // Lets a reminder be dismissed without swiping; the offset is also reset so
                    // the card is not left open.
                    Icon(
                        Icons.Filled.Delete,
                        "忽略这条提醒",
                        modifier = Modifier.size(17.dp),
                        tint = fg.copy(alpha = 0.55f),
                    )
                }
            }
        }
    }
}

/**
 * Light and dark variants of two CardTint pairs, internal so other files in the module can choose
 * one by theme.
 */
internal val ReminderTintLight = CardTint(Color(0xFFFFF8EC), Color(0xFFF3E1C0))
internal val ReminderTintDark = CardTint(Color(0xFF241E18), Color(0xFF3F3527))
internal val ModuleTintLight = CardTint(Color(0xFFE9F1FB), Color(0xFFD2E1F5))
internal val ModuleTintDark = CardTint(Color(0xFF141A22), Color(0xFF26313D))
/**
 * Tile backgrounds that ModuleTileCard picks by its dark flag.
 */
private val ModuleTileLight = Color(0xFFFFFFFF)
private val ModuleTileDark = Color(0xFF1D242E)

// 首页模块方块：图标在上、名称在下。按下时轻微缩小。
@Composable
internal fun ModuleTileCard(label: String, icon: ImageVector, accentKey: String, dark: Boolean, onClick: () -> Unit) {
    val accent = moduleAccent(accentKey)
    val interaction = remember { MutableInteractionSource() }
    // Press state comes from the same interaction source passed to clickable, and the default
    // indication is turned off. The scale animation is therefore the only press feedback: it goes
    // to 0.965 while pressed and back to 1 on release.
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.965f else 1f, label = "moduleScale")
    // Scaling in graphicsLayer affects drawing only, so neighbouring tiles do not move while one
    // is pressed.
    Card(
        modifier = Modifier.fillMaxWidth().height(144.dp).graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(18.dp)).clickable(interactionSource = interaction, indication = null, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (dark) ModuleTileDark else ModuleTileLight),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both the icon's background and its tint are derived from accentKey, through
            // moduleContainer and moduleAccent.
            Box(
                Modifier.size(62.dp).clip(RoundedCornerShape(20.dp)).background(moduleContainer(accentKey)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, label, modifier = Modifier.size(32.dp), tint = accent) }
            Spacer(Modifier.height(12.dp))
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// 导航入口：模块 → 模块首页，设置，搜索全部，提醒；条目 → 文档进查看页，其余进编辑页。
@Composable
fun HomeScreen(navController: NavController) {
    // Search always opens with the "all" scope.
    HomeScreen(
        onModuleClick = { navController.navigate(Routes.moduleHome(it)) },
        onSettingsClick = { navController.navigate(Routes.SETTINGS) },
        onSearchClick = { navController.navigate(Routes.search("all")) },
        onOpenEntry = { id, type -> navController.navigate(if (type == "doc") Routes.viewer(id) else Routes.edit(type, id)) },
        onOpenReminders = { navController.navigate(Routes.REMINDERS) },
    )
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun HomeScreen(
    onModuleClick: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onSearchClick: () -> Unit = {},
    onOpenEntry: (String, String) -> Unit = { _, _ -> },
    onOpenReminders: () -> Unit = {},
) {
    // Starts empty, so no reminders show until the first load returns successfully.
    var reminders by remember { mutableStateOf(emptyList<ReminderItem>()) }
    // remember keeps one repository and one settings store for the life of this composition, so
    // recompositions do not create new ones.
    val repo = remember { HomeRepository() }
    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    val settingsStore = remember { SettingsStore(context) }
    // Seeded synchronously from the stored keys, so reminders dismissed earlier stay hidden before
    // the first load finishes.
    var dismissed by remember { mutableStateOf(settingsStore.dismissedReminders().toSet()) }
    // A new value restarts the LaunchedEffect below; this is what makes the reminders reload when
    // the data version changes.
    val dataVersion by AppModules.dataVersion.collectAsState()

    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Re-reading the dismissed set here picks up keys saved to SettingsStore after the set was
    // first read. The visible list below is recomputed on every recomposition from reminders and
    // dismissed. It uses the same day-count fallback as style(), so an unparsable date's 9999
    // keeps the item visible.
    LaunchedEffect(dataVersion) { // 进入页面或 dataVersion 变化时刷新提醒
        // 成功时用新数据，失败时保留当前的提醒
        reminders = repo.reminders().let { if (it is Resource.Success) it.data else reminders }
        dismissed = settingsStore.dismissedReminders().toSet()
    }

    // 仅显示未过期且未被忽略的备忘提醒
    val visible = reminders.filter { it.isMemo && it.dismissKey !in dismissed && (it.daysLeft ?: daysLeft(it.effectiveDue)) >= 0 }

    // 忽略一条提醒：云端成功后再本地持久化并隐藏；失败时提示错误信息。
    fun dismissReminder(item: ReminderItem) {
        // Runs in the screen's coroutine scope, so the work is cancelled if HomeScreen leaves
        // composition. A result that is neither Success nor Error does nothing. Either way, the
        // row stays visible unless the call succeeds.
        scope.launch {
            val r = repo.dismissReminderOnline(item.dismissKey)
            if (r is Resource.Success) {
                settingsStore.dismissReminder(item.dismissKey)
                // Assigning a new set triggers recomposition, which rebuilds visible without this
                // item.
                dismissed = dismissed + item.dismissKey
            } else if (r is Resource.Error) {
                // showSnackbar suspends this coroutine until the message is dismissed or times
                // out.
                snackbar.showSnackbar(r.message)
            }
        }
    }

    // The title calls todayLine() on each recomposition, so the date changes only when the bar
    // recomposes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(todayLine()) },
                actions = {
                    IconButton(onClick = onSearchClick) { Icon(Icons.Filled.Search, "搜索") }
                    IconButton(onClick = onSettingsClick) { Icon(Icons.Filled.Settings, "设置") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background, titleContentColor = MaterialTheme.colorScheme.onBackground),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { contentPadding ->
        LazyColumn(Modifier.padding(contentPadding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Called inside the LazyColumn scope, so HomeScreenContent contributes list items;
            // ::dismissReminder passes the local function as the dismiss callback.
            HomeScreenContent(visible, isDarkTheme, onOpenReminders, onModuleClick, onOpenEntry, ::dismissReminder)
        }
    }
}
