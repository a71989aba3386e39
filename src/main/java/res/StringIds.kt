package res

import app.album.R

object StringIds {
    val unsupportedFileType = R.string.unsupported_file_type
    val insertFailed = R.string.insert_failed
    val openOutputStreamFailed = R.string.open_output_stream_failed
    val saveFailed = R.string.save_failed
}
