package com.obvovex.common.models

/**
 * The plain reply of calls that only report an outcome.
 */
data class StatusMessageModel(
    var status: Int? = null,
    var message: String? = null
)
