/*
 * Provides the shared Compose pieces for the module screens: type-based cover styling, a cover
 * renderer, folder and entry cards, a type chip, error and empty views, and a family recipient
 * picker. A type string, plus a document-type string for documents, goes through coverStyleFor to
 * a CoverStyle. CoverCard draws that style's gradient, icon and label only when it gets no image
 * model; otherwise it hands the model to Coil's AsyncImage. Every card embeds CoverCard and sends
 * taps to either an open callback or, while selecting, a toggle callback, so selection state stays
 * with the caller. EntryCard chooses the image source for an Entry before delegating to the
 * private ListEntryCard.
 */
package com.bradelor.app.ui.components

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.vault.VaultPayload
import com.bradelor.app.ui.theme.ModuleColors
import com.bradelor.app.ui.theme.typeColors
import com.bradelor.app.util.fileUrl
import java.io.File

/** 文档类型 → 外观 */
private val DocStyles = mapOf(
    "证件" to CoverStyle(ModuleColors.docIdCard, Icons.Filled.Badge, "证件"),
    "合同" to CoverStyle(ModuleColors.docContract, Icons.Filled.Handshake, "合同"),
    "财务" to CoverStyle(ModuleColors.docFinance, Icons.Filled.Receipt, "财务"),
    "发票/票据" to CoverStyle(ModuleColors.docFinance, Icons.Filled.Receipt, "财务"),
    "说明书" to CoverStyle(ModuleColors.docManual, Icons.AutoMirrored.Filled.MenuBook, "说明书"),
    "证书" to CoverStyle(ModuleColors.docCertificate, Icons.Filled.WorkspacePremium, "证书"),
    "医疗" to CoverStyle(ModuleColors.docMedical, Icons.Filled.LocalHospital, "医疗"),
    "体检报告" to CoverStyle(ModuleColors.docMedical, Icons.Filled.LocalHospital, "医疗"),
)

/**
 * Unlisted or null document types get the fallback color and generic file icon. The label is the
 * type itself, or the default document label when the type is null or blank. For example, an
 * unlisted type "X" keeps "X" as its label, while "  " falls back to the default. Two keys map to
 * the finance style and two to the medical style, so these pairs look identical.
 */
fun docTypeStyle(docType: String?): CoverStyle =
    DocStyles[docType] ?: CoverStyle(
        ModuleColors.docFallback, Icons.AutoMirrored.Filled.InsertDriveFile, docType?.ifBlank { null } ?: "文档"
    )

/** 各模块（及未知）外观 */
fun moduleStyle(type: String): CoverStyle = when (type) {
    "health" -> CoverStyle(ModuleColors.health, Icons.Filled.Favorite, "健康")
    "item" -> CoverStyle(ModuleColors.item, Icons.Filled.Inventory2, "物品")
    "diary" -> CoverStyle(ModuleColors.diary, Icons.Filled.EditNote, "日记")
    "vault" -> CoverStyle(ModuleColors.vault, Icons.Filled.Password, "密码")
    else -> CoverStyle(ModuleColors.doc, Icons.Filled.Description, "文档")
}

/** 类型 → 外观（doc 按文档类型细分颜色/图标） */
fun coverStyleFor(type: String, docType: String? = null): CoverStyle =
    if (type == "doc") docTypeStyle(docType) else moduleStyle(type)

