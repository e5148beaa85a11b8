/*
 * Builds the signed-in app shell in Compose. A list of tabs, filtered by the user's permissions,
 * feeds both a modal side drawer and a bottom navigation bar. A stack of saveable, nullable detail
 * states (entry sheet, daily sheet, report) takes priority over the selected tab in deciding what
 * fills the Scaffold body. The same detail states set the top-bar title, swap the menu icon for a
 * back arrow, hide the bottom bar, floating button and subtitle, and turn off drawer gestures.
 * System Back and the arrow share one back routine, which closes the innermost detail first and
 * asks before discarding unsaved entry changes.
 */
package com.garsavik.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.Me
import kotlinx.coroutines.launch

/** The signed-in shell: a side drawer for every screen, plus a bottom bar that
 *  keeps the main ones one tap away. System-Back closes in-screen
 *  detail views and guards unsaved daily-entry changes. */
@Composable
fun MainScreen(vm: AppViewModel, me: Me) {
    // The order of this list sets the drawer order and makes its first entry the default tab. For
    // example, a user without report access and with no enterable branch gets only "daily" and
    // "account".
    val tabs = buildList {
        if (me.canViewReports) add(Tab("dashboard", "Dashboard", Icons.Filled.Home, "Overview"))
        add(Tab("daily", "Daily entry", Icons.Filled.DateRange, "Record"))
        // The four recording tabs need at least one branch where the user can enter data, which is
        // the same test as canEnter below.
        if (me.branches.any { it.canEnter }) {
            add(Tab("voucher-purchase", "Purchase voucher", Icons.Filled.DateRange, "Record", false))
            add(Tab("voucher-expense", "Expense voucher", Icons.Filled.DateRange, "Record", false))
            add(Tab("partner-cash", "Partner cash in/out", Icons.Filled.Person, "Record", false))
            add(Tab("pay-salary", "Pay salary", Icons.Filled.DateRange, "Record", false))
        }
        if (me.canViewReports) add(Tab("reports", "Reports", Icons.AutoMirrored.Filled.List, "Reports & analytics"))
        // This is an exact, case-sensitive comparison against the role string.
        if (me.role == "Owner") add(Tab("month-close", "Month close", Icons.Filled.DateRange, "Manage", false))
        add(Tab("account", "Account", Icons.Filled.Person, "Account"))
    }
    // "daily" and "account" are always added, so first() cannot throw. The default is "dashboard"
    // for report viewers and "daily" for everyone else.
    var tab by rememberSaveable { mutableStateOf(tabs.first().key) }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // In-screen detail navigation, kept in saveable state so it survives recreation.
    var openDailyId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Holds the report key passed to ReportScreen. The title is stored separately because the top
    // bar shows the title, not the key.
    var openReport by rememberSaveable { mutableStateOf<String?>(null) }
    var openReportTitle by rememberSaveable { mutableStateOf("") }
    // A non-null branch means the entry screen is open. entryDate is null when the entry is opened
    // from the floating button.
    var entryBranch by rememberSaveable { mutableStateOf<Int?>(null) }
    var entryDate by rememberSaveable { mutableStateOf<String?>(null) }
    // These two use plain remember, so they reset to false after recreation while the saveable
    // entry state survives.
    var entryDirty by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    val canEnter = me.branches.any { it.canEnter }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshMe() }

    // This flag controls the back handler, drawer gestures, navigation icon, subtitle, bottom bar
    // and floating button.
    val inDetail = entryBranch != null || openDailyId != null || openReport != null

    // Steps back out of the open detail view; leaving an edited daily entry asks first.
    fun back() {
        when {
            // The checks follow the same priority as the body's when, so back always closes the
            // visible layer. For example, editing from daily sheet 12 leaves openDailyId at 12, so
            // the first back returns to that sheet.
            entryBranch != null -> if (entryDirty) confirmLeave = true else entryBranch = null
            openDailyId != null -> openDailyId = null
            else -> openReport = null
        }
    }
    // The dirty flag is cleared before opening, so a flag left over from an earlier sheet cannot
    // trigger the discard dialog.
    fun openEntry(branch: Int, date: String?) { entryDirty = false; entryDate = date; entryBranch = branch }

    // The handler is enabled only while a detail is open; otherwise Back falls through to the
    // default behaviour.
    BackHandler(enabled = inDetail) { back() }

    // Swiping is disabled in detail views so the drawer cannot be opened over them.
    ModalNavigationDrawer(
        gesturesEnabled = !inDetail,
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.padding(16.dp)) {
                    // Shows "GarsaVik" when the tenant name is null.
                    Text(me.tenantName ?: "GarsaVik",
                        fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(me.name, color = Muted, fontSize = 13.sp)
                }
                // groupBy keeps the order in which each section first appears, so the headers
                // follow the order of the tabs list.
                tabs.groupBy { it.section }.forEach { (sec, items) ->
                    Text(sec.uppercase(), Modifier.padding(start = 28.dp, top = 12.dp, bottom = 4.dp),
                        color = Muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    items.forEach { t ->
                        NavigationDrawerItem(
                            label = { Text(t.label) },
                            selected = !inDetail && tab == t.key,
                            onClick = { tab = t.key; scope.launch { closeDrawer(drawer) } },
                            icon = { Icon(t.icon, null) },
                            modifier = Modifier.padding(horizontal = 12.dp),
                            colors = NavigationDrawerItemDefaults.colors(
                                selectedContainerColor = Brand.copy(alpha = 0.15f),
                                selectedIconColor = Brand,
                                selectedTextColor = Brand,
                            )
                        )
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                when {
                                    entryBranch != null -> "Daily entry"
                                    openDailyId != null -> "Daily sheet"
                                    openReport != null -> openReportTitle
                                    // The four main tabs show the tenant name. Any other tab shows
                                    // its own label, so "pay-salary" gives the title "Pay salary".
                                    tab !in listOf("dashboard", "daily", "reports", "account") ->
                                        tabs.firstOrNull { it.key == tab }?.label ?: me.tenantName ?: "GarsaVik"
                                    else -> me.tenantName ?: "GarsaVik"
                                },
                                maxLines = 1
                            )
                            if (!inDetail) Text(me.name, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                        }
                    },
                    navigationIcon = {
                        if (inDetail) {
                            // The arrow goes through back(), so the unsaved-changes guard applies
                            // here as well.
                            IconButton(onClick = { back() }) { Text("←", fontSize = 20.sp) }
                        } else {
                            IconButton(onClick = { scope.launch { openDrawer(drawer) } }) { Text("☰", fontSize = 20.sp) }
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.enableDarkTheme(!vm.darkTheme) }) {
                            // The icon depends on the current theme, and a tap flips it through
                            // the view model.
                            Text(if (vm.darkTheme) "\u2600\ufe0f" else "\ud83c\udf19", fontSize = 18.sp)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Brand, titleContentColor = Color.White,
                        navigationIconContentColor = Color.White, actionIconContentColor = Color.White,
                    )
                )
            },
            bottomBar = {
                if (!inDetail) {
                    NavigationBar {
                        // Only tabs marked inBottomBar appear here. The rest are reachable only
                        // from the drawer.
                        tabs.filter { it.inBottomBar }.forEach { t ->
                            NavigationBarItem(
                                selected = tab == t.key,
                                onClick = { tab = t.key },
                                icon = { Icon(t.icon, null) },
                                label = { Text(t.label) },
                            )
                        }
                    }
                }
            },
            floatingActionButton = {
                if (tab == "daily" && !inDetail && canEnter) {
                    // first { it.canEnter } cannot throw here because canEnter guarantees there is
                    // a match. The new sheet opens for the first enterable branch with no date.
                    ExtendedFloatingActionButton(
                        onClick = { openEntry(me.branches.first { it.canEnter }.id, null) },
                        containerColor = Brand, contentColor = Color.White,
                    ) { Text("+ New Sheet") }
                }
            }
        ) { p ->
            val mod = Modifier.padding(p)
            when {
                // The when condition checks entryBranch for null just before the !!. Both onSaved
                // and onOpenSheet close the entry screen and open the returned sheet id in its
                // place.
                entryBranch != null -> DailyEntryScreen(vm, me, entryBranch!!, entryDate, mod,
                    onDirtyChange = { entryDirty = it },
                    onSaved = { entryBranch = null; openDailyId = it },
                    onOpenSheet = { entryBranch = null; openDailyId = it })
                // Editing from the sheet leaves openDailyId set, so closing the entry screen lands
                // back on this sheet.
                openDailyId != null -> DailyDetailScreen(vm, me, openDailyId!!, mod) { branch, date ->
                    openEntry(branch, date)
                }
                openReport != null -> ReportScreen(vm, me, openReport!!, mod)
                // From the dashboard, a daily sheet or a report can be opened directly without
                // switching tabs.
                tab == "dashboard" -> DashboardScreen(vm, me, mod,
                    onOpenDaily = { openDailyId = it },
                    onOpenReport = { key, title -> openReport = key; openReportTitle = title })
                tab == "daily" -> DailyListScreen(vm, me, mod) { openDailyId = it }
                tab == "voucher-purchase" -> PurchaseVoucherScreen(vm, me, mod)
                tab == "voucher-expense" -> ExpenseVoucherScreen(vm, me, mod)
                tab == "partner-cash" -> PartnerCashScreen(vm, me, mod)
                tab == "pay-salary" -> PayrollPayScreen(vm, me, mod)
                // The key and the title are set together so the top bar never shows a stale title.
                tab == "reports" -> ReportListScreen(vm, mod) { key, title ->
                    openReport = key; openReportTitle = title
                }
                tab == "month-close" -> MonthCloseScreen(vm, me, mod)
                else -> AccountScreen(vm, me, mod)
            }
        }
    }

    // confirmLeave is set only by back() while the entry screen is dirty.
    if (confirmLeave) {
        // Discard clears only entryBranch, so a user who came from a daily sheet returns to it.
        // Dismissing or "Keep editing" leaves the entry screen open.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Discard this sheet?") },
            text = { Text("You have unsaved entries on this sheet. Leaving now will lose them.") },
            confirmButton = { TextButton(onClick = { confirmLeave = false; entryBranch = null }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Keep editing") } }
        )
    }
}
