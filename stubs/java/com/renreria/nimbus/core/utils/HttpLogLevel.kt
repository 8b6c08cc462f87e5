// Stand-in for the Nimbus SDK's HTTP log level (com.renreria.nimbus.core.utils.HttpLogLevel).
package com.renreria.nimbus.core.utils

enum class HttpLogLevel { NONE, BASIC, HEADERS, BODY }