/** 封面渲染：有图展示图片(Coil 缓存/文件)，否则渐变底+大图标+ 颜色即类型 */
@Composable
fun CoverCard(
    type: String,
    coverModel: Any?,
    docType: String? = null,
    label: String? = null,
    modifier: Modifier = Modifier,
    corner: Dp = 10.dp,
    iconSize: Dp = 26.dp,
    showLabel: Boolean = true,
) {
    // The style is looked up again on every recomposition, which costs only a map lookup or a when
    // branch.
    val style = coverStyleFor(type, docType)
    val shape = RoundedCornerShape(corner)
    // The gradient runs from the full style color to the same color at 68% alpha. It is the
    // placeholder background, and it stays visible behind the image until Coil draws over it.
    Box(
        modifier.clip(shape).background(
            Brush.linearGradient(listOf(style.color, style.color.copy(alpha = 0.68f)))
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Any non-null model goes to Coil unchanged, whether it is a Uri, a File or a URL. Coil
        // decides how to load it, and Crop fills the clipped box.
        if (coverModel != null) {
            AsyncImage(
                model = coverModel,
                contentDescription = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(style.icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = Color.White)
                // The label only appears with icons of at least 20dp. The list and folder cards
                // pass 22dp and 24dp, so they show it; ModuleFolderCard turns it off through
                // showLabel.
                if (showLabel && iconSize >= 20.dp) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        label ?: style.short,
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** 模块首页文件夹块：左侧 4dp 类型色竖条 + 封面 + 名称 + 数量/更新时间；支持 ⋮ 改名/删除 与 多选 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RichFolderCard(
    name: String,
    count: Int,
    type: String,
    cover: Any?,
    updated: String? = null,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    onRename: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    selecting: Boolean = false,
    selected: Boolean = false,
    onToggle: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
) {
    // Types missing from typeColors fall back to the theme's primary color.
    val accent = typeColors[type] ?: MaterialTheme.colorScheme.primary
    // Each card remembers its own menu-open flag, so opening one card's menu does not affect the
    // others.
    var menu by remember { mutableStateOf(false) }
    // Long press is wired only when the caller passes onLongClick. In both branches, a tap toggles
    // selection while selecting and opens the folder otherwise.
    val tap = if (onLongClick != null) {
        Modifier.combinedClickable(
            onClick = { if (selecting) onToggle() else onOpen() },
            onLongClick = onLongClick,
        )
    } else {
        Modifier.clickable { if (selecting) onToggle() else onOpen() }
    }
    Card(
        modifier = modifier.fillMaxWidth().then(tap),
        elevation = CardDefaults.cardElevation(defaultElevation = if (selected) 6.dp else 1.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The stripe has a fixed 76dp height. It uses the full accent color when selected and
            // 55% alpha otherwise; elevation also rises to 6dp for selected cards.
            Box(Modifier.width(4.dp).height(76.dp).background(if (selected) accent else accent.copy(alpha = 0.55f)))
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (selecting) {
                    // The checkbox ignores the new checked value and just calls onToggle, so the
                    // caller's selected flag is the only source of truth.
                    Checkbox(checked = selected, onCheckedChange = { onToggle() })
                    Spacer(Modifier.width(6.dp))
                }
                // No docType is passed here, so a "doc" folder gets the generic fallback document
                // style from docTypeStyle(null).
                CoverCard(
                    type = type, coverModel = cover,
                    modifier = Modifier.size(52.dp), iconSize = 22.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    // With count 5 and updated "X", the subtitle reads "5 项 · 更新 X". A null or
                    // blank updated value leaves just "5 项".
                    Text(
                        "$count 项" + if (!updated.isNullOrBlank()) " · 更新 $updated" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The ⋮ button appears only outside selection mode and only when both onRename and
                // onDelete are given. Passing just one hides the menu entirely.
                if (!selecting && onRename != null && onDelete != null) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "文件夹操作", modifier = Modifier.size(18.dp))
                        }
                        // Each menu item closes the menu before running its callback, so the menu
                        // does not stay open if the callback opens a dialog.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, offset = DpOffset((-8).dp, 0.dp)) {
                            DropdownMenuItem(text = { Text("改名") }, leadingIcon = { Icon(Icons.Filled.Edit, null, Modifier.size(16.dp)) },
                                onClick = { menu = false; onRename() })
                            DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                                leadingIcon = { Icon(Icons.Filled.DeleteOutline, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error) },
                                onClick = { menu = false; onDelete() })
                        }
                    }
                }
            }
        }
    }
}

/** 各模块首页文件夹网格块：封面 + 名称 + 类型色条，单击进入；支持多选 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ModuleFolderCard(
    name: String,
    count: Int,
    type: String,
    cover: Any?,
    updated: String? = null,
    docType: String? = null,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    selecting: Boolean = false,
    selected: Boolean = false,
    onToggle: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
) {
    val accent = typeColors[type] ?: MaterialTheme.colorScheme.primary
    val tap = if (onLongClick != null) {
        Modifier.combinedClickable(
            onClick = { if (selecting) onToggle() else onOpen() },
            onLongClick = onLongClick,
        )
    } else {
        Modifier.clickable { if (selecting) onToggle() else onOpen() }
    }
    // The whole column is the click target, covering the cover, the name row and the updated line.
    Column(modifier.then(tap)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The label is turned off because the count badge below already sits over the cover.
            // The docType is passed so document folders get their per-type color and icon.
            CoverCard(
                type = type, coverModel = cover, docType = docType, modifier = Modifier.fillMaxSize(),
                corner = 12.dp, iconSize = 30.dp, showLabel = false,
            )
            // The 60%-black pill keeps the white count readable over photo covers as well as over
            // gradients.
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0x99000000),
                contentColor = Color.White,
            ) {
                Text("$count 项", modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall)
            }
            if (selecting) {
                // The checkbox is drawn after the cover and badge, so it sits on top at the
                // top-start corner.
                Checkbox(checked = selected, onCheckedChange = { onToggle() }, modifier = Modifier.align(Alignment.TopStart).padding(2.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(3.dp, 16.dp).clip(RoundedCornerShape(2.dp)).background(accent))
            Spacer(Modifier.width(6.dp))
            // With fill = false, a short name keeps its own width next to the stripe, and a long
            // one shrinks and ellipsizes.
            Text(name, modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (!updated.isNullOrBlank()) {
            Text("更新 $updated", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 模块标签（按 type 着色） */
