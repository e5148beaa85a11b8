package com.garsavik.app.ui

import android.content.Context
import android.widget.Toast

// Downloads the purchase bill and opens it, or shows the error as a toast.
internal suspend fun openBillAttachment(
    context: Context,
    vm: AppViewModel,
    uri: String,
    row: PurchaseRow,
) {
    // A missing name falls back to "bill" and a missing type to application/octet-stream. A row
    // without attachment metadata can still be downloaded and opened.
    vm.downloadAttachment(uri, row.attachmentFileName ?: "bill")
        .onSuccess { file ->
            openAttachment(
                context,
                file,
                row.attachmentContentType ?: "application/octet-stream",
            )
        }
        .onFailure { error ->
            Toast.makeText(
                context,
                error.message ?: "Could not open the bill.",
                Toast.LENGTH_LONG,
            ).show()
        }
}
