package vn.renrirex.cmp.viewmodel

/**
 * Represents the reason for a consent request.
 */
enum class ConsentReason {
    /**
     * Indicates that the user is providing consent for the first time.
     */
    FIRST_TIME,

    /**
     * Indicates that the user is being asked to consent again.
     */
    RECONSENT
}