@Composable
fun TypeChip(type: String, modifier: Modifier = Modifier) {
    // The background is the type color at 15% alpha, with text in the full color; unknown types
    // use the theme primary.
    val color = typeColors[type] ?: MaterialTheme.colorScheme.primary
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.15f),
        contentColor = color,
    ) {
        Text(
            text = labelOf(type),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * 列表卡片。
 * 封面来源：vault 不显示封面；有本地路径 → content:// 或本地文件；无本地路径 → 服务器缩略图（无则原图）。
 */
@Composable
fun EntryCard(entry: Entry, onClick: () -> Unit, onLongClick: (() -> Unit)? = null, vaultPayload: VaultPayload? = null) {
    val baseUrl = ApiClient.baseUrl
    val model: Any? = when {
        entry.type == "vault" -> null
        // The !! operators rely on the isNullOrBlank check earlier in the same condition.
        !entry.localFile.isNullOrBlank() && entry.localFile!!.startsWith("content://") -> Uri.parse(entry.localFile!!)   // content:// 由 Coil 读取显示
        !entry.localFile.isNullOrBlank() -> File(entry.localFile!!)
        else -> fileUrl(baseUrl, entry.thumbPath ?: entry.originalPath)
    }
    // 仅云端态：本地为空但已同步到云(有 remotePath)→ 显示云角标
    val cloudOnly = entry.localFile.isNullOrBlank() && entry.synced && !entry.remotePath.isNullOrBlank()

    // cloudOnly uses the same empty-local-file test as the image choice above. An entry with no
    // local file that was synced and has a remotePath therefore gets the server image plus a cloud
    // badge.
    ListEntryCard(entry = entry, imageModel = model, cloudOnly = cloudOnly, vaultPayload = vaultPayload, onClick = onClick, onLongClick = onLongClick)
}

/** "仅云端"角标 */
@Composable
fun CloudBadge(modifier: Modifier = Modifier) {
    // The 45%-black backdrop keeps the small icon visible over both photos and light gradients.
    Surface(modifier = modifier, shape = RoundedCornerShape(6.dp), color = Color.Black.copy(alpha = 0.45f)) {
        Icon(
            Icons.Filled.Cloud, contentDescription = "仅云端",
            modifier = Modifier.padding(4.dp).size(14.dp),
        )
    }
}

/** 列表式卡片：封面在左(类型色+大图标) + 左侧类型色竖条，标题/状态/标签/底栏在右 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun ListEntryCard(
    entry: Entry,
    imageModel: Any?,
    cloudOnly: Boolean = false,
    vaultPayload: VaultPayload? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val accent = typeColors[entry.type] ?: MaterialTheme.colorScheme.primary
    // 视频不显示封面，用类型图标占位
    val cover = if (entry.type == "video") null else imageModel
    val tags = entry.tags.take(3)                 // 类型色小标签（最多 3 个）
    // Null parts are dropped before joining. A size of "2 MB" with no date gives just "2 MB", and
    // with both null the footer is empty and hidden below.
    val foot = listOfNotNull(entry.createdDateText, entry.sizeText).joinToString(" · ")

    // Unlike the folder cards, this card has no selection mode; it only forwards click and
    // optional long click.
    Card(
        modifier = Modifier.fillMaxWidth().then(
            if (onLongClick != null) Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick) else Modifier.clickable(onClick = onClick)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // 左侧 4dp 类型色竖条
            Box(Modifier.width(4.dp).height(92.dp).background(accent.copy(alpha = 0.55f)))
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                // 封面：左侧 56dp；仅云端→角标
                Box(contentAlignment = Alignment.TopStart) {
                    // When cover is null, as for vault and video entries, CoverCard shows the type
                    // icon and default label instead.
                    CoverCard(
                        type = entry.type, coverModel = cover, docType = entry.docType,
                        modifier = Modifier.size(56.dp),
                        iconSize = 24.dp,
                    )
                    if (cloudOnly) CloudBadge(Modifier.align(Alignment.BottomEnd).padding(2.dp))
                }
                Spacer(Modifier.width(12.dp))
                // 右：标题 → 状态 → 简介/标签 → 底栏
                Column(Modifier.weight(1f)) {
                    // A vault title comes from the payload's name when one is supplied, a doc
                    // title from displayName, and every other title from entry.title. Blank values
                    // fall back to fixed placeholders.
                    val title = when (entry.type) {
                        "vault" -> vaultPayload?.name?.takeIf { it.isNotBlank() } ?: "🔒 加密条目"
                        "doc" -> entry.displayName.takeIf { it.isNotBlank() } ?: "未命名"
                        else -> entry.title.takeIf { it.isNotBlank() } ?: "未命名"
                    }
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // 文档/物品条目不显示补充信息
                    val meta = when {
                        // The vault account is masked to its first three characters; user "alice"
                        // shows as "账号：ali***". A missing payload or blank user gives an empty
                        // string, which hides the line.
                        entry.type == "vault" -> vaultPayload?.user?.takeIf { it.isNotBlank() }?.let { "账号：${it.take(3)}***" }.orEmpty()
                        entry.type == "doc" || entry.type == "item" -> ""
                        else -> entry.metaLine
                    }
                    if (meta.isNotBlank()) { Spacer(Modifier.height(2.dp)); Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    // Non-blank content shows up to two lines, ellipsized.
                    entry.content?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(2.dp)); Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    if (tags.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        // FlowRow wraps the at most three tags onto new lines when they don't fit
                        // the column width.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Top) {
                            tags.forEach { t ->
                                Surface(shape = RoundedCornerShape(6.dp), color = accent.copy(alpha = 0.12f), contentColor = accent) {
                                    Text(t, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    // The footer is added only when the date or size produced text.
                    if (foot.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(foot, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline) }
                }
                // 文档/物品不显示类型角标
                if (entry.type != "doc" && entry.type != "item") { Spacer(Modifier.width(8.dp)); TypeChip(entry.type) }
            }
        }
    }
}

/**
 * Centers the error message with a retry button. The default onRetry does nothing, so callers must
 * pass one for the button to act.
 */
@Composable
fun ErrorView(message: String, onRetry: () -> Unit = {}) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onRetry) { Text("重试") }
        }
    }
}

