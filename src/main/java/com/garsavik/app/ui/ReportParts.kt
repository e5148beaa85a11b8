/*
 * Maps a report's server icon key to a tile glyph and tint, and draws a report table as
 * fixed-width text rows. REPORT_ICONS turns an icon key into an icon name and colour. tileIcon
 * turns that name into the character drawn in the tile and a fill flag; an unknown name shows its
 * first letter in upper case. ReportTableView draws the header, the body rows and an optional
 * total through one local cell helper. That helper takes each cell's alignment from the table's
 * column list by position.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.ReportRow
import com.garsavik.app.data.ReportTable

/** The server's icon key of a report → the tile's icon name and tint. */
internal val REPORT_ICONS: Map<String?, Pair<String?, Color>> = mapOf(
    "trending" to ("trending_up" to Good),
    "people" to ("groups" to Brand2),
    "truck" to ("local_shipping" to Warn),
    "receipt" to ("receipt_long" to Bad),
    "bank" to ("account_balance" to Brand),
    "handshake" to ("handshake" to Muted),
)

/** An icon name → the text drawn in the tile, and whether the tile is filled. */
internal fun tileIcon(name: String): Pair<String, Boolean> = when (name) {
    "trending_up" -> "↗" to true
    "groups" -> "☺" to false
    "local_shipping" -> "⇄" to false
    "receipt_long" -> "≡" to false
    "account_balance" -> "⌂" to true
    "handshake" -> "%" to false
    else -> name.take(1).uppercase() to false
}

/** A report table: numeric columns right-aligned; a wide table scrolls sideways. */
@Composable
fun ReportTableView(table: ReportTable) {
    SectionCard(table.title) {
        // The whole column scrolls sideways as one block, so the header, rows and total keep their
        // columns lined up when they are wider than the card.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            // Every row uses the same widths, 140dp for the first cell and 100dp for each later
            // one, so cells line up by position alone.
            @Composable
            fun cells(row: List<String>, bold: Boolean, color: Color) = Row(Modifier.padding(vertical = 3.dp)) {
                row.forEachIndexed { i, c ->
                    val numeric = table.columns.getOrNull(i)?.numeric == true
                    Text(
                        c, Modifier.width(if (i == 0) 140.dp else 100.dp).padding(horizontal = 4.dp),
                        color = color, fontSize = 13.sp, textAlign = if (numeric) TextAlign.End else TextAlign.Start,
                        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            cells(table.columns.map { it.header }, true, Muted)
            // The divider width adds up the cell widths: 4 columns give 140 + 3 × 100 = 440dp.
            // With no columns, the clamp keeps the width at 140dp instead of 40dp.
            HorizontalDivider(Modifier.width((140 + 100 * (table.columns.size - 1).coerceAtLeast(0)).dp))
            // Each body row supplies its own bold flag and tone, while the header is always bold
            // and muted.
            table.rows.forEach { r: ReportRow -> cells(r.cells, r.bold, toneColor(r.tone)) }
            // The total row appears only when the table has one. It always has its own divider
            // above it and is always bold.
            table.total?.let {
                HorizontalDivider(Modifier.width((140 + 100 * (table.columns.size - 1).coerceAtLeast(0)).dp))
                cells(it.cells, true, toneColor(it.tone))
            }
        }
    }
}
