/*
 * Function reference bound to a receiver that forwards each text to DesktopController.updateDraft;
 * a receiver of any other type makes invoke throw.
 */
package app.superchat.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("UNCHECKED_CAST")
internal class UpdateDraftReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, DesktopController::class.java, "updateDraft", "updateDraft(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(text: String) {
        (receiver as DesktopController).updateDraft(text)
    }
}
