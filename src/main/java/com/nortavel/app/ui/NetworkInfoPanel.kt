/*
 * Holds a nullable status JSON object and, when invoked inside a column, passes it to NetworkInfo.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class NetworkInfoPanel(private val status: JSONObject?) {
    @Composable
    operator fun ColumnScope.invoke() {
        NetworkInfo(status)
    }
}
