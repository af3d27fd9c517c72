package com.obvovex.gifts.models

/** Reply of the gift list. */
data class GiftsModel(
    var gifts: List<Gift>? = null
)
