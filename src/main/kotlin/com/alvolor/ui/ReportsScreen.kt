/*
 * Shows a reports screen built from four state flows of ReportsViewModel: monthly summaries,
 * income and expense totals, and a loading flag. The screen asks the view model to refresh each
 * time its lifecycle resumes, and shows only a spinner while loading. Otherwise it shows a totals
 * table, the summary card, a two-bar-per-month chart and one card per month. exportReportPdf
 * writes the same figures as right-to-left lines on a single A4 PDF page, saves it in app storage
 * and offers it through the system share chooser.
 */
package com.alvolor.ui

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.ui.theme.BrandText
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.MonthlySummary
import com.alvolor.viewmodel.ReportsViewModel
import java.io.File
import java.io.FileOutputStream
import java.time.format.DateTimeFormatter

@Composable
fun ReportsScreen(onBack: () -> Unit, viewModel: ReportsViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // off-screen the values stay at their last state until the next collection.
    val monthly by viewModel.monthly.collectAsStateWithLifecycle()
    val totalIncome by viewModel.totalIncome.collectAsStateWithLifecycle()
    val totalExpenses by viewModel.totalExpenses.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload the report data whenever the screen comes back to the foreground
    DisposableEffect(lifecycleOwner) {
        // addObserver replays events up to the current state, so ON_RESUME also fires when the
        // screen is first shown, not only on returning to it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a screen that has left composition from
        // refreshing the view model; keying the effect on lifecycleOwner registers again if the
        // owner changes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    AppScaffold(
        title = "التقارير",
        onBack = onBack
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SectionCard(Modifier.fillMaxWidth()) {
                    Text("الملخص العام", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // Each row's third cell is chosen from the totals. For income 5000 and
                    // expenses 7000, the first row takes the negative label, the net row shows
                    // -2000 with the loss label, and the expense row shows a dash only when
                    // expenses are zero or below.
                    Table(
                        columnWeights = listOf(2f, 2f, 2f),
                        rows = listOf(
                            listOf("إجمالي الدخل", formatAmount(totalIncome) + " ر.س", if (totalIncome >= totalExpenses) "إيجابي" else "سلبي"),
                            listOf("إجمالي المصروفات", formatAmount(totalExpenses) + " ر.س", if (totalExpenses > 0) "مصروف" else "—"),
                            listOf("الصافي", formatAmount(totalIncome - totalExpenses) + " ر.س", if (totalIncome - totalExpenses >= 0) "ربح" else "خسارة"),
                            listOf("عدد الأشهر", "${monthly.size} شهر", "")
                        )
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The totals with the PDF export button.
                SectionCard(Modifier.fillMaxWidth()) {
                    // rememberUpdatedState wraps each value in a State that is updated on every
                    // recomposition, so the child always reads the latest totals and list.
                    ReportsSummaryContent(rememberUpdatedState(totalIncome), rememberUpdatedState(totalExpenses), rememberUpdatedState(monthly))
                }
                Spacer(Modifier.height(12.dp))
                SectionCard(Modifier.fillMaxWidth()) {
                    MonthlyBarChart(monthly)
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        LegendDot(SuccessGreen); Spacer(Modifier.width(4.dp)); Text("دخل", color = TextSecondary, fontSize = 11.sp)
                        Spacer(Modifier.width(12.dp))
                        LegendDot(DangerRed); Spacer(Modifier.width(4.dp)); Text("مصروفات", color = TextSecondary, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))

                Text("تفصيل شهري", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // An empty list shows the empty state, and the loop below then adds no cards.
                if (monthly.isEmpty()) {
                    EmptyState(
                        icon = Icons.Outlined.DateRange,
                        title = "لا توجد بيانات بعد",
                        supportingText = "ستظهر حركة الدفعات والمصروفات هنا"
                    )
                }
                monthly.forEach { m ->
                    SectionCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // ofPattern uses the default locale, so month names follow the device
                        // language.
                        Text(m.month.format(DateTimeFormatter.ofPattern("MMMM yyyy")), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Table(
                            columnWeights = listOf(2f, 2f, 2f),
                            rows = listOf(
                                listOf("دخل", formatAmount(m.income) + " ر.س", ""),
                                listOf("مصروفات", formatAmount(m.expenses) + " ر.س", ""),
                                listOf("صافي", formatAmount(m.net) + " ر.س", if (m.net >= 0) "ربح" else "خسارة")
                            )
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MonthlyBarChart(data: List<MonthlySummary>) {
    // Returning here on an empty list also keeps the width division below from dividing by zero.
    if (data.isEmpty()) return
    // One shared maximum over both series scales every bar, so income and expense heights can be
    // compared. The floor of 1.0 avoids dividing by zero when all values are zero, and those bars
    // get zero height.
    val maxVal = (data.flatMap { listOf(it.income, it.expenses) }.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
    val barW = 22.dp
    val gap = 6.dp
    Canvas(Modifier.fillMaxWidth().height(160.dp)) {
        val h = size.height
        // The baseline sits 12dp above the bottom and the tallest bar is h - 20dp high, so its top
        // lands 8dp below the top edge.
        val baseline = h - 12.dp.toPx()
        val maxBarH = h - 20.dp.toPx()
        // Bars are 22dp wide while all the months fit. Twelve months at 22 + 22 + 6 = 600dp are wider
        // than a phone's card, so there the bars narrow until the groups fill the width exactly.
        val barPx = minOf(barW.toPx(), (size.width / data.size - gap.toPx()) / 2)
        val groupW = barPx * 2 + gap.toPx()
        val totalW = groupW * data.size
        // Centers the groups horizontally; when the bars have been narrowed, totalW equals the
        // width and startX is 0.
        val startX = (size.width - totalW) / 2
        val cr = CornerRadius(4.dp.toPx(), 4.dp.toPx())

        // Each month gets an income bar followed by an expense bar
        data.forEachIndexed { i, m ->
            val xOffset = startX + i * groupW
            // A bar's height is its share of the maximum, so 4000 against a maximum of 8000 fills
            // half of maxBarH.
            val incomeH = (m.income / maxVal * maxBarH).toFloat()
            val expenseH = (m.expenses / maxVal * maxBarH).toFloat()
            drawRoundRect(SuccessGreen, Offset(xOffset, baseline - incomeH), Size(barPx, incomeH), cr)
            // The expense bar ends at xOffset + groupW, exactly where the next month's income bar
            // starts, so the gap only separates the two bars within a month.
            drawRoundRect(DangerRed, Offset(xOffset + barPx + gap.toPx(), baseline - expenseH), Size(barPx, expenseH), cr)
        }
    }
}

@Composable
fun LegendDot(color: Color) {
    // Half the smaller side as radius makes the dot fill its 12dp square.
    Canvas(Modifier.width(12.dp).height(12.dp)) { drawCircle(color, radius = size.minDimension / 2) }
}

fun exportReportPdf(context: Context, monthly: List<MonthlySummary>, totalIncome: Double, totalExpenses: Double) {
    // Each call lays out one string at a fixed left offset and a given top y; the other steps of
    // the export only advance y between calls.
    fun drawText(canvas: android.graphics.Canvas, text: String, y: Float, paint: TextPaint) {
        // 515 is the page width of 595 minus a 40-point margin on each side, matching the
        // translate below; RTL direction with ALIGN_NORMAL puts the text against the right margin.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 515)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .build()
        // save and restore undo the translate, so later calls do not shift further right.
        canvas.save()
        canvas.translate(40f, y)
        layout.draw(canvas)
        canvas.restore()
    }

    val pdf = PdfDocument()
    // 595 by 842 points is an A4 page; only this one page is created, so every line must fit on
    // it.
    val pw = 595; val ph = 842
    val pageInfo = PdfDocument.PageInfo.Builder(pw, ph, 1).create()
    val page = pdf.startPage(pageInfo)
    val canvas = page.canvas
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TextPrimary.toArgb()
        textSize = 22f
        typeface = Typeface.DEFAULT_BOLD
    }
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TextPrimary.toArgb()
        textSize = 14f
    }
    val greenPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = BrandText.toArgb()
        textSize = 14f
        typeface = Typeface.DEFAULT_BOLD
    }
    // y starts at 60, then adds 50 after the title and 50 after the totals. With twelve months,
    // the last row starts at 160 + 11 × 34 = 534.
    var y = 60f
    drawText(canvas, "تقرير عقاراتي — ملخص آخر 12 شهرًا", y, titlePaint)
    y += 50f
    drawText(canvas, "إجمالي الدخل: ${formatAmount(totalIncome)} ر.س    إجمالي المصروفات: ${formatAmount(totalExpenses)} ر.س    الصافي: ${formatAmount(totalIncome - totalExpenses)} ر.س", y, greenPaint)
    y += 50f
    monthly.forEach { m ->
        val line = "${m.month.format(DateTimeFormatter.ofPattern("MMM yyyy"))} — دخل ${formatAmount(m.income)} ر.س — مصروف ${formatAmount(m.expenses)} ر.س — صافي ${formatAmount(m.net)} ر.س"
        drawText(canvas, line, y, textPaint)
        y += 34f
    }
    // The page has to be finished before writeTo can write the document.
    pdf.finishPage(page)
    try {
        val dir = File(context.filesDir, "documents").also { it.mkdirs() }
        // A fixed name means each export overwrites the previous report.
        val file = File(dir, "MyProperties-report.pdf")
        FileOutputStream(file).use { pdf.writeTo(it) }
        // getUriForFile throws if the authority has no path that covers this directory; that throw
        // ends in the catch below and no chooser is shown.
        val uri = FileProvider.getUriForFile(context, "com.alvolor.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // runCatching swallows a failed startActivity without logging it, so only a write or URI
        // failure reaches the outer catch.
        runCatching {
            context.startActivity(
                Intent.createChooser(shareIntent, "تصدير التقرير")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    } catch (e: Exception) {
        Log.e("Reports", "PDF export failed", e)
    } finally {
        // close runs whether the write succeeded or not, releasing the document's resources.
        pdf.close()
    }
}
