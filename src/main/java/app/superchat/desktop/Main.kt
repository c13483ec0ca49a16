package app.superchat.desktop

import androidx.compose.ui.window.application

fun main() = application(content = MainComposableSingletons.lambda1250990434)
