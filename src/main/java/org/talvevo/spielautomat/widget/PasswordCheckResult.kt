/*
 * Outcomes of ApiClient.checkPassword: RateLimited holds the Retry-After seconds or null, and
 * NetworkError holds a displayable message.
 */
package org.talvevo.spielautomat.widget

sealed class PasswordCheckResult {
    data object Ok : PasswordCheckResult()
    data class RateLimited(val retryAfterSeconds: Int?) : PasswordCheckResult()
    data object WrongPassword : PasswordCheckResult()
    data class NetworkError(val message: String) : PasswordCheckResult()
}
