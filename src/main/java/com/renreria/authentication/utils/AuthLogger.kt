package com.renreria.authentication.utils

/** The accounts library's logger is the cloud stack's one. */
internal typealias AuthLogger = com.renreria.cloud.authentication.AuthLogger
