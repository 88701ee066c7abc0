/*
 * One quote line: label, bid price, plus optional change and holding figures.
 */
package org.talvevo.spielautomat.widget

data class WidgetQuoteRow(
    val label: String,
    val bid: Double,
    val changePercent: Double?,
    val holdingValue: Double?,
    val holdingPl: Double?,
    val holdingPercent: Double?,
)