/**
 * Fills the available space and centers the message in the outline color.
 */
@Composable
fun EmptyView(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = MaterialTheme.colorScheme.outline)
    }
}

/**
 * Unknown types show their raw type string. The vault label here differs from the short label
 * moduleStyle uses for the same type.
 */
private fun labelOf(type: String): String = when (type) {
    "health" -> "健康"
    "doc" -> "文档"
    "item" -> "物品"
    "diary" -> "日记"
    "vault" -> "密码本"
    "video" -> "视频"
    else -> type
}

/** 家庭成员选择列表：勾选列表，"*" 表示所有家人 */
@Composable
fun RecipientList(family: List<FamilyMember>, targets: Set<String>, onTargetsChange: (Set<String>) -> Unit, modifier: Modifier = Modifier) {
    // The list is capped at 260dp tall and scrolls within that height when there are many family
    // members.
    Column(modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
        // The "*" row toggles between an empty set and a set holding only "*", which clears any
        // individually picked members.
        RecipientRow("所有家人", targets.contains("*")) { onTargetsChange(if (targets.contains("*")) emptySet() else setOf("*")) }
        family.forEach { m ->
            val id = m.id
            // Members with a blank displayName are listed under their username.
            RecipientRow(m.displayName.ifBlank { m.username }, targets.contains(id)) {
                // Picking a member removes "*" and adds that id; picking it again removes only
                // that id. For example, {"*"} becomes {"a"} after tapping member "a", then {}
                // after tapping "a" again.
                onTargetsChange(if (targets.contains(id)) targets - id else (targets - "*") + id)
            }
        }
    }
}

@Composable
private fun RecipientRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onToggle() }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox and the row's click both call the same onToggle, so tapping the label or
        // the box has the same effect.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
