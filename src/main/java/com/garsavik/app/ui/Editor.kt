/*
 * Holds one day's entry as Compose snapshot state that is seeded from the context's form and
 * rebuilt by form(). The initial snapshot is taken by calling form() during construction, so it
 * must stay declared after every property that form() reads, or it would see uninitialised fields.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import com.garsavik.app.data.ChannelSaleForm
import com.garsavik.app.data.DailyContext
import com.garsavik.app.data.DailyForm

/**
 * The editable state behind the day-entry screen, built from a [DailyContext]; every field is
 * plain text. [form] turns the fields into a [DailyForm], dropping rows whose amount is blank.
 */
internal class Editor(val ctx: DailyContext) {
    /**
     * Every channel in ctx.channels gets a key, even with no sales. Several entries for one
     * channel merge, with a null amount counting as 0.0: amounts 100.0 and 50.5 for channel 3 give
     * key 3 the text of 150.5.
     */
    val sales: SnapshotStateMap<Int, String> = mutableStateMapOf<Int, String>().also { m ->
        ctx.channels.forEach { c ->
            val sum = ctx.form.channelSales.filter { it.channelId == c.id }.sumOf { it.amount ?: 0.0 }
            // A total of zero or less is passed to txt as null rather than as a number.
            m[c.id] = txt(if (sum > 0) sum else null)
        }
    }
    var cashSale by mutableStateOf(txt(ctx.form.cashSaleEntered))
    var counted by mutableStateOf(txt(ctx.form.closingCashCounted))
    var notes by mutableStateOf(ctx.form.notes ?: "")

    /**
     * Only suppliers are held in a snapshot list, so additions during editing recompose; the item
     * options are a fixed list.
     */
    val supplierOptions = ctx.suppliers.map { it.id to it.name }.toMutableStateList()
    val itemOptions = ctx.items.map { it.id to it.name }

    /**
     * Each row list is a snapshot list, so adding or removing rows recomposes the screen.
     */
    val purchases = ctx.form.purchases.map { PurchaseRow(it) }.toMutableStateList()
    val expenses = ctx.form.expenses.map { ExpenseRow(it) }.toMutableStateList()
    val salaries = ctx.form.salaries.map { SalaryRow(it) }.toMutableStateList()
    val movements = ctx.form.movements.map { MovementRow(it) }.toMutableStateList()

    /** The state this editor was opened with, so the caller can tell whether anything changed. */
    val initial: DailyForm = form()

    /**
     * Channel sales follow ctx.channels order, so any sales key without a matching channel is not
     * sent.
     */
    fun form(): DailyForm = DailyForm(
        branchId = ctx.branchId,
        date = ctx.date,
        cashSaleEntered = num(cashSale),
        closingCashCounted = num(counted),
        notes = notes.clean(),
        channelSales = ctx.channels
            .filter { has(sales[it.id].orEmpty()) }
            .map { ChannelSaleForm(it.id, num(sales[it.id])) },
        purchases = purchases.filter { has(it.amount) }.map { it.form() },
        expenses = expenses.filter { has(it.amount) }.map { it.form() },
        salaries = salaries.filter { has(it.amount) }.map { it.form() },
        movements = movements.filter { has(it.amount) }.map { it.form() },
    )
}
