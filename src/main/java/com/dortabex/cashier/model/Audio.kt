package com.dortabex.cashier.model

import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

/**
 * 音频
 *
 */
@Serializable
data class Audio(
    var post: String,
    var singer: String,
    var title: String,
    var url: String
) : JavaSerializable
