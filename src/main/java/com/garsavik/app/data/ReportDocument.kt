/*
 * Bundles a report's title text, company, currency and generation time with its filters, KPIs,
 * tables and notes; every field has an empty default, so it can be built with no arguments.
 */
package com.garsavik.app.data

data class ReportDocument(
    val key: String = "",
    val title: String = "",
    val subtitle: String = "",
    val company: String = "",
    val currency: String = "",
    val generatedAt: String = "",
    val filters: List<ReportFilter> = emptyList(),
    val kpis: List<ReportKpi> = emptyList(),
    val tables: List<ReportTable> = emptyList(),
    val notes: List<String> = emptyList(),
)
