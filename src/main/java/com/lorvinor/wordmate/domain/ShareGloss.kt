package com.lorvinor.wordmate.domain

/** Which language a shared word is explained in. */
object ShareGloss {

    /**
     * The result never equals wordLang, so a word is never explained in its own language.
     */
    fun explainLang(wordLang: String, myNativeLang: String, partnerNativeLang: String?): String = when {
        // the word is not in the sender's native language: explain in the sender's native language
        wordLang != myNativeLang -> myNativeLang
        // the word is in the sender's native language: explain in the partner's, if it differs
        partnerNativeLang != null && partnerNativeLang != wordLang -> partnerNativeLang
        // otherwise fall back to the other of English and Vietnamese
        wordLang == "en" -> "vi"
        else -> "en"
    }
}
