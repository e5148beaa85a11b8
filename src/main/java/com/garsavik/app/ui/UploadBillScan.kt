/*
 * Sends an already built file part for scanning under one branch.
 */
package com.garsavik.app.ui

import com.garsavik.app.data.GarsaVikApi
import okhttp3.MultipartBody

internal suspend fun uploadBillScan(api: GarsaVikApi, branchId: Int, file: MultipartBody.Part) =
    api.scanBill(branchId, file)
