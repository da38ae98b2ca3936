/*
 * Builds the download button's label: a small spinner while app.pullingModels is true, then text
 * driven by missingApproved.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zallevik.nativeapp.AppState

@Composable
fun RowScope.ModelsScreenButtonLabel(app: AppState, missingApproved: List<String>) {
    if (app.pullingModels) {
        CircularProgressIndicator(modifier = Modifier.size(15.dp), strokeWidth = 2.dp)
    }
    // Two missing entries give "Download all approved (2)"; an empty list shows the all-installed
    // message instead.
    Text(if (missingApproved.isEmpty()) "  All approved installed" else "  Download all approved (${missingApproved.size})")
}
