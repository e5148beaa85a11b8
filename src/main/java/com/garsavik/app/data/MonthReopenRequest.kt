/*
 * Names a branch's month to reopen; it has no confirmation flags, and all three fields are
 * required.
 */
package com.garsavik.app.data

data class MonthReopenRequest(val branchId: Int, val year: Int, val month: Int)
