/*
 * Holds non-null option data: a name, an integer image, coin text and an integer ID.
 */
package com.obvovex.video.livechat.model.find

data class FindGenderModel(
    val name: String,
    val image: Int,
    val coins: String,
    val id: Int
)
