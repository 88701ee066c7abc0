/*
 * Snapshot a widget shows: quote rows, holdings flag, optional update time.
 */
package org.talvevo.spielautomat.widget

import java.time.Instant

data class WidgetData(
    val rows: List<WidgetQuoteRow>,
    val holdingsAvailable: Boolean,
    val updatedAt: Instant?,
)
