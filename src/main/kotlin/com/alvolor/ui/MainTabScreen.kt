/*
 * Shows the app's four-tab main shell. It keeps the selected tab index and one shared sync view
 * model, and picks a bottom bar or a side rail based on screen width. Both bars are built from the
 * same navItems list, so an item's list index is the value written to selectedTab and later
 * matched by the when block that picks the content. Sync results flow from the view model's state
 * into a LaunchedEffect that shows them as snackbars. That same state, and the view model itself,
 * are also handed to the home and more tabs.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.NavigationRail
import androidx.compose.material.NavigationRailItem
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.model.Property
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.CardSurface
import com.alvolor.viewmodel.SyncUiState
import com.alvolor.viewmodel.SyncViewModel
import java.util.UUID

@Composable
fun MainTabScreen(
    onAddProperty: () -> Unit,
    onPropertyClick: (Property) -> Unit,
    onAddUnitToProperty: (UUID) -> Unit,
    onOpenContract: (UUID) -> Unit,
    onOpenHelp: () -> Unit,
    onAddPayment: (UUID) -> Unit,
    onAddContractTo: (UUID) -> Unit,
    onOpenReports: () -> Unit,
    onOpenAuditLog: () -> Unit
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions and tab switches reuse one object, and MoreTabScreen works on that same
    // instance.
    val syncViewModel: SyncViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. syncState
    // feeds both the snackbar effect and HomeTab, while folderStatus goes only to MoreTabScreen.
    val syncState by syncViewModel.state.collectAsStateWithLifecycle()
    val folderStatus by syncViewModel.folderStatus.collectAsStateWithLifecycle()

    // rememberSaveable keeps the index through configuration changes. When rotation flips between
    // rail and bottom bar, the user stays on the same tab. The starting value 0 is the home tab.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember is used here, so a snackbar that is showing is not restored after recreation.
    val snackbarHostState = remember { SnackbarHostState() }

    // إبلاغ حالة المزامنة (نجاح/خطأ) عبر Snackbar ودّي
    LaunchedEffect(syncState) {
        // The effect restarts only when syncState changes to an unequal value. Restarting cancels
        // the previous coroutine, which dismisses a snackbar that is still showing. Only Success
        // and Error carry text. Every other state maps to null and shows nothing.
        val msg = when (val s = syncState) {
            is SyncUiState.Success -> s.text
            is SyncUiState.Error -> s.text
            else -> null
        }
        // showSnackbar suspends until the snackbar is dismissed or times out, so the effect stays
        // active for that long.
        if (msg != null) snackbarHostState.showSnackbar(msg)
    }

    // تخطيط متجاوِب:
    //  * عرض ≥ 840dp (تابلت أفقي/كمبيوتر): شريط تنقّل جانبي (NavigationRail)،
    //    ومحتوى مُقيَّد بعرض مريح (720dp) في المنتصف.
    //  * عرض أصغر (الهواتف عموماً): شريط سفلي كالمعتاد.
    val configuration = LocalConfiguration.current
    // The value is read again on each configuration change. For example, a width of 800 gives the
    // bottom bar and 840 gives the rail.
    val isWide = configuration.screenWidthDp >= 840

    Scaffold(
        bottomBar = {
            if (!isWide) {
                // When the screen is wide, the bottomBar slot emits nothing, so Scaffold leaves no
                // bottom space.
                BottomNavigation(
                    backgroundColor = CardSurface,
                    elevation = 8.dp
                ) {
                    // Indices 0 to 3 here line up with the branches of the when block below.
                    navItems.forEachIndexed { index, item ->
                        BottomNavigationItem(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) }
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        backgroundColor = AppBackground
    ) { padding ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The rail sits first in the Row and takes its own width. The content Box then fills
            // the rest through weight(1f).
            if (isWide) {
                NavigationRail(
                    backgroundColor = CardSurface,
                    elevation = 8.dp
                ) {
                    navItems.forEachIndexed { index, item ->
                        NavigationRailItem(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) }
                        )
                    }
                }
            }
            // منطقة المحتوى: تتمدّد وتتمركز، مع تقييد أقصى عرض في الشاشات العريضة.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopCenter
            ) {
                // On wide screens the width is capped at 720dp, and the outer TopCenter box
                // centres it in the leftover space. On narrow screens Dp.Infinity sets no cap.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .widthIn(max = if (isWide) 720.dp else Dp.Infinity),
                    contentAlignment = Alignment.TopStart
                ) {
                    // An index outside 0 to 3 would render no content, but the bars only ever
                    // write 0 to 3.
                    when (selectedTab) {
                        // onSync triggers saveNow on the shared view model, and the same syncState
                        // that drives the snackbars is passed in.
                        0 -> HomeTab(
                            onAddProperty = onAddProperty,
                            onPropertyClick = onPropertyClick,
                            onAddUnitToProperty = onAddUnitToProperty,
                            onRecordPayment = onAddPayment,
                            onSync = { syncViewModel.saveNow() },
                            syncState = syncState
                        )
                        1 -> ContractsTabScreen(
                            onContractClick = onOpenContract,
                            onAddContract = { onAddContractTo(it) }
                        )
                        // This tab takes no callbacks or state from here.
                        2 -> ExpensesTabScreen()
                        // This tab gets the view model itself along with folderStatus, not
                        // separate callbacks for sync actions.
                        3 -> MoreTabScreen(
                            syncViewModel = syncViewModel,
                            folderStatus = folderStatus,
                            onOpenHelp = onOpenHelp,
                            onOpenReports = onOpenReports,
                            onOpenAuditLog = onOpenAuditLog
                        )
                    }
                }
            }
        }
    }
}

/** عناصر التنقّل المشتركة بين الشريطين ليبقى الترتيب والأيقونات واحداً. */
private val navItems = listOf(
    NavItem("الرئيسية", Icons.Outlined.Home),
    NavItem("العقود", Icons.Outlined.List),
    NavItem("المصروفات", Icons.Outlined.DateRange),
    NavItem("المزيد", Icons.Outlined.Settings)
)
