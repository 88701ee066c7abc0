/*
 * Carries the message that ApiClient.fetchWidgetData throws for each failed fetch.
 */
package org.talvevo.spielautomat.widget

class ApiException(message: String) : Exception(message)
