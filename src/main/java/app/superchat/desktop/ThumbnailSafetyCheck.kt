package app.superchat.desktop

private class ThumbnailSafetyCheck(
    private val bytes: ByteArray,
) {
    /**
     * Returns the result of isSafeAttachmentThumbnail for the held bytes.
     */
    suspend operator fun invoke(): Boolean = isSafeAttachmentThumbnail(bytes)
}
