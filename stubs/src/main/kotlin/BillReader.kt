// Stand-in for the app's backend (stubs/). Reading a bill is an outside service; this plain
// stand-in reads nothing from the file and only says so, so the user fills the row by hand.
package stub

/** Returns where the bill is stored and a warning; no supplier, amount or date is guessed. */
@Suppress("UNUSED_PARAMETER")
fun readBill(bytes: ByteArray, path: String, fileName: String, contentType: String) =
    BillScanResult(path, fileName, contentType, "Bill reading is not available on this server; fill the row by hand.")
