/*
 * Converts a landlord's portfolio (properties, units, contracts, payments, expenses, documents) to
 * and from an Apache POI .xlsx workbook. writeWorkbook builds one summary sheet and then one sheet
 * per property. Each property sheet is a fixed sequence of section blocks: a merged section title,
 * then a header row, then data rows or a no-data placeholder. readWorkbook walks every sheet
 * except the summary row by row, recognising the same section titles and labels to rebuild the
 * records. Export and import therefore depend on each other: any change to a title prefix, label
 * text, column index or section order in the writer must be matched in parsePropertySheet, or
 * imported rows are lost or skipped.
 */
package com.alvolor.excel

import com.alvolor.business.BusinessRules
import com.alvolor.model.Contract
import com.alvolor.model.ContractStatus
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.math.floor
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Holds no state between calls; every workbook and its Styles live only for the duration of one
 * writeWorkbook or readWorkbook call.
 */
class ExcelAdapter {

    companion object {
        /**
         * Number of columns that titles and no-data rows are merged across, and the number of
         * columns auto-sized on property sheets.
         */
        const val SHEET_WIDTH = 12
        /**
         * Used both as the summary sheet's name and as the marker readWorkbook uses to skip that
         * sheet. uniqueSheetName seeds its used set with it, so no property sheet can take this
         * name.
         */
        const val SUMMARY_SHEET = "الملخص"
        /**
         * Written by noDataRow into empty sections; the parser compares the first cell against
         * this exact string to ignore that placeholder row.
         */
        const val NO_DATA = "لا توجد بيانات"

        /**
         * RGB colours passed to XSSFColor as three bytes each. They are referenced only from
         * Styles and the tab colours.
         */
        val BRAND = XSSFColor(byteArrayOf(0x1A.toByte(), 0x8C.toByte(), 0x5E.toByte()))
        val BRAND_DARK = XSSFColor(byteArrayOf(0x13.toByte(), 0x7A.toByte(), 0x4D.toByte()))
        val TINT = XSSFColor(byteArrayOf(0xE8.toByte(), 0xF5.toByte(), 0xF0.toByte()))
        val ZEBRA = XSSFColor(byteArrayOf(0xF5.toByte(), 0xF6.toByte(), 0xF8.toByte()))
        val BORDER_GRAY = XSSFColor(byteArrayOf(0xE5.toByte(), 0xE7.toByte(), 0xEB.toByte()))
        val WHITE = XSSFColor(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        val DARK_TEXT = XSSFColor(byteArrayOf(0x1A.toByte(), 0x1A.toByte(), 0x2E.toByte()))
        val GRAY = XSSFColor(byteArrayOf(0x6B.toByte(), 0x72.toByte(), 0x80.toByte()))
        val GOLD = XSSFColor(byteArrayOf(0xF5.toByte(), 0x9E.toByte(), 0x0B.toByte()))
        val ACTIVE_BG = XSSFColor(byteArrayOf(0xE8.toByte(), 0xF5.toByte(), 0xF0.toByte()))
        val ACTIVE_TXT = XSSFColor(byteArrayOf(0x0F.toByte(), 0x6B.toByte(), 0x46.toByte()))
        val EXPIRED_BG = XSSFColor(byteArrayOf(0xFE.toByte(), 0xE2.toByte(), 0xE2.toByte()))
        val EXPIRED_TXT = XSSFColor(byteArrayOf(0xB9.toByte(), 0x1C.toByte(), 0x1C.toByte()))
        val UPCOMING_BG = XSSFColor(byteArrayOf(0xDB.toByte(), 0xEA.toByte(), 0xFE.toByte()))
        val UPCOMING_TXT = XSSFColor(byteArrayOf(0x1D.toByte(), 0x4E.toByte(), 0xD8.toByte()))
        val PLUMBING = XSSFColor(byteArrayOf(0x1D.toByte(), 0x4E.toByte(), 0xD8.toByte()))
        val ELECTRICITY = XSSFColor(byteArrayOf(0xF5.toByte(), 0x9E.toByte(), 0x0B.toByte()))
        val RENOVATION = XSSFColor(byteArrayOf(0x92.toByte(), 0x40.toByte(), 0x0E.toByte()))
        val OTHER = XSSFColor(byteArrayOf(0x6B.toByte(), 0x72.toByte(), 0x80.toByte()))
    }

    /**
     * Writes the complete workbook to out but does not close out; only the in-memory workbook is
     * closed. Records are distributed to property sheets by id links: a unit through idProperty, a
     * contract through its unit, a payment through its contract, and expenses and documents
     * through idProperty. A record whose link matches no property appears on no property sheet.
     * Payments whose contract is not under any listed property's units are dropped the same way.
     */
    fun writeWorkbook(
        properties: List<Property>,
        units: List<PropertyUnit>,
        contracts: List<Contract>,
        expenses: List<Expense>,
        documents: List<Document>,
        payments: List<Payment>,
        out: OutputStream,
    ) {
        // The workbook is built fully in memory and serialized only at the end, so a failure
        // partway leaves out untouched.
        val wb = XSSFWorkbook()
        try {
            // All cell styles are created once here and shared by every cell, instead of creating
            // a style per cell.
            val s = Styles(wb)
            writeSummarySheet(wb, s, properties, units, contracts, expenses)

            val unitsByProperty = units.groupBy { it.idProperty }
            // Compared in lower case by uniqueSheetName; seeded with the summary name so that a
            // property called the same gets a numbered name and is not mistaken for the summary on
            // import.
            val usedNames = mutableSetOf(SUMMARY_SHEET)
            properties.forEach { p ->
                val pUnits = unitsByProperty[p.id].orEmpty()
                val unitIds = pUnits.map { it.id }.toSet()
                val pContracts = contracts.filter { it.idUnit in unitIds }
                val contractIds = pContracts.map { it.id }.toSet()
                val pPayments = payments.filter { it.idContract in contractIds }
                val pExpenses = expenses.filter { it.idProperty == p.id }
                val pDocs = documents.filter { it.idProperty == p.id }

                // Sheet order follows the properties list order, which is also the order
                // readWorkbook returns properties in.
                val sheet = wb.createSheet(uniqueSheetName(p.name, usedNames))
                writePropertySheet(
                    sheet, s, p, pUnits, pContracts, pPayments, pExpenses, pDocs,
                )
            }
            wb.write(out)
        } finally {
            // Runs even when writing throws, releasing the workbook's resources.
            wb.close()
        }
    }

    /**
     * Fills the first sheet with portfolio totals followed by a per-property table. All figures
     * are recomputed here from the raw lists through BusinessRules; none are read from stored
     * fields.
     */
    private fun writeSummarySheet(
        wb: XSSFWorkbook,
        s: Styles,
        properties: List<Property>,
        units: List<PropertyUnit>,
        contracts: List<Contract>,
        expenses: List<Expense>,
    ) {
        val sheet = wb.createSheet(SUMMARY_SHEET)
        sheet.setTabColor(GOLD)
        sheet.setDisplayGridlines(false)
        // Freezes row 0 (the merged title) so it stays visible while scrolling.
        sheet.createFreezePane(0, 1)

        var r = 0
        r = mergedTitle(sheet, r, SHEET_WIDTH, "ملخص عقاراتي", s.title)

        // Passing r + 1 leaves one empty row between blocks; the same spacing is used throughout
        // the property sheets.
        r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "إحصائيات عامة", s.section)
        val totalUnits = units.size
        // Occupancy is summed per property, so units whose idProperty matches no listed property
        // count toward totalUnits but never toward occupied. They therefore show up in the vacant
        // figure.
        val occupied = properties.sumOf { p ->
            val u = units.filter { it.idProperty == p.id }
            val c = contracts.filter { it.idUnit in u.map { uu -> uu.id }.toSet() }
            BusinessRules.calculatePropertyStats(u, c).occupiedUnits
        }
        val active = contracts.count { BusinessRules.calculateContractStatus(it) == ContractStatus.ACTIVE }
        val expired = contracts.count { BusinessRules.calculateContractStatus(it) == ContractStatus.EXPIRED }
        val upcoming = contracts.count { BusinessRules.calculateContractStatus(it) == ContractStatus.UPCOMING }
        // Income is summed the same per-property way. Expenses are summed over the whole list
        // regardless of property, for example income 120000 and expenses 15000.5 give a net value
        // formatted as 104999.50.
        val income = properties.sumOf { p ->
            val u = units.filter { it.idProperty == p.id }
            val c = contracts.filter { it.idUnit in u.map { uu -> uu.id }.toSet() }
            BusinessRules.calculateTotalAnnualIncome(u, c)
        }
        val expensesTotal = expenses.sumOf { it.amount }

        r = statRow(sheet, r, "عدد العقارات", properties.size.toString(), s)
        r = statRow(sheet, r, "إجمالي الوحدات", totalUnits.toString(), s)
        r = statRow(sheet, r, "الوحدات المؤجّرة", occupied.toString(), s)
        r = statRow(sheet, r, "الوحدات الشاغرة", (totalUnits - occupied).toString(), s)
        r = statRow(sheet, r, "إجمالي العقود", contracts.size.toString(), s)
        r = statRow(sheet, r, "العقود النشطة", active.toString(), s)
        r = statRow(sheet, r, "العقود المنتهية", expired.toString(), s)
        r = statRow(sheet, r, "العقود القادمة", upcoming.toString(), s)
        r = statRow(sheet, r, "إجمالي الدخل السنوي (ر.س)", formatNumber(income), s)
        r = statRow(sheet, r, "إجمالي المصروفات (ر.س)", formatNumber(expensesTotal), s)
        // Only the net-income value uses statBold; the other stat rows use the default bold =
        // false.
        r = statRow(sheet, r, "صافي الدخل (ر.س)", formatNumber(income - expensesTotal), s, bold = true)

        r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "العقارات (${properties.size})", s.section)
        val cols = listOf("العقار", "عدد الوحدات", "المؤجّرة", "الشاغرة", "العقود", "الدخل السنوي (ر.س)")
        r = headerRow(sheet, r, cols, s)
        properties.forEachIndexed { i, p ->
            val u = units.filter { it.idProperty == p.id }
            val c = contracts.filter { it.idUnit in u.map { uu -> uu.id }.toSet() }
            val st = BusinessRules.calculatePropertyStats(u, c)
            // Odd-indexed rows (the 2nd, 4th and so on) get the shaded zebra styles; each table on
            // the property sheets repeats this rule.
            val zebra = i % 2 == 1
            val row = row(sheet, r++)
            setText(row, 0, p.name, if (zebra) s.zebraText else s.text)
            setText(row, 1, st.totalUnits.toString(), if (zebra) s.zebraNumber else s.number)
            setText(row, 2, st.occupiedUnits.toString(), if (zebra) s.zebraNumber else s.number)
            setText(row, 3, st.vacantUnits.toString(), if (zebra) s.zebraNumber else s.number)
            setText(row, 4, c.size.toString(), if (zebra) s.zebraNumber else s.number)
            setText(
                row, 5, formatNumber(BusinessRules.calculateTotalAnnualIncome(u, c)),
                if (zebra) s.zebraNumber else s.number,
            )
        }
        // Sizes only the six columns of the property table, which also covers the two-column stat
        // rows above it.
        autoWidth(sheet, 6)
    }

    /**
     * Lays out one property as an info block followed by units, contracts, payments, expenses and
     * documents, in that order. The parser relies on this order: contracts are matched only to
     * units already read above them, and payments only to contracts already read.
     */
    private fun writePropertySheet(
        sheet: Sheet,
        s: Styles,
        p: Property,
        units: List<PropertyUnit>,
        contracts: List<Contract>,
        payments: List<Payment>,
        expenses: List<Expense>,
        docs: List<Document>,
    ) {
        (sheet as XSSFSheet).setTabColor(BRAND)
        sheet.setDisplayGridlines(false)
        sheet.createFreezePane(0, 1)
        var r = 0

        r = mergedTitle(sheet, r, SHEET_WIDTH, p.name, s.title)

        r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "معلومات العقار", s.section)
        val infoRows = listOf(
            "اسم العقار" to p.name,
            "رابط الخرائط" to (p.linkMap ?: ""),
            "تاريخ الإضافة" to p.createdAt,
            "آخر تعديل" to p.updatedAt,
        )
        for ((label, value) in infoRows) {
            r = infoRow(sheet, r, label, value, s)
        }
        // Skipping an index without creating a row leaves a null row, which the parser passes
        // over.
        r++

        val activeUnitIds = contracts
            .filter { BusinessRules.calculateContractStatus(it) == ContractStatus.ACTIVE }
            .map { it.idUnit }.toSet()

        // A unit is shown as rented when any of the sheet's contracts on it is ACTIVE by
        // BusinessRules.calculateContractStatus; otherwise it is shown as vacant with the muted
        // style.
        run {
            val cols = listOf("المعرف", "اسم الوحدة", "ملاحظات", "الحالة")
            r = mergedTitle(sheet, r, SHEET_WIDTH, "الوحدات (${units.size})", s.section)
            r = headerRow(sheet, r, cols, s)
            if (units.isEmpty()) {
                r = noDataRow(sheet, r, SHEET_WIDTH, s)
            } else {
                units.forEachIndexed { i, u ->
                    val zebra = i % 2 == 1
                    val row = row(sheet, r++)
                    setText(row, 0, u.id.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 1, u.unitName, if (zebra) s.zebraText else s.text)
                    setText(row, 2, u.notes ?: "", if (zebra) s.zebraText else s.text)
                    val occupied = u.id in activeUnitIds
                    setText(row, 3, if (occupied) "مؤجّرة" else "شاغرة", if (occupied) s.active else s.mutedCell)
                }
            }
        }

        // Column indexes here must line up with the cell indexes read in the CONTRACTS branch of
        // parsePropertySheet, for example rent at 6, method at 7, frequency at 8, dates at 9 and
        // 10.
        run {
            val cols = listOf(
                "المعرف", "معرف الوحدة", "اسم المستأجر", "هاتف المستأجر",
                "رقم الهوية", "رقم إيجار", "مبلغ الإيجار", "طريقة الدفع",
                "دورية الدفع", "تاريخ البداية", "تاريخ النهاية", "الحالة", "ملاحظات",
            )
            r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "العقود (${contracts.size})", s.section)
            r = headerRow(sheet, r, cols, s)
            if (contracts.isEmpty()) {
                r = noDataRow(sheet, r, SHEET_WIDTH, s)
            } else {
                contracts.forEachIndexed { i, c ->
                    val zebra = i % 2 == 1
                    val row = row(sheet, r++)
                    setText(row, 0, c.id.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 1, c.idUnit.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 2, c.tenantName, if (zebra) s.zebraText else s.text)
                    setText(row, 3, c.tenantPhone ?: "", if (zebra) s.zebraText else s.text)
                    setText(row, 4, c.tenantIdNumber ?: "", if (zebra) s.zebraText else s.text)
                    setText(row, 5, c.ejarContractNumber ?: "", if (zebra) s.zebraText else s.text)
                    // Rent is written as a numeric cell, so Excel applies the number format; on
                    // import num() reads it back through text().
                    setNum(row, 6, c.rentAmount, if (zebra) s.zebraNumber else s.number)
                    setText(row, 7, paymentMethodLabel(c.paymentMethod), if (zebra) s.zebraText else s.text)
                    setText(row, 8, paymentFrequencyLabel(c.paymentFrequency), if (zebra) s.zebraText else s.text)
                    setText(row, 9, c.startDate, if (zebra) s.zebraText else s.text)
                    setText(row, 10, c.endDate, if (zebra) s.zebraText else s.text)
                    // The status cell uses a status-specific colour style instead of the zebra
                    // shading. It is recomputed at export time and never read back on import.
                    setText(
                        row, 11, contractStatusLabel(BusinessRules.calculateContractStatus(c)),
                        contractStatusStyle(s, BusinessRules.calculateContractStatus(c)),
                    )
                    setText(row, 12, c.notes ?: "", if (zebra) s.zebraText else s.text)
                }
            }
        }

        // Payments are read back only if their contract id matches a contract parsed earlier on
        // the same sheet.
        run {
            val cols = listOf("المعرف", "معرف العقد", "المبلغ", "التاريخ", "ملاحظات")
            r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "الدفعات (${payments.size})", s.section)
            r = headerRow(sheet, r, cols, s)
            if (payments.isEmpty()) {
                r = noDataRow(sheet, r, SHEET_WIDTH, s)
            } else {
                payments.forEachIndexed { i, py ->
                    val zebra = i % 2 == 1
                    val row = row(sheet, r++)
                    setText(row, 0, py.id.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 1, py.idContract.toString(), if (zebra) s.zebraId else s.idStyle)
                    setNum(row, 2, py.amount, if (zebra) s.zebraNumber else s.number)
                    setText(row, 3, py.date, if (zebra) s.zebraText else s.text)
                    setText(row, 4, py.notes ?: "", if (zebra) s.zebraText else s.text)
                }
            }
        }

        // Here the date is in column 2 and the amount in column 3, the reverse of the payments
        // table; the EXPENSES parser reads the same indexes.
        run {
            val cols = listOf("المعرف", "معرف الوحدة", "التاريخ", "المبلغ", "التصنيف", "ملاحظات")
            r = mergedTitle(sheet, r + 1, SHEET_WIDTH,
                "الصيانة والمصروفات (${expenses.size})", s.section)
            r = headerRow(sheet, r, cols, s)
            if (expenses.isEmpty()) {
                r = noDataRow(sheet, r, SHEET_WIDTH, s)
            } else {
                expenses.forEachIndexed { i, e ->
                    val zebra = i % 2 == 1
                    val row = row(sheet, r++)
                    setText(row, 0, e.id.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 1, e.idUnit?.toString() ?: "", if (zebra) s.zebraId else s.idStyle)
                    setText(row, 2, e.date, if (zebra) s.zebraText else s.text)
                    setNum(row, 3, e.amount, if (zebra) s.zebraNumber else s.number)
                    // The category cell is coloured by category, not by zebra row.
                    setText(row, 4, expenseCategoryLabel(e.category), expenseCategoryStyle(s, e.category))
                    setText(row, 5, e.notes ?: "", if (zebra) s.zebraText else s.text)
                }
            }
        }

        // The parser treats columns 4 and 6 as optional ids; an empty cell becomes a null link.
        run {
            val cols = listOf(
                "المعرف", "اسم الملف", "نوع الملف", "تاريخ الإرفاق", "معرف المصروف", "المسار المحلي", "معرف العقد",
            )
            r = mergedTitle(sheet, r + 1, SHEET_WIDTH, "المستندات (${docs.size})", s.section)
            r = headerRow(sheet, r, cols, s)
            if (docs.isEmpty()) {
                noDataRow(sheet, r, SHEET_WIDTH, s)
            } else {
                docs.forEachIndexed { i, d ->
                    val zebra = i % 2 == 1
                    val row = row(sheet, r++)
                    setText(row, 0, d.id.toString(), if (zebra) s.zebraId else s.idStyle)
                    setText(row, 1, d.fileName, if (zebra) s.zebraText else s.text)
                    setText(row, 2, d.mimeType, if (zebra) s.zebraText else s.text)
                    setText(row, 3, d.createdAt, if (zebra) s.zebraText else s.text)
                    setText(row, 4, d.idExpense?.toString() ?: "", if (zebra) s.zebraId else s.idStyle)
                    setText(row, 5, d.localPath ?: "", if (zebra) s.zebraText else s.text)
                    setText(row, 6, d.idContract?.toString() ?: "", if (zebra) s.zebraId else s.idStyle)
                }
            }
        }

        // Column widths are computed after all rows exist, because autoWidth measures the cell
        // contents.
        autoWidth(sheet, SHEET_WIDTH)
    }

    /**
     * Merges columns 0 to width - 1 on one row and writes the text only into cell 0, which is the
     * only cell Excel displays for a merged range. It returns the next free row index, so callers
     * chain r = mergedTitle(...).
     */
    private fun mergedTitle(
        sheet: Sheet,
        rowIdx: Int,
        width: Int,
        text: String,
        style: CellStyle,
    ): Int {
        val row = row(sheet, rowIdx)
        if (width > 1) sheet.addMergedRegion(CellRangeAddress(rowIdx, rowIdx, 0, width - 1))
        row.createCell(0).apply {
            setCellValue(text)
            setCellStyle(style)
        }
        return rowIdx + 1
    }

    /**
     * Writes one header cell per label starting at column 0. Its result is the row after the
     * header.
     */
    private fun headerRow(sheet: Sheet, rowIdx: Int, headers: List<String>, s: Styles): Int {
        val row = row(sheet, rowIdx)
        headers.forEachIndexed { i, h ->
            row.createCell(i).apply {
                setCellValue(h)
                setCellStyle(s.header)
            }
        }
        return rowIdx + 1
    }

    /**
     * Key-value row for the info block. The parser matches the key in cell 0 exactly and reads the
     * value from cell 1.
     */
    private fun infoRow(sheet: Sheet, rowIdx: Int, key: String, value: String, s: Styles): Int {
        val row = row(sheet, rowIdx)
        row.createCell(0).apply {
            setCellValue(key)
            setCellStyle(s.key)
        }
        row.createCell(1).apply {
            setCellValue(value)
            setCellStyle(s.text)
        }
        return rowIdx + 1
    }

    /**
     * Same two-cell layout as infoRow, but the value is centred and can be bold; values arrive
     * already formatted as strings.
     */
    private fun statRow(
        sheet: Sheet,
        rowIdx: Int,
        key: String,
        value: String,
        s: Styles,
        bold: Boolean = false,
    ): Int {
        val row = row(sheet, rowIdx)
        row.createCell(0).apply {
            setCellValue(key)
            setCellStyle(s.key)
        }
        row.createCell(1).apply {
            setCellValue(value)
            setCellStyle(if (bold) s.statBold else s.stat)
        }
        return rowIdx + 1
    }

    /**
     * Placeholder for an empty section, merged across the sheet width like a title. Like the other
     * helpers, its result is the following row index.
     */
    private fun noDataRow(sheet: Sheet, rowIdx: Int, width: Int, s: Styles): Int {
        val row = row(sheet, rowIdx)
        if (width > 1) sheet.addMergedRegion(CellRangeAddress(rowIdx, rowIdx, 0, width - 1))
        row.createCell(0).apply {
            setCellValue(NO_DATA)
            setCellStyle(s.noData)
        }
        return rowIdx + 1
    }

    /**
     * Reuses an existing row so that writing into an index twice does not replace the row and lose
     * its other cells.
     */
    private fun row(sheet: Sheet, i: Int): Row = sheet.getRow(i) ?: sheet.createRow(i)

    private fun setText(row: Row, col: Int, value: String, style: CellStyle) {
        row.createCell(col).apply {
            setCellValue(value)
            setCellStyle(style)
        }
    }

    private fun setNum(row: Row, col: Int, value: Double, style: CellStyle) {
        row.createCell(col).apply {
            setCellValue(value)
            setCellStyle(style)
        }
    }

    /**
     * Approximates a column width from the longest content in that column. Merged title cells
     * count toward column 0, so a long property name widens column 0. Numeric cells count only the
     * digits of their integer part, and other cell types count as 0.
     */
    private fun autoWidth(sheet: Sheet, cols: Int, min: Int = 10, max: Int = 55) {
        for (c in 0 until cols) {
            var widest = 0
            for (r in 0..sheet.lastRowNum) {
                val cell = sheet.getRow(r)?.getCell(c) ?: continue
                val len = when (cell.cellType) {
                    CellType.STRING -> cell.stringCellValue.length
                    CellType.NUMERIC -> cell.numericCellValue.toLong().toString().length
                    else -> 0
                }
                if (len > widest) widest = len
            }
            // Example: a widest value of 20 characters gives 20 * 1.7 + 3 = 37, which is inside
            // 10..55, so the width stays 37. A 2-character column is raised to the minimum of 10.
            val width = (widest * 1.7 + 3).toInt().coerceIn(min, max)
            // POI column widths are in 1/256ths of a character width, hence the multiplication;
            // the product is also capped at 18000.
            sheet.setColumnWidth(c, (width * 256).coerceAtMost(18000))
        }
    }

    /**
     * Produces a sheet name Excel will accept and that no earlier sheet in this workbook already
     * uses, ignoring case. The name is recorded in used as a side effect.
     */
    private fun uniqueSheetName(name: String, used: MutableSet<String>): String {
        // WorkbookUtil.createSafeSheetName replaces characters Excel forbids in sheet names. A
        // blank name falls back to a default label, and the result is trimmed to 28 characters.
        val base = WorkbookUtil.createSafeSheetName(name.trim().ifBlank { "عقار" }).take(28)
        var candidate = base
        var i = 2
        // Sheet names are unique regardless of letter case, so "Villa" and "villa" cannot both stand.
        while (!used.add(candidate.lowercase())) {
            // A numeric suffix is appended to a base cut to 24 characters, which keeps suffixed
            // names short. Example: two properties named Villa become sheets Villa and Villa (2),
            // and a third becomes Villa (3).
            candidate = "${base.take(24)} ($i)"
            i++
        }
        return candidate
    }

    /**
     * Whole values print with no decimals and others print with two. For example 1500.0 gives 1500
     * and 1500.5 gives 1500.50. Infinity fails the whole-number test and goes through the %.2f
     * branch.
     */
    private fun formatNumber(value: Double): String =
        if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else "%.2f".format(value)

    /**
     * Export labels for enum values. The when is exhaustive, so adding an enum constant fails
     * compilation until a label is added here. The matching parse function must get the same
     * string or the value will not import.
     */
    private fun paymentMethodLabel(m: PaymentMethod): String = when (m) {
        PaymentMethod.CASH -> "نقدي"
        PaymentMethod.BANK -> "بنكي"
        PaymentMethod.CHEQUE -> "شيك"
        PaymentMethod.APP_TRANSFER -> "تحويل تطبيق"
    }

    private fun paymentFrequencyLabel(f: PaymentFrequency): String = when (f) {
        PaymentFrequency.MONTHLY -> "شهري"
        PaymentFrequency.QUARTERLY -> "ربع سنوي"
        PaymentFrequency.HALFYEARLY -> "نصف سنوي"
        PaymentFrequency.YEARLY -> "سنوي"
    }

    private fun expenseCategoryLabel(c: ExpenseCategory): String = when (c) {
        ExpenseCategory.PLUMBING -> "سباكة"
        ExpenseCategory.ELECTRICITY -> "كهرباء"
        ExpenseCategory.RENOVATION -> "ترميم"
        ExpenseCategory.OTHER -> "أخرى"
    }

    private fun contractStatusLabel(s: ContractStatus): String = when (s) {
        ContractStatus.ACTIVE -> "نشط"
        ContractStatus.EXPIRED -> "منتهي"
        ContractStatus.UPCOMING -> "قادم"
    }

    /**
     * Maps each contract status to its coloured style from Styles.
     */
    private fun contractStatusStyle(s: Styles, status: ContractStatus): CellStyle = when (status) {
        ContractStatus.ACTIVE -> s.active
        ContractStatus.EXPIRED -> s.expired
        ContractStatus.UPCOMING -> s.upcoming
    }

    private fun expenseCategoryStyle(s: Styles, c: ExpenseCategory): CellStyle = when (c) {
        ExpenseCategory.PLUMBING -> s.plumbing
        ExpenseCategory.ELECTRICITY -> s.electricity
        ExpenseCategory.RENOVATION -> s.renovation
        ExpenseCategory.OTHER -> s.other
    }

    /**
     * Builds every cell style once per workbook at construction. Each property calls style(),
     * which creates a new font and a new cell style in wb, so a Styles instance is tied to the
     * workbook it was built with.
     */
    @Suppress("PropertyName")
    private class Styles(private val wb: XSSFWorkbook) {
        val title = style(BRAND, WHITE, bold = true, size = 16, border = false, align = HorizontalAlignment.CENTER)
        val section = style(TINT, BRAND_DARK, bold = true, size = 12, border = false, align = HorizontalAlignment.RIGHT)
        val header = style(BRAND, WHITE, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val key = style(ZEBRA, DARK_TEXT, bold = true, size = 11, border = true, align = HorizontalAlignment.RIGHT)
        val text = style(null, DARK_TEXT, bold = false, size = 11, border = true, align = HorizontalAlignment.RIGHT)
        val zebraText = style(ZEBRA, DARK_TEXT, bold = false, size = 11, border = true, align = HorizontalAlignment.RIGHT)
        val number = style(null, DARK_TEXT, bold = false, size = 11, border = true, align = HorizontalAlignment.RIGHT, numFmt = "#,##0.##")
        val zebraNumber = style(ZEBRA, DARK_TEXT, bold = false, size = 11, border = true, align = HorizontalAlignment.RIGHT, numFmt = "#,##0.##")
        val stat = style(null, DARK_TEXT, bold = false, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val statBold = style(null, BRAND_DARK, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val idStyle = style(null, GRAY, bold = false, size = 9, border = true, align = HorizontalAlignment.RIGHT)
        val zebraId = style(ZEBRA, GRAY, bold = false, size = 9, border = true, align = HorizontalAlignment.RIGHT)
        val mutedCell = style(null, GRAY, bold = false, size = 11, border = true, align = HorizontalAlignment.RIGHT, italic = true)
        val noData = style(null, GRAY, bold = false, size = 11, border = false, align = HorizontalAlignment.CENTER, italic = true)
        val active = style(ACTIVE_BG, ACTIVE_TXT, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val expired = style(EXPIRED_BG, EXPIRED_TXT, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val upcoming = style(UPCOMING_BG, UPCOMING_TXT, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val plumbing = style(null, PLUMBING, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val electricity = style(null, ELECTRICITY, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val renovation = style(null, RENOVATION, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)
        val other = style(null, OTHER, bold = true, size = 11, border = true, align = HorizontalAlignment.CENTER)

        /**
         * Fill, borders and number format are applied only when asked for. Borders are always thin
         * and light grey; vertical alignment is always centred.
         */
        private fun style(
            fill: XSSFColor?,
            fontColor: XSSFColor,
            bold: Boolean,
            size: Int,
            border: Boolean,
            align: HorizontalAlignment,
            numFmt: String? = null,
            italic: Boolean = false,
        ): XSSFCellStyle {
            val font = wb.createFont().apply {
                setColor(fontColor)
                this.bold = bold
                this.italic = italic
                fontHeightInPoints = size.toShort()
            }
            return wb.createCellStyle().apply {
                // A fill colour has no visible effect without a solid fill pattern, so both are
                // set together.
                if (fill != null) {
                    setFillForegroundColor(fill)
                    fillPattern = FillPatternType.SOLID_FOREGROUND
                }
                setFont(font)
                if (border) {
                    borderTop = BorderStyle.THIN
                    borderBottom = BorderStyle.THIN
                    borderLeft = BorderStyle.THIN
                    borderRight = BorderStyle.THIN
                    topBorderColor = IndexedColors.GREY_25_PERCENT.index
                    bottomBorderColor = IndexedColors.GREY_25_PERCENT.index
                    leftBorderColor = IndexedColors.GREY_25_PERCENT.index
                    rightBorderColor = IndexedColors.GREY_25_PERCENT.index
                }
                this.alignment = align
                verticalAlignment = VerticalAlignment.CENTER
                if (numFmt != null) {
                    // createDataFormat().getFormat returns the index for the format string and
                    // registers it in the workbook if it is not already present.
                    dataFormat = wb.createDataFormat().getFormat(numFmt)
                }
            }
        }
    }

    /**
     * Which block of a property sheet the parser is currently inside. INFO rows have no header
     * row; every other section treats its first non-empty row as the header.
     */
    private enum class Section { INFO, UNITS, CONTRACTS, PAYMENTS, EXPENSES, DOCUMENTS }

    /**
     * Reads an .xlsx stream and merges the records of every property sheet into one ImportResult.
     * The stream itself is not closed here. Each property gets a newly generated id, while units,
     * contracts, payments, expenses and documents keep the UUIDs written in their sheets. Fails
     * with IllegalArgumentException through require when no sheet yields a property.
     */
    fun readWorkbook(input: InputStream): ImportResult {
        val wb = XSSFWorkbook(input)
        try {

            val properties = mutableListOf<Property>()
            val units = mutableListOf<PropertyUnit>()
            val contracts = mutableListOf<Contract>()
            val payments = mutableListOf<Payment>()
            val expenses = mutableListOf<Expense>()
            val documents = mutableListOf<Document>()
            var parsedAny = false

            var skipped = 0
            // Sheets are visited in workbook order, so the returned properties follow sheet order.
            for (si in 0 until wb.numberOfSheets) {
                val sheet = wb.getSheetAt(si)
                // The summary sheet is recognised only by its exact name.
                if (sheet.sheetName == SUMMARY_SHEET) continue
                // A sheet without a property name in its info block returns null and is ignored
                // entirely; its rows do not add to the skipped count.
                val parsed = parsePropertySheet(sheet) ?: continue
                parsedAny = true
                skipped += parsed.skippedRows
                properties.add(parsed.property)
                units += parsed.units
                contracts += parsed.contracts
                payments += parsed.payments
                expenses += parsed.expenses
                documents += parsed.documents
            }
            require(parsedAny) { "ملف البيانات غير صالح: لا توجد أوراق عقارات بالمخطط المطلوب" }
            return ImportResult(properties, units, contracts, expenses, documents, payments, skipped)
        } finally {
            wb.close()
        }
    }

    /**
     * Per-sheet result of parsePropertySheet. skippedRows counts rows that were rejected, plus
     * contracts dropped for overlapping.
     */
    private class ParsedProperty(
        val property: Property,
        val units: List<PropertyUnit>,
        val contracts: List<Contract>,
        val payments: List<Payment>,
        val expenses: List<Expense>,
        val documents: List<Document>,
        val skippedRows: Int = 0,
    )

    /**
     * Scans one sheet top to bottom as a small state machine. A row whose first cell starts with a
     * known section title switches the current section, and the next data-bearing row is consumed
     * as that section's header. Later rows become records. Each record row is parsed inside
     * runCatching, so a malformed UUID or any other exception skips only that row and adds one to
     * skipped.
     */
    private fun parsePropertySheet(sheet: Sheet): ParsedProperty? {
        var name: String? = null
        var linkMap: String? = null
        var createdAt = ""
        var updatedAt = ""
        val units = mutableListOf<PropertyUnit>()
        val contracts = mutableListOf<Contract>()
        val payments = mutableListOf<Payment>()
        val expenses = mutableListOf<Expense>()
        val documents = mutableListOf<Document>()

        val unitById = mutableMapOf<UUID, PropertyUnit>()
        val contractById = mutableMapOf<UUID, Contract>()
        var skipped = 0

        var section: Section? = null
        var headerSkipped = false
        /**
         * A fresh id on every import, so importing the same file twice produces two separate
         * properties. The units, expenses and documents of the sheet all point at this id.
         */
        val propertyId = UUID.randomUUID()

        /**
         * Rows that were never created, such as the spacing rows, come back as null and are
         * skipped.
         */
        for (r in 0..sheet.lastRowNum) {
            val row = sheet.getRow(r) ?: continue
            val first = text(row.getCell(0))

            // A section title starts a new block whose first row is its header.
            val newSection = when {
                first.startsWith("معلومات العقار") -> Section.INFO
                first.startsWith("الوحدات") -> Section.UNITS
                first.startsWith("العقود") -> Section.CONTRACTS
                first.startsWith("الدفعات") -> Section.PAYMENTS
                first.startsWith("الصيانة والمصروفات") -> Section.EXPENSES
                first.startsWith("المستندات") -> Section.DOCUMENTS
                else -> null
            }
            if (newSection != null) {
                section = newSection
                headerSkipped = false
                continue
            }

            // Rows before the first section title are ignored, which includes the property-name
            // title in row 0.
            val sec = section ?: continue
            // Rows with no non-blank cell are ignored. Such a row neither counts as the header nor
            // is counted as skipped.
            if (isRowEmpty(row)) continue
            // An empty section's placeholder row (noDataRow) is no record, so it is not a skipped row.
            if (first == NO_DATA) continue

            when (sec) {
                // Only the four known labels are read; any other label in the info block is
                // ignored. A blank name or map link becomes null, while blank dates stay as empty
                // strings.
                Section.INFO -> when (text(row.getCell(0))) {
                    "اسم العقار" -> name = text(row.getCell(1)).ifBlank { null }
                    "رابط الخرائط" -> linkMap = text(row.getCell(1)).ifBlank { null }
                    "تاريخ الإضافة" -> createdAt = text(row.getCell(1))
                    "آخر تعديل" -> updatedAt = text(row.getCell(1))
                    else -> {}
                }

                Section.UNITS -> {
                    // Consumes the header row written by headerRow. The same guard opens every
                    // data section below.
                    if (!headerSkipped) { headerSkipped = true; continue }
                    runCatching {
                        val unitId = uuid(text(row.getCell(0)))
                        val unitName = text(row.getCell(1))
                        // A unit row with a valid id but a blank name is dropped without
                        // incrementing skipped. An invalid id throws in uuid() and is counted
                        // through onFailure.
                        if (unitName.isBlank()) return@runCatching
                        PropertyUnit(
                            id = unitId,
                            idProperty = propertyId,
                            unitName = unitName,
                            notes = text(row.getCell(2)).ifBlank { null },
                        ).also {
                            units += it
                            unitById[unitId] = it
                        }
                    }.onFailure { skipped++ }
                }

                Section.CONTRACTS -> {
                    if (!headerSkipped) { headerSkipped = true; continue }
                    runCatching {
                        val contractId = uuid(text(row.getCell(0)))
                        // Resolves the unit only among units already parsed from this same sheet.
                        // A contract pointing at a unit that is unknown here is counted as
                        // skipped.
                        val unit = unitById[uuid(text(row.getCell(1)))]
                        if (unit == null) {
                            skipped++
                            return@runCatching
                        }
                        val paymentMethod = parsePaymentMethod(text(row.getCell(7)))
                        val paymentFrequency = parsePaymentFrequency(text(row.getCell(8)))
                        val rent = num(row.getCell(6))
                        val start = text(row.getCell(9))
                        val end = text(row.getCell(10))
                        if (text(row.getCell(2)).isBlank() || rent <= 0.0 ||
                            start.isBlank() || end.isBlank() ||
                            paymentMethod == null || paymentFrequency == null
                        ) { skipped++; return@runCatching }
                        Contract(
                            id = contractId,
                            idUnit = unit.id,
                            tenantName = text(row.getCell(2)),
                            tenantPhone = text(row.getCell(3)).ifBlank { null },
                            tenantIdNumber = text(row.getCell(4)).ifBlank { null },
                            ejarContractNumber = text(row.getCell(5)).ifBlank { null },
                            rentAmount = rent,
                            paymentMethod = paymentMethod,
                            paymentFrequency = paymentFrequency,
                            startDate = start,
                            endDate = end,
                            notes = text(row.getCell(12)).ifBlank { null },
                        ).also {
                            contracts += it
                            contractById[contractId] = it
                        }
                    }.onFailure { skipped++ }
                }

                Section.PAYMENTS -> {
                    if (!headerSkipped) { headerSkipped = true; continue }
                    runCatching {
                        val paymentId = uuid(text(row.getCell(0)))
                        val contract = contractById[uuid(text(row.getCell(1)))]
                        // The lambda returns the result of skipped++, so a missing contract is
                        // counted once here and onFailure does not fire again.
                        if (contract == null) return@runCatching skipped++
                        val amount = num(row.getCell(2))
                        val date = text(row.getCell(3))
                        if (amount <= 0.0 || date.isBlank()) return@runCatching skipped++
                        val note = text(row.getCell(4)).ifBlank { null }
                        payments += Payment(
                            id = paymentId,
                            idContract = contract.id,
                            amount = amount,
                            date = date,
                            notes = note,
                        )
                    }.onFailure { skipped++ }
                }

                Section.EXPENSES -> {
                    if (!headerSkipped) { headerSkipped = true; continue }
                    runCatching {
                        val expenseId = uuid(text(row.getCell(0)))
                        val unitIdRaw = text(row.getCell(1))
                        val amount = num(row.getCell(3))
                        val date = text(row.getCell(2))
                        if (amount <= 0.0 || date.isBlank()) return@runCatching skipped++
                        val category = parseExpenseCategory(text(row.getCell(4))) ?: ExpenseCategory.OTHER
                        val note = text(row.getCell(5)).ifBlank { null }
                        expenses += Expense(
                            id = expenseId,
                            idProperty = propertyId,
                            idUnit = if (unitIdRaw.isBlank()) null else runCatching { uuid(unitIdRaw) }.getOrNull(),
                            date = date,
                            amount = amount,
                            category = category,
                            notes = note,
                        )
                    }.onFailure { skipped++ }
                }

                // Only the file name is required. Bad or blank expense and contract ids become
                // null links instead of skipping the row.
                Section.DOCUMENTS -> {
                    if (!headerSkipped) { headerSkipped = true; continue }
                    runCatching {
                        val docId = uuid(text(row.getCell(0)))
                        val name = text(row.getCell(1))
                        if (name.isBlank()) return@runCatching skipped++
                        documents += Document(
                            id = docId,
                            idProperty = propertyId,
                            idExpense = text(row.getCell(4)).ifBlank { null }
                                ?.let { runCatching { uuid(it) }.getOrNull() },
                            idContract = text(row.getCell(6)).ifBlank { null }?.let { runCatching { uuid(it) }.getOrNull() },
                            driveFileId = "",
                            fileName = name,
                            mimeType = text(row.getCell(2)),
                            createdAt = text(row.getCell(3)),
                            localPath = text(row.getCell(5)).ifBlank { null },
                        )
                    }.onFailure { skipped++ }
                }
            }
        }

        // Keep only the first of any contracts on the same unit whose periods overlap.
        val kept = mutableListOf<Contract>()
        /**
         * Contracts are compared in sheet order against those already kept, so the earlier row
         * wins. Each dropped contract adds one to skipped. A row whose id equals a kept contract's
         * id is not compared against that contract.
         */
        contracts.forEach { c ->
            if (kept.any { o ->
                    o.id != c.id && o.idUnit == c.idUnit &&
                            BusinessRules.hasOverlappingContracts(c, listOf(o))
                }
            ) {
                skipped++
            } else {
                kept += c
            }
        }
        contracts.clear()
        contracts += kept
        val keptContractIds = contracts.map { it.id }.toSet()
        /**
         * Payments of dropped contracts are removed as well; these removals are not added to
         * skipped.
         */
        payments.removeAll { it.idContract !in keptContractIds }

        /**
         * The name check comes after all rows have been parsed, so a nameless sheet still does all
         * the work before its records are discarded.
         */
        val property = Property(
            id = propertyId,
            name = name ?: return null,
            linkMap = linkMap,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
        return ParsedProperty(property, units, contracts, payments, expenses, documents, skipped)
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed input; callers either rely on
     * the surrounding runCatching to count the row as skipped, or wrap the call to turn it into
     * null.
     */
    private fun uuid(value: String): UUID = UUID.fromString(value)

    /**
     * lastCellNum is -1 for a row without cells; the clamp turns that into an empty range, which
     * all() reports as empty.
     */
    private fun isRowEmpty(row: Row): Boolean =
        (0 until row.lastCellNum.coerceAtLeast(0)).all { text(row.getCell(it)).isBlank() }

    /**
     * Normalises a cell to trimmed text so that labels, ids and amounts can all be compared as
     * strings. Formula, blank and error cells read as empty.
     */
    private fun text(cell: Cell?): String {
        if (cell == null) return ""
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue.trim()
            CellType.NUMERIC -> {
                val v = cell.numericCellValue
                // Whole numbers lose their fractional part so that, for example, a numeric 5.0
                // reads as 5; 5.5 stays 5.5.
                if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
            }

            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            else -> ""
        }
    }

    /**
     * Anything that does not parse as a number, including blank cells, becomes 0.0. The callers'
     * positive-amount checks then reject it.
     */
    private fun num(cell: Cell?): Double = text(cell).toDoubleOrNull() ?: 0.0

    /**
     * Inverse of the export labels. It matches exactly after text() has trimmed the cell, and
     * returns null for anything else, which rejects the contract row.
     */
    private fun parsePaymentMethod(s: String): PaymentMethod? = when (s) {
        "نقدي" -> PaymentMethod.CASH
        "بنكي" -> PaymentMethod.BANK
        "شيك" -> PaymentMethod.CHEQUE
        "تحويل تطبيق" -> PaymentMethod.APP_TRANSFER
        else -> null
    }

    private fun parsePaymentFrequency(s: String): PaymentFrequency? = when (s) {
        "شهري" -> PaymentFrequency.MONTHLY
        "ربع سنوي" -> PaymentFrequency.QUARTERLY
        "نصف سنوي" -> PaymentFrequency.HALFYEARLY
        "سنوي" -> PaymentFrequency.YEARLY
        else -> null
    }

    /**
     * Returns null for an unknown label; the EXPENSES branch maps that to OTHER instead of
     * skipping the row.
     */
    private fun parseExpenseCategory(s: String): ExpenseCategory? = when (s) {
        "سباكة" -> ExpenseCategory.PLUMBING
        "كهرباء" -> ExpenseCategory.ELECTRICITY
        "ترميم" -> ExpenseCategory.RENOVATION
        "أخرى" -> ExpenseCategory.OTHER
        else -> null
    }
}
