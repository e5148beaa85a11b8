/*
 * Shows the list of available reports and a single report screen, and downloads a report as a PDF
 * that is then opened or shared. ReportListScreen fetches the report list and passes the tapped
 * report's key and title to onOpen. ReportScreen keeps branch, period, grouping and single-record
 * filters as state, and its effects refetch the report whenever any of these change. Both PDF
 * buttons send the same filters through reportPdf, which downloads the file and passes it to
 * openPdf. openPdf wraps the file in a FileProvider URI and fires a view or share intent.
 */
package com.garsavik.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.garsavik.app.data.Me
import com.garsavik.app.data.ReportDocument
import com.garsavik.app.data.ReportEntityOption
import com.garsavik.app.data.ReportInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Titles for the single-record breakdown entity filters, by report key. */
private val ENTITY_FILTER_TITLES = mapOf(
    "salaries" to "Employee",
    "suppliers" to "Supplier",
    "expenses" to "Expense category",
    "cashbank" to "Money account",
    "partners" to "Partner"
)

/** Report hub: the list of available reports. */
@Composable
fun ReportListScreen(vm: AppViewModel, modifier: Modifier, onOpen: (String, String) -> Unit) {
    // The state starts as Loading and is replaced by whatever vm.load returns; the reload counter
    // exists only as an effect key.
    var state by remember { mutableStateOf<Load<List<ReportInfo>>>(Load.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    // Incrementing reload from the error box's retry changes the effect key, so the coroutine
    // restarts and fetches the list again.
    LaunchedEffect(reload) { state = vm.load { it.reports() } }
    when (val s = state) {
        is Load.Loading -> LoadingBox()
        is Load.Err -> ErrorBox(s.message) { reload++ }
        is Load.Ok -> {
            LazyColumn(modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(s.data) { r ->
                    val (iconName, tint) = REPORT_ICONS[r.icon] ?: ("description" to Color.Unspecified)
                    // A tap hands the report's key and title to the caller, which ReportScreen
                    // later receives as key.
                    Card(Modifier.fillMaxWidth().clickable { onOpen(r.key, r.title) }) {
                        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (iconName != null) {
                                // Only the first element of tileIcon's pair is drawn here, as a
                                // bold text glyph inside a 40dp white tile.
                                val (mat, filled) = tileIcon(iconName)
                                Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                                    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                                        Text(mat, fontSize = 18.sp, color = tint, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                            }
                            // weight(1f) takes all remaining width, so the "›" chevron stays
                            // pinned to the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(r.title, fontWeight = FontWeight.Bold)
                                Text(r.description, fontSize = 12.sp, color = Color.White)
                            }
                            Text("›", color = Color.White, fontSize = 20.sp)
                        }
                    }
                }
            }
        }
    }
}

/** A single report rendered in-app, with buttons to open or share it as a PDF. */
@Composable
fun ReportScreen(vm: AppViewModel, me: Me, key: String, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Load<ReportDocument>>(Load.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    // rememberSaveable keeps the grouping across recreation. Null is passed as-is to both the
    // report fetch and the PDF download.
    var groupBy by rememberSaveable { mutableStateOf<String?>(null) }
    // Single-record breakdowns: which one we're breaking down + the pickable options.
    var entity by remember(key) { mutableStateOf<String?>(null) }
    // Keyed on the report key, so opening a different report starts with no options until the
    // first effect refills them.
    var entityOptions by remember(key) { mutableStateOf<List<ReportEntityOption>>(emptyList()) }
    // A single flag is shared by both PDF buttons, so both are disabled while one download runs.
    var downloading by remember { mutableStateOf(false) }

    // Grouping chips are offered only for the "pnl" report.
    val supportsGrouping = key == "pnl"
    // A null title means the report has no record picker, and it gates both the options fetch and
    // the picker UI.
    val entityTitle = ENTITY_FILTER_TITLES[key]

    // Reload the picker options when the report or branch scope changes; reset the selection
    // to all records only if the previously-picked record no longer exists in scope.
    LaunchedEffect(key, vm.branchIds) {
        // Reports without a picker clear any options and skip the network call entirely.
        if (entityTitle == null) { entityOptions = emptyList(); return@LaunchedEffect }
        val r = vm.load { it.reportOptions(key, vm.queryBranches) }
        // A failed options load yields an empty list, which also hides the picker below.
        entityOptions = (r as? Load.Ok)?.data ?: emptyList()
        // For example, if record "42" was picked and the branch change drops it from the options,
        // entity becomes null. That change is itself a key of the report effect, so the report
        // refetches unfiltered.
        if (entity != null && entityOptions.none { it.value == entity }) entity = null
    }
    // Any change to report, branches, period, grouping, record or the retry counter cancels the
    // running fetch and starts a new one.
    LaunchedEffect(key, vm.branchIds, vm.period, groupBy, entity, reload) {
        // Setting Loading first makes the spinner replace the stale report while the new filters
        // are fetched.
        state = Load.Loading
        state = vm.load {
            it.report(key, vm.queryBranches, vm.period.queryPreset, vm.period.queryFrom, vm.period.queryTo, groupBy, entity)
        }
    }

    Column(modifier.fillMaxSize()) {
        // Pick the company/branch.
        FilterBar(vm, me.reportBranches())

        // The row is always laid out, but it holds chips only when grouping is supported.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (supportsGrouping) {
                // Each chip sets groupBy to its value, such as "month". While groupBy is null it
                // compares as "auto", which matches none of the four values, so no chip shows as
                // selected.
                listOf("day" to "Day", "month" to "Month", "quarter" to "Quarter", "year" to "Year").forEach { (v, l) ->
                    FilterChip(selected = (groupBy ?: "auto") == v, onClick = { groupBy = v }, label = { Text(l, fontSize = 12.sp) })
                }
            }
        }

        // Record picker for the single-record breakdowns (Salaries/Suppliers/Expenses/Cashbank/Partners).
        if (entityTitle != null && entityOptions.isNotEmpty()) {
            // The open flag is local to the picker and only toggles the dropdown.
            var open by remember { mutableStateOf(false) }
            // The chip label shows the picked record's label. It shows "All" when nothing is
            // picked or the picked value is not among the options.
            val current = entityOptions.firstOrNull { it.value == entity }?.label ?: "All"
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                FilterChip(
                    selected = entity != null,
                    onClick = { open = true },
                    label = { Text("$entityTitle: $current", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                )
                // The menu is anchored to the enclosing Box, so it drops down from the chip's
                // top-left.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Choosing "All" sets entity back to null, which the report effect sends as an
                    // unfiltered request.
                    DropdownMenuItem(
                        text = { Text("All") },
                        onClick = { entity = null; open = false }
                    )
                    entityOptions.forEach { o ->
                        DropdownMenuItem(
                            text = { Text(o.label) },
                            onClick = { entity = o.value; open = false }
                        )
                    }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons pass the same key, grouping and record as the on-screen report; only
            // the share flag differs. The callback writes the shared downloading flag.
            Button(
                onClick = { reportPdf(scope, vm, key, groupBy, entity, context, share = false) { downloading = it } },
                modifier = Modifier.weight(1f),
                enabled = !downloading
            ) {
                // A small spinner replaces the label while the download is running.
                if (downloading) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Open PDF")
            }
            OutlinedButton(
                onClick = { reportPdf(scope, vm, key, groupBy, entity, context, share = true) { downloading = it } },
                modifier = Modifier.weight(1f),
                enabled = !downloading
            ) { Text("Share") }
        }

        // The report body sits below the controls, so filters stay visible during loading and
        // errors; retry bumps reload.
        when (val s = state) {
            is Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(s.message) { reload++ }
            is Load.Ok -> ReportContent(s.data)
        }
    }
}

/**
 * Renders a loaded report as one scrolling column: a header with the company, title, subtitle and
 * one "label: value" line per applied filter, then KPIs if any, each table, bullet-point notes,
 * and trailing padding.
 */
@Composable
private fun ReportContent(r: ReportDocument) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column {
            Text(r.company, color = Muted, fontSize = 12.sp)
            Text(r.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(r.subtitle, color = Muted)
            r.filters.forEach { f -> Text("${f.label}: ${f.value}", color = Muted, fontSize = 12.sp) }
        }
        if (r.kpis.isNotEmpty()) {
            // Each KPI becomes a composable taking a Modifier, so KpiGrid chooses the modifier
            // each cell is drawn with.
            KpiGrid(r.kpis.map { k -> @Composable { m: Modifier -> Kpi(k.label, k.value, m, k.hint, k.tone) } })
        }
        r.tables.forEach { t -> ReportTableView(t) }
        r.notes.forEach { Text("• $it", color = Muted, fontSize = 12.sp) }
        Box(Modifier.padding(6.dp))
    }
}

/**
 * Launches the download on the screen's coroutine scope and reports busy true before and false
 * after. On success it opens or shares the file; on failure it shows a long toast with the error
 * message, or "Download failed" when the message is null.
 */
private fun reportPdf(
    scope: CoroutineScope,
    vm: AppViewModel,
    key: String,
    groupBy: String?,
    entity: String?,
    context: Context,
    share: Boolean,
    onBusy: (Boolean) -> Unit
) {
    scope.launch {
        onBusy(true)
        vm.downloadPdf(key, groupBy, entity)
            .onSuccess { file -> openPdf(context, file, share) }
            .onFailure { Toast.makeText(context, it.message ?: "Download failed", Toast.LENGTH_LONG).show() }
        onBusy(false)
    }
}

/**
 * Builds a content URI for the file under the authority of the package name plus ".files", for
 * example "com.garsavik.app.files", which must match a FileProvider the app declares. Sharing
 * wraps ACTION_SEND in a chooser; otherwise it fires ACTION_VIEW. Both grant read permission on
 * the URI. If no activity handles a view, it calls itself once with share set to true. If sharing
 * also finds no activity, it only shows a toast, so the recursion is at most one level deep.
 */
internal fun openPdf(context: Context, file: File, share: Boolean) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val intent = if (share) {
        Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .let { Intent.createChooser(it, "Share report") }
    } else {
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No PDF viewer installed — fall back to the system share sheet instead of crashing.
        if (!share) openPdf(context, file, true)
        else Toast.makeText(context, "No app found to open PDF files.", Toast.LENGTH_LONG).show()
    }
}
